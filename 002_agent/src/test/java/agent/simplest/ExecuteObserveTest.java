/*
 * Builds a full agent and drives Execute by hand: two actions are started, the clock is pulsed
 * twice, then one action is completed and the other cancelled. The test checks the listener calls,
 * the start and finish times, Observe's counters, and the entries the Actions filter reads back
 * from the log. It then shows Observe's histogram window through WindowManager, waits until the
 * bars are painted, and checks that a redraw keeps the number of lines. A second test checks that
 * an Observer counts both events of one time step.
 */
package agent.simplest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Actions run through Execute: listeners, Observe's counts, the log text the
 * Actions filter reads; and WindowManager's Show All / Hide All.
 */
public class ExecuteObserveTest {

  @Test
  public void actionsStartCompleteAndAbortAsObservedAndLogged() throws Exception {
    System.setProperty("Name", "Exec");
    File f = File.createTempFile("log", ".txt");
    Control control = new Control(false);
    FileLog log = new FileLog();
    log.setFileName(f.getPath());
    State state = new State();
    Observe observe = new Observe();
    Execute execute = new Execute();
    LogViewer viewer = new LogViewer();
    WindowManager wm = new WindowManager();
    control.setupComponents();

    final Vector heard = new Vector();
    execute.addActionEventListener(new ActionEventListener() {
        public void actionStarted(ActionEvent e) { heard.add("started " + e.getAction().getName()); }
        public void actionCompleted(ActionEvent e) { heard.add("completed " + e.getAction().getName()); }
        public void actionAborted(ActionEvent e) { heard.add("aborted " + e.getAction().getName()); }
      });
    Action a = new Action("a");
    Action b = new Action("b");
    execute.executeAction(a);
    execute.executeAction(b);
    // The lookup ignores case, so "A" finds action a.
    assertEquals(a, execute.findAction("A"));
    control.pulseComponents();
    // Two pulses move Time from 0 to 2, which becomes a's finish time; its start time is 0.
    control.pulseComponents();
    execute.completeAction(a);
    assertTrue(execute.cancelAction(b, "test"));
    // An action Execute never started cannot be cancelled: the call returns false and no listener
    // hears anything.
    assertFalse(execute.cancelAction(new Action("c"), "unknown"));
    assertEquals("[started a, started b, completed a, aborted b]", heard.toString());
    assertEquals(0, a.getStart());
    assertEquals(2, a.getFinish());
    assertFalse(execute.isExecuting());
    assertEquals(2.0, observe.findObserver("Methods Started").getCount(), 0);
    assertEquals(1.0, observe.findObserver("Methods Aborted").getCount(), 0);

    LogViewerFilter actions = viewer.findFilter("Actions");
    viewer.parseLogfile(f.getPath(), actions, false);
    // Actions entries are keyed by time: 0 for the starts and 2 for the finish and the abort.
    assertEquals("[0, 2]", actions.getEntries("Exec").keySet().toString());

    JFrame w = wm.createWindow("W");
    assertFalse(w.isVisible());
    // Show All makes every window visible, the new window W included.
    wm.actionPerformed(new java.awt.event.ActionEvent(wm, 0, "Show All"));
    assertTrue(w.isShowing());
    observe.pulse();
    HistogramComponent hc = (HistogramComponent) ((JFrame) wm.getWindow("Observe")).getContentPane().getComponent(0);
    // The window's first layout and paint come from the display later and redraw the bars.
    boolean drawn = false;
    // Up to 50 tries, 100 ms apart. Each try first empties the Swing event queue, then, holding
    // hc's lock, requires more than three lines and a red offscreen pixel one to the right of and
    // one above the start point of each of the first three bars.
    for (int t = 0; t < 50 && !drawn; t++) {
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
      synchronized (hc) {
        drawn = hc.lines.size() > 3;
        for (int i = 0; drawn && i < 3; i++) {
          HistogramComponent.Line bar = (HistogramComponent.Line) hc.lines.get(i);
          drawn &= Color.red.getRGB() == ((BufferedImage) hc.offscreen).getRGB(bar.x1 + 1, bar.y1 - 1);
        }
      }
      if (!drawn) Thread.sleep(100);
    }
    assertTrue("a bar for every observer shown", drawn);
    final int[] sizes = new int[2];
    // The redraw runs on the Swing thread, with the line count taken just before and just after
    // it.
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      sizes[0] = hc.lines.size();
      hc.drawHisto();
      sizes[1] = hc.lines.size();
    } });
    assertEquals("a redraw replaces the bars and axes", sizes[0], sizes[1]);
    HistogramComponent unshown = new HistogramComponent(null, 300, 100);
    unshown.setHistogramData(new int[] {1, 2});
    unshown.drawHisto();
    assertEquals("two bars and the axes, kept for the first paint", 4, unshown.lines.size());
    wm.actionPerformed(new java.awt.event.ActionEvent(wm, 0, "Hide All"));
    assertFalse(w.isVisible());
  }

  @Test
  public void windowedObserverCountsEveryEventOfATimeStep() {
    // checkEvent accepts every event; 3 is passed to the constructor.
    Observer o = new Observer("Events", 3) {
        public boolean checkEvent(agent.base.AgentEvent e) { return true; }
      };
    o.addEvent(new agent.base.AgentEvent(this, 0));
    o.addEvent(new agent.base.AgentEvent(this, 0));
    // Both events carry time 0, so a count of 2 shows that every event of one step is counted.
    assertEquals(2.0, o.getCount(), 0);
  }
}
