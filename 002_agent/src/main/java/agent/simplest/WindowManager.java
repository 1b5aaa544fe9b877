/*
 * Keeps a registry of application windows and a popup menu holding "Show All", "Hide All" and one
 * checkbox item per window. Windows enter through addWindow or createWindow, which links a
 * generated key, the window and its checkbox item, then applies the default visibility. Checkbox
 * toggles, the two menu commands and window-closing events all go through setWindowState, which
 * sets visibility and keeps the checkbox in step. The registry maps, menu, counter and default
 * flag are static, so all instances share them. The default flag is mirrored into the State
 * component's WinVis property once init has found that component.
 */
package agent.simplest;

import agent.base.AgentComponent;

import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;

public class WindowManager extends AgentComponent implements
   ActionListener, MouseListener, ItemListener, PropertyEventListener, WindowListener {

   static final long serialVersionUID = 1234567890L;

   protected State state = null;

   /**
    * wmapping maps each generated key, which is also that window's checkbox action command, to its
    * window; mmapping maps each window to its checkbox item, so events from either side can find
    * the other.
    */
   protected static Hashtable wmapping = new Hashtable();
   protected static Hashtable mmapping = new Hashtable();

   /**
    * Default visibility given to each newly added window.
    */
   private static boolean winvis;

   private static PopupMenu menu = new PopupMenu("Window List");

   /**
    * Numbers the keys: the first window gets "Window__0" and the next "Window__1", so keys stay
    * distinct even when titles repeat.
    */
   private static int count = 0;

   public static final String WINVIS = "WinVis";


   public WindowManager () {

      addDependency("State");

      // Declares WinVis with a default of false, so new windows start hidden unless the property
      // says otherwise.
      State.addParameterInfo(WINVIS, "Boolean",
			     "If true, registered windows will be visibile by default",
			     Boolean.FALSE);

      addMouseListener(this);

      MenuItem m = new MenuItem("Show All");
      m.addActionListener(this);
      menu.add(m);

      m = new MenuItem("Hide All");
      m.addActionListener(this);
      menu.add(m);

      menu.addSeparator();

      add(menu);
   }


   public void init() {

      // Until this runs, state is null and setWinVis changes only the static flag without writing
      // through to State.
      state = (State)State.findComponent("State");
      state.addPropertyEventListener(this);
   }


   public boolean getWinVis () {
      return winvis;
   }


   public void setWinVis (boolean visible) {
      winvis = visible;
      if (state != null) {
	 state.setProperty(WINVIS, new Boolean(winvis));
      }
   }


   public JFrame createWindow (String title) {

      JFrame f = new JFrame(title);

      addWindow(f);

      return f;
   }


   public void addWindow (Window w) {

      String key = "Window__" + count++;

      // The checkbox starts in the default state, matching the setWindowState call below.
      CheckboxMenuItem m = new CheckboxMenuItem(getWindowTitle(w), winvis);

      w.addWindowListener(this);

      // The key travels as the action command so itemStateChanged can look the window up.
      m.setActionCommand(key);
      m.addItemListener(this);
      menu.add(m);

      wmapping.put(key, w);
      mmapping.put(w, m);

      setWindowState(w, winvis);
   }


   public void removeWindow (Window w) {

      CheckboxMenuItem m = (CheckboxMenuItem)mmapping.remove(w);

      w.removeWindowListener(this);

      m.removeItemListener(this);
      menu.remove(m);

      // The key is read back from the checkbox, since no map goes from window to key.
      wmapping.remove(m.getActionCommand());
   }


   public Window getWindow (String title) {

      // Linear scan by title; with duplicate titles the match returned depends on Hashtable order,
      // and null means no match.
      for(Enumeration ws = wmapping.elements(); ws.hasMoreElements(); ) {
	 Window w = (Window)ws.nextElement();
	 if (title.equals(getWindowTitle(w))) {
	    return w;
	 }
      }

      return null;
   }


   public String getWindowTitle (Window w) {

      String title = null;

      if (w instanceof JFrame) {
	 title = ((JFrame)w).getTitle();
      } else if (w instanceof java.awt.Frame) {
	 title = ((java.awt.Frame)w).getTitle();
      } else if (w instanceof java.awt.Dialog) {
	 title = ((java.awt.Dialog)w).getTitle();
      }

      // Untitled windows, and Window types other than frames and dialogs, fall back to toString
      // for their menu label.
      if (title == null) {
	 title = new String(w.toString());
      }

      return title;
   }


   public void setWindowState (Window w, boolean visible) {

      if (w != null) {

	 w.setVisible(visible);

	 if (visible) {
	    w.setVisible(true);
	 } else {
	    w.setVisible(false);
	 }

	 // Keeps the checkbox in step with the window; this lookup expects w to be registered.
	 CheckboxMenuItem m = (CheckboxMenuItem)mmapping.get(w);
	 m.setState(visible);
      }
   }


   public void toggleWindowState (Window w) {
      if (w != null) {
	 setWindowState(w, !w.isShowing());
      }
   }


   public void showAllWindows () {
      for(Enumeration ws = wmapping.elements(); ws.hasMoreElements(); ) {
	 Window w = (Window)ws.nextElement();
	 if (!w.isShowing()) {
	    setWindowState(w, true);
	 }
      }
   }


   public void hideAllWindows () {
      for(Enumeration ws = wmapping.elements(); ws.hasMoreElements(); ) {
	 Window w = (Window)ws.nextElement();
	 if (w.isShowing()) {
	    setWindowState(w, false);
	 }
      }
   }


   public boolean hasPopupMenu () {
      return true;
   }


   public void processMouseEvent (MouseEvent e) {
      // Opens the menu on a press, or on whatever event the platform marks as the popup trigger,
      // which may arrive on release.
      if ((e.getID() == MouseEvent.MOUSE_PRESSED) || e.isPopupTrigger()) {
	 menu.show(this, e.getX(), e.getY());
      }
   }


   public void mouseClicked (MouseEvent e) {
      processMouseEvent(e);
   }


   public void mousePressed (MouseEvent e) {
      processMouseEvent(e);
   }


   public void mouseReleased (MouseEvent e) {
      processMouseEvent(e);
   }


   public void mouseDragged (MouseEvent e) {
      processMouseEvent(e);
   }


   public void mouseEntered (MouseEvent e) {
   }


   public void mouseExited (MouseEvent e) {
   }


   public void mouseMoved (MouseEvent e) {
   }


   public void actionPerformed (java.awt.event.ActionEvent e) {

      String command = e.getActionCommand();

      if (command.equals("Show All")) {
	 showAllWindows();
      } else if (command.equals("Hide All")) {
	 hideAllWindows();
      }
   }


   public void itemStateChanged (ItemEvent e) {

      // The item's action command is the key stored by addWindow.
      CheckboxMenuItem m = (CheckboxMenuItem)e.getItemSelectable();

      String command = m.getActionCommand();

      setWindowState((Window)wmapping.get(command), m.getState());
   }


   //
   // WindowListener methods
   //
   public void windowActivated (WindowEvent e) {
   }


   public void windowClosed (WindowEvent e) {
   }


   public void windowClosing (WindowEvent e) {
      // Closing a window hides it and clears its checkbox, so it can be shown again from the menu.
      setWindowState(e.getWindow(), false);
   }


   public void windowDeactivated (WindowEvent e) {
   }


   public void windowDeiconified (WindowEvent e) {
   }


   public void windowIconified (WindowEvent e) {
   }


   public void windowOpened (WindowEvent e) {
   }


   public void propertyChanged (PropertyEvent e) {
   }


   public void propertyRemoved (PropertyEvent e) {
   }


   public void propertyAdded (PropertyEvent e) {

      // The key is compared ignoring case, and only the addition of this property updates the
      // flag.
      if (e.getKey().toString().equalsIgnoreCase(WINVIS)) {
	 winvis = ((Boolean)e.getProperty()).booleanValue();
      }
   }
}
