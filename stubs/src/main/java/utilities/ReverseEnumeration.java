/*
 * Stand-in for the outside "utilities" library, written from its callers:
 * the elements of an Enumeration, last first.
 */
package utilities;

import java.util.Enumeration;
import java.util.Vector;

public class ReverseEnumeration implements Enumeration {

  private Vector v = new Vector();
  private int i;

  public ReverseEnumeration(Enumeration e) {
    while (e.hasMoreElements()) v.addElement(e.nextElement());
    i = v.size();
  }

  public boolean hasMoreElements() {
    return i > 0;
  }

  public Object nextElement() {
    return v.elementAt(--i);
  }
}
