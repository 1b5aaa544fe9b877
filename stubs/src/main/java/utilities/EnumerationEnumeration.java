/*
 * Stand-in for the outside "utilities" library, written from its callers:
 * one Enumeration over the elements of several, in order.
 */
package utilities;

import java.util.Enumeration;
import java.util.Vector;

public class EnumerationEnumeration implements Enumeration {

  private Vector all = new Vector();
  private Enumeration e;

  public EnumerationEnumeration(Vector enumerations) {
    this(enumerations, false);
  }

  /**
   * @param enumerations a Vector of Enumerations
   * @param unique if true an element equal to one already given is skipped
   */
  public EnumerationEnumeration(Vector enumerations, boolean unique) {
    for (Enumeration v = enumerations.elements(); v.hasMoreElements(); ) {
      for (Enumeration f = (Enumeration) v.nextElement(); f.hasMoreElements(); ) {
        Object o = f.nextElement();
        if (!unique || !all.contains(o)) all.addElement(o);
      }
    }
    e = all.elements();
  }

  public boolean hasMoreElements() {
    return e.hasMoreElements();
  }

  public Object nextElement() {
    return e.nextElement();
  }
}
