package agent.base;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A list of listeners whose enumeration is a snapshot, so a listener may
 * remove itself while an event is being delivered.  A listener added twice
 * is listed once.
 */
public class ListenerVector extends Vector {

  public synchronized boolean add(Object l) {
    // Duplicates are found with contains, which uses equals.
    return !contains(l) && super.add(l);
  }

  public synchronized Enumeration elements() {
    // The copy is taken under the lock, so adds and removes made during delivery do not disturb
    // the enumeration.
    return new Vector(this).elements();
  }
}
