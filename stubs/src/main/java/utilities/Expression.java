/*
 * Stand-in for the outside "utilities" library, written from its callers
 * (agent.directory): a condition on an entry's fields, such as
 *   (_Dir != null)     ((_Cst < 5) && !(_Tk == "Deliver"))
 * A word names a field (null when the entry lacks it); null, numbers and
 * "quoted" strings are constants.  == != < <= > >= compare, as numbers when
 * both sides are numbers; && || ! combine.  An order comparison with a side
 * that is no number is undetermined, and so is what rests on it.
 */
package utilities;

import java.text.ParseException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Expression {

  private static final Pattern TOKEN =
    Pattern.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|&&|\\|\\||[=!<>]=|[()!<>]|[^\\s()!<>=&|\"]+)");
  private static final String[] OPS = {"==", "!=", "<", "<=", ">", ">="};

  private String source;
  private Vector tokens = new Vector();
  private int pos;
  private Hashtable fields;

  /**
   * @param s the expression's text; null stands for no condition
   * @exception ParseException if s is not one whole expression
   */
  public Expression(String s) throws ParseException {
    source = s;
    if (s == null) return;
    s = s.trim();
    Matcher m = TOKEN.matcher(s);
    for (int i = 0; i < s.length(); i = m.end()) {
      m.region(i, s.length());
      if (!m.lookingAt()) throw new ParseException("Bad expression: " + s, i);
      tokens.addElement(m.group(1));
    }
    evaluate(new Hashtable());
  }

  /**
   * @param fields the entry's fields by name
   * @return true only if the expression is surely false for them
   */
  public synchronized boolean isFalse(Hashtable fields) {
    try {
      return source != null && Boolean.FALSE.equals(evaluate(fields));
    } catch (ParseException e) {
      return false; // the constructor has parsed it already
    }
  }

  public String toString() {
    return source;
  }

  /** @return a Boolean, a String value, or null (no value / undetermined) */
  private Object evaluate(Hashtable f) throws ParseException {
    fields = f;
    pos = 0;
    Object v = or();
    if (pos < tokens.size()) throw new ParseException("Unexpected " + tokens.elementAt(pos) + " in " + source, pos);
    return v;
  }

  private Object or() throws ParseException {
    Object v = and();
    while (next("||")) v = logic(v, and(), Boolean.TRUE);
    return v;
  }

  private Object and() throws ParseException {
    Object v = not();
    while (next("&&")) v = logic(v, not(), Boolean.FALSE);
    return v;
  }

  /** One side equal to the deciding value decides; else both must be known. */
  private static Object logic(Object a, Object b, Boolean decides) {
    if (decides.equals(a) || decides.equals(b)) return decides;
    return a instanceof Boolean && b instanceof Boolean ? a : null;
  }

  private Object not() throws ParseException {
    if (!next("!")) return compare();
    Object v = not();
    return v instanceof Boolean ? Boolean.valueOf(!((Boolean) v).booleanValue()) : null;
  }

  private Object compare() throws ParseException {
    Object a = operand();
    for (int op = 0; op < OPS.length; op++) {
      if (!next(OPS[op])) continue;
      Object b = operand();
      int c;
      try {
        c = Double.compare(Double.parseDouble((String) a), Double.parseDouble((String) b));
      } catch (RuntimeException e) { // not two numbers
        if (op > 1) return null;
        c = (a == null ? b == null : a.equals(b)) ? 0 : 1;
      }
      boolean[] r = {c == 0, c != 0, c < 0, c <= 0, c > 0, c >= 0};
      return Boolean.valueOf(r[op]);
    }
    return a;
  }

  private Object operand() throws ParseException {
    if (pos >= tokens.size()) throw new ParseException("Unexpected end of " + source, pos);
    String t = (String) tokens.elementAt(pos++);
    if (t.equals("(")) {
      Object v = or();
      if (!next(")")) throw new ParseException("Missing ) in " + source, pos);
      return v;
    }
    if (t.startsWith("\"")) return t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1");
    if ("()!<>=&|".indexOf(t.charAt(0)) >= 0) throw new ParseException("Unexpected " + t + " in " + source, pos);
    if (t.equals("null")) return null;
    if (t.matches("-?[0-9.]+")) return t;
    Object v = fields.get(t);
    return v == null ? null : v.toString();
  }

  private boolean next(String t) {
    if (pos >= tokens.size() || !tokens.elementAt(pos).equals(t)) return false;
    pos++;
    return true;
  }
}
