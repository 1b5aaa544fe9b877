/*
 * Stand-in for the outside "utilities" library: a KQML message,
 *   (performative :sender A :receiver B :uid 17 :reply-with x :content (word data...))
 * A field value is a word, a parenthesised expression (which may span lines
 * and nest) or a quoted string ("..." with \ escapes).  On the wire a message
 * is framed by its balanced parentheses.
 */
package utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class KQMLMessage extends Message {

  private static long nextuid = (System.currentTimeMillis() % 100000) * 1000;

  private String performative;
  private String content;
  /** Field keys, in the order they were added. */
  private Vector keys = new Vector();
  private Hashtable fields = new Hashtable();

  public KQMLMessage(String performative, String content, String destAddr) {
    super(null);
    this.performative = performative;
    this.content = content;
    setDestAddr(destAddr);
    synchronized (KQMLMessage.class) {
      addField("uid", String.valueOf(nextuid++));
    }
  }

  /**
   * Parses the text of a message.
   */
  public KQMLMessage(String raw) {
    super(null);
    int i = skipSpace(raw, 0);
    if (i < raw.length() && raw.charAt(i) == '(') i++;
    int j = endOfValue(raw, skipSpace(raw, i));
    performative = raw.substring(skipSpace(raw, i), j);
    i = skipSpace(raw, j);
    while (i < raw.length() && raw.charAt(i) == ':') {
      j = endOfValue(raw, i);
      String key = raw.substring(i + 1, j);
      i = skipSpace(raw, j);
      j = endOfValue(raw, i);
      String value = unquote(raw.substring(i, j));
      i = skipSpace(raw, j);
      if (key.equals("sender")) setSourceAddr(value);
      else if (key.equals("receiver")) setDestAddr(value);
      else if (key.equals("content")) content = value;
      else addField(key, value);
    }
  }

  public String getPerformative() { return performative; }
  public String getContent() { return content; }
  public void setContent(String c) { content = c; }

  public void addField(String key, String value) {
    if (!fields.containsKey(key)) keys.addElement(key);
    fields.put(key, value);
  }

  /** @return the field's value, or null */
  public String getField(String key) {
    if (key.equals("sender")) return getSourceAddr();
    if (key.equals("receiver")) return getDestAddr();
    if (key.equals("content")) return content;
    return (String) fields.get(key);
  }

  /** The first word of the content: "(map a b)" gives "map". */
  public String contentWord() {
    String s = inner();
    return s.substring(0, endOfValue(s, 0));
  }

  /** The content after its first word, without the outer parentheses: "(map a b)" gives "a b". */
  public String contentData() {
    String s = inner();
    return s.substring(endOfValue(s, 0)).trim();
  }

  private String inner() {
    String s = content == null ? "" : content.trim();
    if (s.startsWith("(") && s.endsWith(")")) s = s.substring(1, s.length() - 1);
    return s.trim();
  }

  public String getData() {
    StringBuffer b = new StringBuffer("(").append(performative);
    if (getSourceAddr() != null && getSourceAddr().length() > 0) b.append(" :sender ").append(quote(getSourceAddr()));
    if (getDestAddr() != null && getDestAddr().length() > 0) b.append(" :receiver ").append(quote(getDestAddr()));
    Enumeration e = keys.elements();
    while (e.hasMoreElements()) {
      String k = (String) e.nextElement();
      if (fields.get(k) != null) b.append(" :").append(k).append(' ').append(quote((String) fields.get(k)));
    }
    if (content != null) b.append(" :content ").append(quote(content));
    return b.append(')').toString();
  }

  /**
   * Reads one whole message: from its opening parenthesis to the one that
   * balances it.  What lies between messages (delimiters, blanks) is skipped.
   * @exception IOException if the connection ends first
   */
  public static String receive(BufferedReader in, char delim) throws IOException {
    int c;
    while ((c = in.read()) != -1 && c != '(') ;
    StringBuffer b = new StringBuffer();
    int depth = 0;
    boolean string = false, escape = false;
    while (c != -1) {
      b.append((char) c);
      if (escape) escape = false;
      else if (string) {
        if (c == '\\') escape = true;
        else if (c == '"') string = false;
      }
      else if (c == '"') string = true;
      else if (c == '(') depth++;
      else if (c == ')' && --depth == 0) {
        // the delimiter that follows a message goes with it, so no lone byte is left to wait on
        in.mark(1);
        if (!in.ready() || in.read() != delim) in.reset();
        return b.toString();
      }
      c = in.read();
    }
    throw new IOException("Connection closed");
  }

  private static int skipSpace(String s, int i) {
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    return i;
  }

  /** The end of the word, expression or string that starts at i (the text's end if it is cut short). */
  private static int endOfValue(String s, int i) {
    int end = endOrNone(s, i);
    return end < 0 ? s.length() : end;
  }

  /** As endOfValue, but -1 if an expression or string is not closed. */
  private static int endOrNone(String s, int i) {
    int depth = 0;
    boolean string = false, escape = false;
    for (; i < s.length(); i++) {
      char c = s.charAt(i);
      if (escape) escape = false;
      else if (string) {
        if (c == '\\') escape = true;
        else if (c == '"') {
          string = false;
          if (depth == 0) return i + 1;
        }
      }
      else if (c == '"') string = true;
      else if (c == '(') depth++;
      else if (c == ')') {
        if (depth == 0) return i;
        if (--depth == 0) return i + 1;
      }
      else if (depth == 0 && Character.isWhitespace(c)) return i;
    }
    return depth > 0 || string ? -1 : i;
  }

  /** Values that are not a word or one balanced expression travel as strings. */
  private static String quote(String v) {
    if (v.length() > 0 && endOrNone(v, 0) == v.length() && v.charAt(0) != '"') return v;
    StringBuffer b = new StringBuffer("\"");
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      if (c == '"' || c == '\\') b.append('\\');
      b.append(c);
    }
    return b.append('"').toString();
  }

  private static String unquote(String v) {
    if (!v.startsWith("\"")) return v;
    StringBuffer b = new StringBuffer();
    for (int i = 1; i < v.length() - 1; i++) {
      char c = v.charAt(i);
      if (c == '\\') c = v.charAt(++i);
      b.append(c);
    }
    return b.toString();
  }
}
