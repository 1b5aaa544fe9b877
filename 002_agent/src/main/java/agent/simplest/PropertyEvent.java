/*
 * Reports a property, keyed by any object, being added, removed or changed, carrying the new
 * value, an optional old value and an optional hint; the id is ADDED, REMOVED or CHANGED.
 * Constructors without an old value leave it null.
 */
package agent.simplest;

import agent.base.AgentEvent;

public class PropertyEvent extends AgentEvent  {
  public static final int ADDED = 0;
  public static final int REMOVED = 1;
  public static final int CHANGED = 2;

  private Object key;
  private Object oldproperty;
  private Object newproperty;
  private Object hint = null;

  public PropertyEvent(Object source, Object k, Object np, int id) {
    this(source, k, null, np, id);
  }

  public PropertyEvent(Object source, Object k, Object np, int id, Object h) {
    this(source, k, null, np, id);
    setHint(h);
  }

  public PropertyEvent(Object source, Object k, Object op, Object np, int id) {
    super(source, id);
    setKey(k);
    setProperty(np);
    setOldProperty(op);
  }

  public PropertyEvent(Object source, Object k, Object op, Object np, int id, Object h) {
    this(source, k, op, np, id);
    setHint(h);
  }

  public Object getProperty() {return newproperty;}
  public void setProperty(Object np) { newproperty = np; }
  public Object getOldProperty() { return oldproperty; }
  public void setOldProperty(Object op) { oldproperty = op; }

  public Object getKey() { return key; }
  public void setKey(Object k) { key = k; }

  public Object getHint() { return hint; }
  public void setHint(Object h) { hint = h; }

  /**
   * Gives the new value's class name, so the new value must not be null.
   */
  public String getType() { return newproperty.getClass().getName(); }

  public String toString() {
    // Only CHANGED shows both values; other ids show the old value when set, otherwise the new
    // one.
    if (getID() == CHANGED)
      return "(PropertyEvent) Type:" + getID() + " Key:" + key + " Hint:" + hint +
             " Old:" + oldproperty + " New:" + newproperty;
    else
      return "(PropertyEvent) Type:" + getID() + " Key:" + key + " Hint:" + hint +
             " Prop:" + (oldproperty == null ? newproperty : oldproperty);
  }
}
