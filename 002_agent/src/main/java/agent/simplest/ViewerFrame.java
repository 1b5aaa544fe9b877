/*
 * Builds a Swing window that holds a ViewerPanel and three menus, all driven by the LogViewer it
 * is given. Menu actions call the viewer to add or remove log files, clear data, switch or add
 * filters, and start or stop continuous reading. updateMenus rebuilds every menu from the viewer's
 * current files, filters and reader state, so the menus show the lists as they were at the last
 * call. updateDisplay lays out and repaints the panel after filter changes. Closing the window and
 * the Quit or Close item both end in close(), which exits the process only when the viewer is
 * standalone.
 */
package agent.simplest;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * The log viewer's window: the ViewerPanel, with menus for the log files
 * (add, remove, clear the data), the filters (on/off, add by class name),
 * continuous reading, and quitting.
 */
public class ViewerFrame extends JFrame {

  static final long serialVersionUID = 1234567890L;

  private LogViewer viewer;
  private ViewerPanel panel;
  private JMenu files = new JMenu("Logfiles");
  private JMenu filters = new JMenu("Filters");
  private JMenu view = new JMenu("View");

  public ViewerFrame(LogViewer v) {
    super("Log Viewer");
    viewer = v;
    panel = new ViewerPanel(viewer);
    getContentPane().add(panel);
    JMenuBar bar = new JMenuBar();
    bar.add(files);
    bar.add(filters);
    bar.add(view);
    setJMenuBar(bar);
    // With this setting the frame takes no action of its own on close, so the listener below
    // decides: exit when standalone, hide otherwise.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          close();
        }
      });
    updateMenus();
  }

  /**
   * Rebuilds the menus from the viewer's log files and filters.
   */
  public void updateMenus() {
    // Each menu is emptied first, so repeated calls replace its items instead of appending
    // duplicates.
    files.removeAll();
    item(files, "Add Logfile...", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          FileDialog d = new FileDialog(ViewerFrame.this, "Add Logfile");
          d.setVisible(true);
          // getFile is null when the dialog is cancelled; otherwise the chosen directory and file
          // name are joined into one path.
          if (d.getFile() != null) viewer.addLogfile(d.getDirectory() + d.getFile());
        }
      });
    JMenu remove = new JMenu("Remove Logfile");
    Enumeration e = viewer.getLogfiles();
    while (e.hasMoreElements()) {
      // The variable is final so each listener keeps its own file name; with no log files the
      // Remove submenu stays empty.
      final String f = (String) e.nextElement();
      item(remove, f, new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            viewer.removeLogfile(f);
          }
        });
    }
    files.add(remove);
    item(files, "Clear Data", new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          viewer.clearAllLogfileData();
        }
      });
    files.addSeparator();
    // The label follows viewer.standalone, in line with close(), which exits in that case and only
    // hides the window otherwise.
    item(files, viewer.standalone ? "Quit" : "Close", new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          close();
        }
      });

    filters.removeAll();
    e = viewer.getFilters();
    while (e.hasMoreElements()) {
      final LogViewerFilter f = (LogViewerFilter) e.nextElement();
      // The box starts in the filter's current state, and after a click its new state picks
      // activate or deactivate.
      final JCheckBoxMenuItem c = new JCheckBoxMenuItem(f.getLabel(), f.isActive());
      c.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            if (c.getState()) viewer.activateFilter(f);
            else viewer.deactivateFilter(f);
            // A filter change alters what the panel shows, so it is redrawn at once.
            updateDisplay();
          }
        });
      filters.add(c);
    }
    filters.addSeparator();
    item(filters, "Add Filter...", new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          String name = JOptionPane.showInputDialog(ViewerFrame.this, "Filter class name");
          // Cancel (null) and blank input are ignored, and the name is trimmed before it reaches
          // the viewer.
          if (name != null && name.trim().length() > 0) viewer.addFilter(name.trim());
          // The Filters menu is not rebuilt here; a new filter shows up as a check box only at the
          // next updateMenus.
          updateDisplay();
        }
      });

    view.removeAll();
    // The tick starts as readerIsActive reports, and each click starts or stops the reader to
    // match.
    final JCheckBoxMenuItem read = new JCheckBoxMenuItem("Continuous Read", viewer.readerIsActive());
    read.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          if (read.getState()) viewer.startReader();
          else viewer.stopReader();
        }
      });
    view.add(read);
  }

  /**
   * Redraws the panel after the viewer's data changed.
   */
  public void updateDisplay() {
    // revalidate makes Swing lay out tc and lc again before the panel is repainted.
    panel.tc.revalidate();
    panel.lc.revalidate();
    panel.repaint();
  }

  private void close() {
    // System.exit ends the whole JVM; in the other case the frame is only hidden and can be shown
    // again.
    if (viewer.standalone) System.exit(0);
    setVisible(false);
  }

  /**
   * Adds a plain item with its listener to a menu, so the menu code above needs one call per
   * entry.
   */
  private static void item(JMenu m, String label, ActionListener l) {
    JMenuItem i = new JMenuItem(label);
    i.addActionListener(l);
    m.add(i);
  }
}
