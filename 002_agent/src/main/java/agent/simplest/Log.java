package agent.simplest;

import agent.base.AgentComponent;
import agent.base.AgentEvent;
import agent.base.ListenerVector;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Log component class.
 * Writes each item as a line "(thread) [time:Name] text" to its output
 * stream, or to the console while there is none.  Items are logged under a
 * facility (one id per name, e.g. per component class) and a level (0
 * error, 1 warning, 2 normal, 3-5 detail); an item is written when its
 * level is at most the facility's level, or else the "LogLevel" property.
 * The time and name follow State's "Time" and "Name".  Each item written
 * goes to the LogEventListeners, and every agent event logged, whatever its
 * level, to their eventReflection.
 *
 * <UL>
 * <LI>Module Dependencies: none (State is used when present)
 * </UL>
 */
public class Log extends AgentComponent implements PropertyEventListener {

  static final long serialVersionUID = 1234567890L;

  public static final String LOGLEVEL = "LogLevel";

  /**
   * Not serialized, so a deserialized Log has no stream and writes to the console until one is
   * set.
   */
  protected transient OutputStream output = null;
  protected int FAC_LOG;
  protected int clock = 0;
  protected String name = "";

  private Hashtable facilities = new Hashtable();
  private Hashtable levels = new Hashtable();
  /**
   * The global level. It is also the default handed to State for "LogLevel" below.
   */
  private int level = 2;
  private ListenerVector listeners = new ListenerVector();

  public Log() {
    // Registered in the constructor so the parameter is known before State's init reads the
    // configuration.
    State.addParameterInfo(LOGLEVEL, "Integer", "Items above this level are not logged (0 error, 1 warning, 2 normal, 3-5 detail)", new Integer(level));
    // The facility table is empty in a new Log, so "Log" always gets id 0.
    FAC_LOG = getFacilityID("Log");
  }

  public void init() {
    State state = (State) State.findComponent("State");
    // Adding the listener replays every property already set, so Time, Name and LogLevel are
    // picked up even when State was initialized first.
    if (state != null) state.addPropertyEventListener(this);
  }

  /*===================================================================*
   *   FACILITIES AND LEVELS                                           *
   *===================================================================*/

  /**
   * @return the facility id of a name, the same one each time
   */
  public synchronized int getFacilityID(String fname) {
    Integer id = (Integer) facilities.get(fname);
    if (id == null) {
      // Ids are handed out densely from 0 in order of first request and never removed, so they are
      // never reused. The method is synchronized so two new names cannot both get the same size.
      id = new Integer(facilities.size());
      facilities.put(fname, id);
    }
    return id.intValue();
  }

  /**
   * @return the facility id named by the component's class
   */
  public int getFacilityID(Object component) {
    String n = component.getClass().getName();
    // "agent.simplest.FileLog" gives "FileLog". A class outside any package keeps its whole name,
    // since lastIndexOf gives -1.
    return getFacilityID(n.substring(n.lastIndexOf('.') + 1));
  }

  public void setLogLevel(int facility, int l) {
    // A facility's own level replaces the global level for that facility, whether higher or lower.
    levels.put(new Integer(facility), new Integer(l));
  }

  public void setLogLevel(int l) {
    level = l;
  }

  /**
   * @return the length items are clipped to, 0 for no clipping
   */
  protected int getLogLength() {
    return 0;
  }

  protected boolean loggable(LogItem i) {
    Integer l = (Integer) levels.get(new Integer(i.getFacility()));
    // For example, with facility level 3, items of levels 0 to 3 are written. With no entry for
    // the facility, the global level decides.
    return i.getLevel() <= (l != null ? l.intValue() : level);
  }

  /*===================================================================*
   *   OUTPUT                                                          *
   *===================================================================*/

  protected void setLogStream(OutputStream o) {
    closeLogStream();
    output = o;
  }

  protected void closeLogStream() {
    if (output != null) {
      try {
        output.close();
      } catch (IOException e) {
        // A failed close is only reported, and the stream is dropped either way.
        System.err.println(e);
      }
      output = null;
    }
  }

  public void log(String msg, int l) {
    log(msg, l, FAC_LOG);
  }

  public void log(String msg, int l, int facility) {
    log(new LogItem(msg, l, facility));
  }

  /**
   * Logs an object by its text; an agent event also reaches the listeners'
   * eventReflection.
   */
  public void log(Object o, int l, int facility) {
    // Reflection comes before any level check, so listeners get every agent event, including ones
    // that are not written.
    if (o instanceof AgentEvent) {
      Enumeration e = listeners.elements();
      while (e.hasMoreElements()) ((LogEventListener) e.nextElement()).eventReflection((AgentEvent) o);
    }
    log(new LogItem(o, l, facility));
  }

  /**
   * Writes the item if its level allows, and tells the listeners.
   */
  protected void log(LogItem i) {
    // Clipping comes first; a length of 0 leaves the item as it is.
    i.clip(getLogLength());
    if (!loggable(i)) return;
    // Time and name are those current when the item is written.
    i.setAux(clock + ":" + name);
    String line = i.toString() + "\n";
    // The lock keeps lines from different threads whole and in order in the stream.
    synchronized (this) {
      try {
        if (output != null) {
          output.write(line.getBytes());
          // Each item is flushed so the output holds every line written so far.
          output.flush();
        }
        else System.out.print(line);
      } catch (IOException e) {
        System.err.println(e);
      }
    }
    // Level 0 wins, so an agent event logged at level 0 reaches errorLog, not eventLog.
    int id = i.getLevel() == 0 ? LogEvent.ERROR
      : i.getObject() instanceof AgentEvent ? LogEvent.EVENT
      : i.getObject() != null ? LogEvent.OBJECT : LogEvent.STRING;
    LogEvent ev = new LogEvent(this, i, id);
    // Listeners are told outside the lock, and only of items that were written.
    Enumeration e = listeners.elements();
    while (e.hasMoreElements()) {
      LogEventListener l = (LogEventListener) e.nextElement();
      switch (id) {
      case LogEvent.ERROR: l.errorLog(ev); break;
      case LogEvent.EVENT: l.eventLog(ev); break;
      case LogEvent.OBJECT: l.objectLog(ev); break;
      default: l.stringLog(ev);
      }
    }
  }

  public void addLogEventListener(LogEventListener l) {
    listeners.add(l);
  }

  public void removeLogEventListener(LogEventListener l) {
    listeners.remove(l);
  }

  /*===================================================================*
   *   PROPERTIES                                                      *
   *===================================================================*/

  public void propertyAdded(PropertyEvent e) {
    String key = e.getKey().toString();
    // Time and LogLevel must hold Integers, otherwise the cast fails in this listener.
    if (key.equals(State.TIME)) clock = ((Integer) e.getProperty()).intValue();
    else if (key.equals(State.NAME)) name = e.getProperty().toString();
    else if (key.equals(LOGLEVEL)) level = ((Integer) e.getProperty()).intValue();
  }

  public void propertyChanged(PropertyEvent e) {
    propertyAdded(e);
  }

  /**
   * Removing a property keeps the last clock, name and level.
   */
  public void propertyRemoved(PropertyEvent e) {}
}
