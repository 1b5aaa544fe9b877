package agent.simplest;

import agent.base.AgentComponent;
import agent.base.AgentEvent;
import agent.base.ListenerVector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import utilities.Converter;

/**
 * State component class.
 * State keeps the agent's properties and tells its PropertyEventListeners
 * of each one added, changed or removed.  Components describe the
 * parameters they read with addParameterInfo (type and default); at init
 * State takes each one's value from the configuration (the system
 * properties Control's main sets), converted to its type, or else its
 * default.  A listener added later is first told of every property already
 * set, as added.  "Name" comes from the configuration and "Time" starts at 0
 * and advances by one each pulse.
 *
 * The static methods find the agent's components by role: a component plays
 * the role named by the simple name of its class and of each superclass
 * below AgentComponent (a FileLog is found as "Log").
 */
public class State extends AgentComponent {

  static final long serialVersionUID = 1234567890L;

  public static final String NAME = "Name";
  public static final String TIME = "Time";

  /**
   * These tables are static, so parameter info is shared by every State and can be added in any
   * component's constructor before init.
   */
  private static Hashtable paramtypes = new Hashtable();
  private static Hashtable paramdefaults = new Hashtable();
  private static Hashtable paramdescriptions = new Hashtable();
  /**
   * One Random is shared by the whole program.
   */
  private static Random random = new Random();

  protected Hashtable properties = new Hashtable();
  protected ListenerVector listeners = new ListenerVector();

  public State() {
    // "Name" has no default. Without a "Name" system property it stays unset, and getProperty
    // gives null.
    addParameterInfo(NAME, "String", "The agent's name");
    addParameterInfo(TIME, "Integer", "The agent's clock, advanced once per pulse", new Integer(0));
  }

  /*===================================================================*
   *   PARAMETERS                                                      *
   *===================================================================*/

  public static void addParameterInfo(String key, String type, String description) {
    addParameterInfo(key, type, description, null);
  }

  /**
   * Describes a parameter.
   * @param type the name of the value's type, as Converter.reTypeProperty takes it
   * @param def the value used when the configuration gives none (may be null)
   */
  public static void addParameterInfo(String key, String type, String description, Object def) {
    paramtypes.put(key, type);
    paramdescriptions.put(key, description);
    if (def != null) paramdefaults.put(key, def);
  }

  /**
   * The configured value of a key: its system property, converted to the
   * parameter's type, or the parameter's default.
   */
  private static Object configured(Object key) {
    String s = System.getProperty(key.toString());
    String type = (String) paramtypes.get(key);
    if (s != null) {
      // With no declared type, the raw string is used.
      if (type == null) return s;
      try {
        return Converter.reTypeProperty(s, type);
      } catch (RuntimeException e) {
        // A value that cannot be converted is logged as an error, and the default is used instead.
        utilities.Log.getDefault().log("Error: " + key + " (" + type + ") cannot be " + s, 0);
      }
    }
    return paramdefaults.get(key);
  }

  /*===================================================================*
   *   LIFE CYCLE                                                      *
   *===================================================================*/

  /**
   * Takes the parameters' values from the configuration, or their defaults.
   */
  public void init() {
    // The keys are copied first so that parameters added while properties are being set cannot
    // upset the enumeration.
    Enumeration e = new Vector(paramtypes.keySet()).elements();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      // A value set before init is kept unless the configuration names the key, in which case the
      // configured value replaces it.
      if (System.getProperty(key.toString()) != null || !properties.containsKey(key)) {
        Object v = configured(key);
        // A key with neither a configured value nor a default stays unset.
        if (v != null) setProperty(key, v);
      }
    }
  }

  /**
   * Advances the clock.
   */
  public void pulse() {
    // An unset Time falls back to its default 0 through getProperty, so the first pulse sets it to
    // 1.
    setProperty(TIME, new Integer(((Integer) getProperty(TIME)).intValue() + 1));
  }

  /*===================================================================*
   *   PROPERTIES                                                      *
   *===================================================================*/

  /**
   * @return the property's value; while it is not set, its configured value or default
   */
  public Object getProperty(Object key) {
    Object v = properties.get(key);
    // Unset keys are looked up in the configuration on each call and are not stored, so
    // hasProperty stays false for them.
    return v != null ? v : configured(key);
  }

  public boolean hasProperty(Object key) {
    return properties.containsKey(key);
  }

  public void setProperty(Object key, Object value) {
    setProperty(key, value, null);
  }

  /**
   * @param hint extra data for the listeners (PropertyEvent.getHint)
   */
  public void setProperty(Object key, Object value, Object hint) {
    // A Hashtable cannot hold null, so a null value means the property is removed.
    if (value == null) {
      removeProperty(key);
      return;
    }
    Object old = properties.put(key, value);
    // A new key fires ADDED. An existing key fires CHANGED with the old and new values, even when
    // the value is the same.
    if (old == null) startFireEvent(new PropertyEvent(this, key, value, PropertyEvent.ADDED, hint));
    else startFireEvent(new PropertyEvent(this, key, old, value, PropertyEvent.CHANGED, hint));
  }

  public void removeProperty(Object key) {
    Object old = properties.remove(key);
    // Removing a key that is not set fires nothing.
    if (old != null) startFireEvent(new PropertyEvent(this, key, old, null, PropertyEvent.REMOVED));
  }

  /**
   * Adds a listener and tells it of each property already set.
   */
  public void addPropertyEventListener(PropertyEventListener l) {
    listeners.add(l);
    // The keys are copied so a listener setting properties during the replay cannot upset the
    // enumeration. Such changes also reach it through normal firing, because it is already added.
    Enumeration e = new Vector(properties.keySet()).elements();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      Object v = properties.get(key);
      if (v != null) l.propertyAdded(new PropertyEvent(this, key, v, PropertyEvent.ADDED));
    }
  }

  public void removePropertyEventListener(PropertyEventListener l) {
    listeners.remove(l);
  }

  protected void fireEvent(AgentEvent event) {
    PropertyEvent e = (PropertyEvent) event;
    Enumeration en = listeners.elements();
    // Once the event is no longer active, the listeners after that point are not told.
    while (en.hasMoreElements() && e.isActive()) {
      PropertyEventListener l = (PropertyEventListener) en.nextElement();
      switch (e.getID()) {
      case PropertyEvent.ADDED:
        l.propertyAdded(e);
        break;
      case PropertyEvent.CHANGED:
        l.propertyChanged(e);
        break;
      case PropertyEvent.REMOVED:
        l.propertyRemoved(e);
        break;
      }
    }
  }

  /**
   * Opens a named entry: a file, else a resource on the class path.
   * @return a reader, or null if there is no such entry
   */
  public BufferedReader getExtendedEntryReader(String name) {
    try {
      // A plain file takes precedence over a class-path resource of the same name.
      if (new File(name).isFile()) return new BufferedReader(new FileReader(name));
      InputStream in = getClass().getClassLoader().getResourceAsStream(name);
      if (in != null) return new BufferedReader(new InputStreamReader(in));
    } catch (IOException e) {
      utilities.Log.getDefault().log("Error opening " + name + ": " + e, 0);
    }
    return null;
  }

  /*===================================================================*
   *   COMPONENTS                                                      *
   *===================================================================*/

  public static Random getRandom() {
    return random;
  }

  /**
   * @return the first component built that plays the role, or null
   */
  public static AgentComponent findComponent(String role) {
    // The registry is copied so components built during the search are not seen. The first one
    // built wins.
    Enumeration e = new Vector(getRegistry()).elements();
    while (e.hasMoreElements()) {
      AgentComponent c = (AgentComponent) e.nextElement();
      // The walk stops at AgentComponent, so neither it nor Object is ever a role. FileLog matches
      // both "FileLog" and "Log".
      for (Class k = c.getClass(); k != AgentComponent.class; k = k.getSuperclass()) {
        if (k.getName().substring(k.getName().lastIndexOf('.') + 1).equals(role)) return c;
      }
    }
    return null;
  }

  public static boolean hasComponent(String role) {
    return findComponent(role) != null;
  }

  /**
   * @return the components, each after the ones it depends on, else in building order
   */
  public static Enumeration components() {
    Vector order = new Vector();
    Enumeration e = new Vector(getRegistry()).elements();
    while (e.hasMoreElements()) place((AgentComponent) e.nextElement(), order, new Vector());
    return order.elements();
  }

  private static void place(AgentComponent c, Vector order, Vector visiting) {
    // The visiting list breaks cycles. If A needs B and B needs A, with A built first, the order
    // is B then A.
    if (order.contains(c) || visiting.contains(c)) return;
    visiting.addElement(c);
    String[] deps = c.getDependencies();
    for (int i = 0; i < deps.length; i++) {
      // Dependencies naming no component are skipped.
      AgentComponent d = findComponent(deps[i]);
      if (d != null) place(d, order, visiting);
    }
    order.addElement(c);
  }
}
