/*
 * Keeps a list of Observer counters and feeds them the agent's events and clock. init looks up the
 * Log and State components, registers for log reflections and property changes, and, with a GUI,
 * opens an 800 by 500 histogram window, taken from the WindowManager when one exists. Each
 * reflected event goes to every observer that uses events, and each non-negative Time property
 * goes to every observer's newTime. pulse redraws the histogram from the displayed observers, a
 * mouse press lists observers in a popup whose items print their data, and end logs a summary.
 */
package agent.simplest;

import agent.base.AgentComponent;
import agent.base.AgentEvent;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;

public class Observe extends AgentComponent implements LogEventListener, PropertyEventListener, MouseListener {
  static final long serialVersionUID = 1234567890L;

  /**
   * Observers in insertion order; addEvent, newTime, pulse and the popup menu all walk it in that
   * order.
   */
  protected Vector observers;
  protected Log log;
  /**
   * Facility id for this component's log lines, set in init; it is 0 until then.
   */
  protected int FAC_OBSERVE;
  private String title;
  /**
   * Null without a GUI; pulse and end check it before use.
   */
  private transient JFrame window;
  private HistogramComponent hc;
  /**
   * Each Observe instance has its own popup menu.
   */
  private PopupMenu menu = new PopupMenu("Current Actions");

  public Observe() {
    observers = new Vector(25);
    title = "Observe";
    // init looks both components up by these same names.
    addDependency("Log");
    addDependency("State");
    addMouseListener(this);
    add(menu); // add the menu to the component, so we can show it later
  }

  public void init() {
    log = (Log)State.findComponent("Log");
    log.addLogEventListener(this);
    FAC_OBSERVE = log.getFacilityID(this);

    State state = (State)State.findComponent("State");
    state.addPropertyEventListener(this);

    if (hasGUI()) {
      if (State.hasComponent("WindowManager")) {
        WindowManager wm = (WindowManager)State.findComponent("WindowManager");
        window = wm.createWindow(title);
      } else
        window = new JFrame(title);
  
      hc = new HistogramComponent(null, 800, 500);
      // Adds the frame insets to 800 by 500 so the content area fits the histogram.
      window.setSize(window.getInsets().left + window.getInsets().right + 800,
                   window.getInsets().top + window.getInsets().bottom + 500);
      window.getContentPane().add(hc);
      window.pack();
      // A window from the WindowManager is not made visible here; a plain JFrame is.
      if (!State.hasComponent("WindowManager")) window.setVisible(true);
    }
    super.init();
  }

  public void reset() {
    // Uses log, so init or addObserver must have run first.
    log.log("Removing all registered observers", 2, FAC_OBSERVE);
    observers.removeAllElements();
  }

  public void end() {
    // Disposes the window first; without a Log only that happens and no summary is written.
    if (window != null) window.dispose();
    if (log == null) return;
    log.log("Observation summary:", 2, FAC_OBSERVE);
    Enumeration e = getObservers();
    while (e.hasMoreElements()) {
      Observer o = (Observer)e.nextElement();
      StringBuffer pad = new StringBuffer("");
      int len = o.getDescription().length();
      // Pads to 25 characters from the description length, e.g. "Msgs" gets 21 spaces before
      // o.toString(), so names line up on the right; descriptions of 25 or more characters get
      // none.
      for (int j=0; j<25-len; j++) pad.insert(0," ");
      log.log(pad + o.toString(), 2, FAC_OBSERVE);
    }
  }

  public void addObserver(Observer o) { 
    observers.addElement(o); 
    // Can run before init, so the Log is looked up on demand; if none is found the message goes to
    // standard error.
    if (log == null) log = (Log)State.findComponent("Log");
    if (log != null)
      log.log("Observer activated: "+o, 3, FAC_OBSERVE); 
    else {
      System.err.println("Observer activated: "+o);
    }
  }

  public void removeObserver(Observer o) { 
    // Removes the first equal entry; log must already be set.
    observers.removeElement(o); 
    log.log("Observer removed: "+o, 3, FAC_OBSERVE); 
  }

  public Observer findObserver(String d) {
    Enumeration e = getObservers();
    while (e.hasMoreElements()) {
      Observer o = (Observer)e.nextElement();
      // Matches the description ignoring case and returns the first hit, or null.
      if (o.getDescription().equalsIgnoreCase(d)) return o;
    }
    return null;
  }

  public Enumeration getObservers() {  return observers.elements(); }

  public void addEvent(AgentEvent ev) {
    Enumeration e = getObservers();
    while (e.hasMoreElements()) {
      Observer o = (Observer)e.nextElement();
      // Observers whose usesEvents is false never receive events from here.
      if (o.usesEvents()) o.addEvent(ev);
    }
  }

  public void pulse() {
    // Does nothing without a window or while it is not showing.
    if (window != null)
      if (window.isShowing()) {
        Enumeration e = getObservers();
        int count = 0;
        Vector v = new Vector();
        // we do it again because we don't know yet how big the new list will be which
        // is determined by which are actually displayed
        while (e.hasMoreElements()) {
          Observer o = (Observer)e.nextElement();
          if (o.getDisplay()) {
            // count equals the vector size, so this appends; only observers with display on reach
            // the histogram.
            v.insertElementAt(o, count);
            count++;
          }
        }
        int[] data = new int[count];
        String[] labels = new String[count];
        Observer o;
        for (int i=0; i<count; i++) {
          o = (Observer)v.elementAt(i);
          // getCount is a double and is truncated, e.g. 3.7 becomes 3.
          data[i] = (int)o.getCount();
          labels[i] = o.getDescription();
        }
        hc.setHistogramData(data);
        hc.setHistogramLabels(labels);
        validate();
        hc.drawHisto();
      }
  }

  public void newTime(int time) {
    Enumeration e = getObservers();
    while (e.hasMoreElements()) {
      Observer o = (Observer)e.nextElement();
      // Every observer advances, whether or not it uses events or is displayed.
      o.newTime(time);
    }      
  }

  // Property Listener
  public void propertyRemoved(PropertyEvent e) {}

  /**
   * An added property is treated as a change, so a first Time value also starts a new period.
   */
  public void propertyAdded(PropertyEvent e) { propertyChanged(e); }

  public void propertyChanged(PropertyEvent e) {
    String key = e.getKey().toString();
    // Only a Time key, in any case, matters; its value must be an Integer, and negative times are
    // ignored.
    if (key.equalsIgnoreCase("Time")) {
      int time = ((Integer)e.getProperty()).intValue();
      if (time >= 0) newTime(time);
    }
  }

  // Log Listener
  public void errorLog(LogEvent e) {}
  public void eventLog(LogEvent e) {}
  public void stringLog(LogEvent e) {}
  public void objectLog(LogEvent e) {}

  /**
   * Log event reflections are handed to the observers through addEvent.
   */
  public void eventReflection(AgentEvent e) { addEvent(e); }

  public boolean hasPopupMenu() {return true;}

  public void processMouseEvent(MouseEvent e) {
    if (e.getID() == MouseEvent.MOUSE_PRESSED || e.isPopupTrigger()) {
      // The menu is rebuilt on each press, so it lists the current observers with their current
      // counts.
      menu.removeAll();
      Enumeration en = getObservers();
      while (en.hasMoreElements()) {
        Observer obs = (Observer)en.nextElement();
        MenuItem item = new MenuItem(obs.toString());
        // Choosing an item prints that observer's dumpData to standard error.
        item.addActionListener(new MyObserverMenuListener(obs));
        menu.add(item);
      }
      menu.show(this, e.getX(), e.getY());
    }
  }

  /**
   * Clicks, presses and releases all come here, but only a press or a popup trigger shows the
   * menu.
   */
  public void mouseClicked(MouseEvent e) { processMouseEvent(e); }
  public void mousePressed(MouseEvent e) { processMouseEvent(e); }
  public void mouseReleased(MouseEvent e) {processMouseEvent(e); }
  public void mouseDragged(MouseEvent e) { processMouseEvent(e); }
  public void mouseEntered(MouseEvent e) { }
  public void mouseExited(MouseEvent e) { }
  public void mouseMoved(MouseEvent e) {}

  class MyObserverMenuListener implements ActionListener {
    Observer obs;
    public MyObserverMenuListener(Observer obs) {
      this.obs = obs;
    }
        
    public void actionPerformed(java.awt.event.ActionEvent event) {
      System.err.println(obs.dumpData());
    }
  }
}
