/*
 * Replacement for the outside task-structure library's reader (package
 * taems.parser), written from its callers.
 *
 * The text format (written by Taems.toString and toTTaems, and by
 * Commitment.toString):
 *
 * A text is a sequence of items.  An item is a list "(head ...)" of words,
 * quoted strings ("..." with \" and \\ escapes; a label with blanks,
 * parentheses, quotes or ';' is written quoted) and lists.  ';' starts a
 * comment to the end of the line.  Numbers are Java's (-1, 2.5, 1.0E-4,
 * NaN, Infinity).  Parentheses balance, so a text travels inside KQML
 * content, e.g. (AddTaems (Taems ...)).
 *
 * (Taems label item...)   a structure.  Its items may also stand alone:
 *                         a text of only commitments is a structure too.
 *   (agent A)             the primary agent
 *   (Criteria qT cT dT gQ gC gD)  schedule criteria: the quality, cost and
 *                         duration thresholds, then their goodness weights
 *   (Kind label field...) a node; Kind is the name of a node class of
 *                         package taems (Task, Method, Resource,
 *                         VirtualTaskBase, EnablesInterrelationship, ...).
 *                         The fields, each where it fits:
 *     (agent A)  (attr key Type value)   Type: String Integer Long Float
 *                                        Double Boolean
 *     (nonlocal) (est n) (deadline n)    tasks and methods
 *     (qaf SumQAF|SeqSumQAF|SeqMinQAF|SeqMaxQAF) (subtasks label...)  tasks
 *     (outcome label probability (quality D) (duration D) (cost D))  methods
 *     (state x) (depleted x) (overloaded x)             resources
 *     (from label) (to label) (cost D) (delay D) (duration D)
 *                                        interrelationships
 *     D is a distribution: "value probability value probability ...".
 *   (Commitment label (id n) (type t) (from A) (to B) (resource r)
 *      (importance n) (minquality x) (est n) (deadline n) (timesatisfied n)
 *      (quantity x) (quality D) (time D) (tasks node...) (attr ...)...)
 *                         the tasks are node items; one that the structure
 *                         holds (same kind, label and agent) is that node.
 *   anything else         kept as it is and written back.
 * In subtasks, from and to a label names a task, method or resource of the
 * text (the first of that label; labels of interrelationships may repeat),
 * before or after; a label the text does not hold stands for a
 * VirtualTaskBase.  The root is the first task that is nobody's subtask.
 * Subtasks and outcomes keep their order.  Fields left out are 0 or unset.
 */
package taems.parser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import taems.Agent;
import taems.Commitment;
import taems.Criteria;
import taems.Interrelationship;
import taems.Method;
import taems.Node;
import taems.Outcome;
import taems.QAF;
import taems.Resource;
import taems.Task;
import taems.TaskBase;
import taems.Taems;
import taems.VirtualTaskBase;

import utilities.Converter;
import utilities.Distribution;
import utilities.Log;

public class ReadTTaems {

  private Log log;

  public ReadTTaems(Log log) {
    this.log = log;
  }

  /** @return the structure the file holds, or null (logged) if it cannot be read */
  public Taems readTTaems(String file) {
    try (Reader in = new FileReader(file)) {
      return readTTaems(in);
    } catch (IOException e) {
      log.log("Error: cannot read " + file + ": " + e, 0);
      return null;
    }
  }

  /** @return the structure the text holds, or null (logged) if it cannot be read */
  public Taems readTTaems(Reader in) {
    try {
      StringBuffer b = new StringBuffer();
      char[] buf = new char[4096];
      for (int n; (n = in.read(buf)) > 0; ) b.append(buf, 0, n);
      String s = b.toString();
      int[] p = { 0 };
      Taems t = new Taems();
      Vector items = new Vector();
      while (skip(s, p) < s.length()) {
        Vector v = (Vector) parse(s, p);
        if (!"Taems".equals(v.elementAt(0))) items.addElement(v);
        else for (int i = 1; i < v.size(); i++) {
          if (v.elementAt(i) instanceof String) t.setLabel((String) v.elementAt(i));
          else items.addElement(v.elementAt(i));
        }
      }
      Hashtable labels = new Hashtable();
      Vector built = new Vector();
      for (int i = 0; i < items.size(); i++) {
        Vector item = (Vector) items.elementAt(i);
        Object head = item.elementAt(0);
        Node n = null;
        if ("agent".equals(head)) t.setAgent(new Agent(word(item, 1)));
        else if ("Criteria".equals(head)) {
          float[] c = new float[6];
          for (int j = 0; j < 6; j++) c[j] = Float.parseFloat(word(item, j + 1));
          t.setScheduleCriteria(new Criteria(c[0], c[1], c[2], c[3], c[4], c[5]));
        }
        else if (!"Commitment".equals(head) && (n = node(item)) == null) t.addSection(item);
        if (n == null) continue;
        built.addElement(item);
        built.addElement(n);
        if (n instanceof Interrelationship) continue;
        t.addNode(n);
        if (!labels.containsKey(n.getLabel())) labels.put(n.getLabel(), n);
      }
      for (int i = 0; i < built.size(); i += 2) link((Node) built.elementAt(i + 1), (Vector) built.elementAt(i), labels);
      for (int i = 0; i < items.size(); i++) {
        Vector item = (Vector) items.elementAt(i);
        if ("Commitment".equals(item.elementAt(0))) t.addCommitment(commitment(item, t, labels));
      }
      return t;
    } catch (Exception e) {
      log.log("Error: cannot read the task structure: " + e, 0);
      return null;
    }
  }

  /** Skips blanks and comments. @return the position reached */
  private static int skip(String s, int[] p) {
    while (p[0] < s.length() && (Character.isWhitespace(s.charAt(p[0])) || s.charAt(p[0]) == ';')) {
      if (s.charAt(p[0]) == ';') while (p[0] < s.length() && s.charAt(p[0]) != '\n') p[0]++;
      else p[0]++;
    }
    return p[0];
  }

  /** @return the word (a String) or list (a Vector of them) at the position */
  private static Object parse(String s, int[] p) {
    char c = s.charAt(skip(s, p));
    if (c == '(') {
      Vector v = new Vector();
      for (p[0]++; s.charAt(skip(s, p)) != ')'; ) v.addElement(parse(s, p));
      p[0]++;
      return v;
    }
    StringBuffer b = new StringBuffer();
    if (c == '"') {
      for (p[0]++; (c = s.charAt(p[0]++)) != '"'; ) b.append(c == '\\' ? s.charAt(p[0]++) : c);
      return b.toString();
    }
    for (; p[0] < s.length() && "()\";".indexOf(c = s.charAt(p[0])) < 0 && !Character.isWhitespace(c); p[0]++) b.append(c);
    if (b.length() == 0) throw new IllegalArgumentException("unexpected " + c + " at " + p[0]);
    return b.toString();
  }

  /** @return the node an item describes (without its links), or null if it is not a node */
  private Node node(Vector item) throws Exception {
    Class k;
    try {
      k = Class.forName("taems." + item.elementAt(0));
    } catch (ClassNotFoundException e) {
      return null;
    }
    if (!Node.class.isAssignableFrom(k)) return null;
    Node n = (Node) k.newInstance();
    n.setLabel(word(item, 1));
    for (int i = 2; i < item.size(); i++) {
      Vector f = (Vector) item.elementAt(i);
      String key = word(f, 0);
      if (key.equals("agent")) n.setAgent(new Agent(word(f, 1)));
      else if (key.equals("attr")) n.setAttribute(word(f, 1), attribute(f));
      else if (key.equals("nonlocal")) ((TaskBase) n).setNonLocal(true);
      else if (key.equals("est")) ((TaskBase) n).setEarliestStartTime(Integer.parseInt(word(f, 1)));
      else if (key.equals("deadline")) ((TaskBase) n).setDeadline(Integer.parseInt(word(f, 1)));
      else if (key.equals("qaf")) ((Task) n).setQAF((QAF) Class.forName("taems." + word(f, 1)).asSubclass(QAF.class).newInstance());
      else if (key.equals("outcome")) ((Method) n).addOutcome(new Outcome(word(f, 1), distribution(field(f, "quality")),
        distribution(field(f, "duration")), distribution(field(f, "cost")), Float.parseFloat(word(f, 2))));
      else if (key.equals("state")) ((Resource) n).setState(Float.parseFloat(word(f, 1)));
      else if (key.equals("depleted")) ((Resource) n).setDepletedAt(Float.parseFloat(word(f, 1)));
      else if (key.equals("overloaded")) ((Resource) n).setOverloadedAt(Float.parseFloat(word(f, 1)));
      else if (key.equals("cost")) ((Interrelationship) n).setCost(distribution(f));
      else if (key.equals("delay")) ((Interrelationship) n).setDelay(distribution(f));
      else if (key.equals("duration")) ((Interrelationship) n).setDuration(distribution(f));
      else if (!key.equals("subtasks") && !key.equals("from") && !key.equals("to")) log.log("Warning: unknown field " + f + " of " + n.getLabel(), 1);
    }
    return n;
  }

  /** Links a node to the nodes its item names: subtasks, or from and to. */
  private static void link(Node n, Vector item, Hashtable labels) {
    Vector s = field(item, "subtasks");
    for (int i = 1; s != null && i < s.size(); i++) ((Task) n).addSubtask((TaskBase) named(word(s, i), labels));
    if (field(item, "from") != null) named(word(field(item, "from"), 1), labels)
      .addInterrelationship((Interrelationship) n, named(word(field(item, "to"), 1), labels));
  }

  private static Node named(String label, Hashtable labels) {
    if (!labels.containsKey(label)) labels.put(label, new VirtualTaskBase(label, null));
    return (Node) labels.get(label);
  }

  private Commitment commitment(Vector item, Taems t, Hashtable labels) throws Exception {
    Vector tasks = new Vector(), f = field(item, "tasks");
    for (int i = 1; f != null && i < f.size(); i++) {
      Node n = node((Vector) f.elementAt(i)), m = t.findNode(n);
      if (m == null) link(m = n, (Vector) f.elementAt(i), labels);
      tasks.addElement(m);
    }
    Commitment c = new Commitment(word(item, 1), value(item, "type"), agent(item, "from"), agent(item, "to"), tasks,
      integer(item, "importance"), number(item, "minquality"), integer(item, "est"), integer(item, "deadline"),
      integer(item, "timesatisfied"));
    if (value(item, "id") != null) c.setID(Long.parseLong(value(item, "id")));
    c.setQuantity(number(item, "quantity"));
    c.setResource(value(item, "resource"));
    if (field(item, "quality") != null) c.setQualityDistribution(distribution(field(item, "quality")));
    if (field(item, "time") != null) c.setTimeDistribution(distribution(field(item, "time")));
    for (int i = 2; i < item.size(); i++) {
      f = (Vector) item.elementAt(i);
      if ("attr".equals(f.elementAt(0))) c.setAttribute(word(f, 1), attribute(f));
    }
    return c;
  }

  /* Reading helpers. */

  private static String word(Vector v, int i) {
    return (String) v.elementAt(i);
  }

  /** @return the first field (key ...) of an item, or null */
  private static Vector field(Vector item, String key) {
    for (int i = 1; i < item.size(); i++) {
      Object f = item.elementAt(i);
      if (f instanceof Vector && key.equals(((Vector) f).elementAt(0))) return (Vector) f;
    }
    return null;
  }

  /** @return the value of the field (key value), or null */
  private static String value(Vector item, String key) {
    Vector f = field(item, key);
    return f == null ? null : word(f, 1);
  }

  private static float number(Vector item, String key) {
    String v = value(item, key);
    return v == null ? 0 : Float.parseFloat(v);
  }

  private static int integer(Vector item, String key) {
    String v = value(item, key);
    return v == null ? 0 : Integer.parseInt(v);
  }

  private static Agent agent(Vector item, String key) {
    String v = value(item, key);
    return v == null ? null : new Agent(v);
  }

  /** (attr key Type value) */
  private static Object attribute(Vector f) {
    return Converter.reTypeProperty(word(f, 3), word(f, 2));
  }

  /** (key value probability ...) */
  private static Distribution distribution(Vector f) {
    if (f == null) return null;
    Distribution d = new Distribution();
    for (int i = 1; i + 1 < f.size(); i += 2) d.appendTerm(Float.parseFloat(word(f, i)), Float.parseFloat(word(f, i + 1)));
    return d;
  }
}
