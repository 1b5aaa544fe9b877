/*
 * Stand-in for the outside "utilities" library: turns configuration text
 * into typed property values.
 */
package utilities;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Converter {

  /**
   * Converts a property's text to the named type: "Vector" (comma separated,
   * trimmed, empty elements dropped), "Hashtable" (comma separated key,value
   * pairs, values kept as String), "Integer", "Long", "Float", "Double",
   * "Boolean" or "String".  Any other type name leaves the text as it is.
   *
   * @exception NumberFormatException if a number does not parse
   */
  public static Object reTypeProperty(String value, String type) {
    if (value == null) return null;
    if (type.equals("Vector")) {
      Vector v = new Vector();
      StringTokenizer t = new StringTokenizer(value, ",");
      while (t.hasMoreTokens()) {
        String s = t.nextToken().trim();
        if (s.length() > 0) v.addElement(s);
      }
      return v;
    }
    if (type.equals("Hashtable")) {
      Hashtable h = new Hashtable();
      StringTokenizer t = new StringTokenizer(value, ",");
      while (t.hasMoreTokens()) {
        String k = t.nextToken().trim();
        if (!t.hasMoreTokens()) break;
        h.put(k, t.nextToken().trim());
      }
      return h;
    }
    String s = value.trim();
    if (type.equals("Integer")) return Integer.valueOf(s);
    if (type.equals("Long")) return Long.valueOf(s);
    if (type.equals("Float")) return Float.valueOf(s);
    if (type.equals("Double")) return Double.valueOf(s);
    if (type.equals("Boolean")) return Boolean.valueOf(s);
    return value;
  }
}
