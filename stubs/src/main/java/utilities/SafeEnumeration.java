/*
 * Stand-in for the outside "utilities" library: an Enumeration over a copy
 * of its source, so the source may change while it is walked.
 */
package utilities;

import java.util.Enumeration;
import java.util.Vector;

public class SafeEnumeration implements Enumeration {

  private Enumeration copy;

  public SafeEnumeration(Enumeration e) {
    Vector v = new Vector();
    while (e.hasMoreElements()) v.addElement(e.nextElement());
    copy = v.elements();
  }

  public boolean hasMoreElements() {
    return copy.hasMoreElements();
  }

  public Object nextElement() {
    return copy.nextElement();
  }
}
