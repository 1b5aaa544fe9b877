/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: a task structure.  It holds nodes (the tasks,
 * methods and resources added to it and all that their subtasks and
 * interrelationships reach), commitments, schedule criteria, the schedules
 * made for it and sections of its text that it does not know.  It is an AWT component that draws
 * itself as an indented tree.  toString gives its text (see
 * taems.parser.ReadTTaems).
 */
package taems;

import java.awt.Component;
import java.awt.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import utilities.Distribution;

public class Taems extends Component implements Cloneable {

  private String label;
  private Agent agent;
  private Vector nodes = new Vector();
  private Vector commitments = new Vector();
  private Vector sections = new Vector();
  private Criteria criteria;
  private Vector schedules;

  public Taems() {
  }

  public Taems(String label, Agent agent) {
    this.label = label;
    this.agent = agent;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /** @return the primary agent, or null */
  public Agent getAgent() {
    return agent;
  }

  public void setAgent(Agent agent) {
    this.agent = agent;
  }

  public void setScheduleCriteria(Criteria c) {
    criteria = c;
  }

  /** @return the criteria, or null */
  public Criteria getScheduleCriteria() {
    return criteria;
  }

  /** @param v the schedules (taems.Schedule) made for this structure, the best first */
  public void setScheduleVector(Vector v) {
    schedules = v;
  }

  /** @return the schedules, or null if none were set */
  public Vector getScheduleVector() {
    return schedules;
  }

  /** @return the schedules (none if none were set) */
  public Enumeration getSchedules() {
    return (schedules == null ? new Vector() : schedules).elements();
  }

  /** @return the first schedule, or null */
  public Schedule getFirstSchedule() {
    return schedules == null || schedules.isEmpty() ? null : (Schedule) schedules.firstElement();
  }

  public void addNode(Node n) {
    if (!nodes.contains(n)) nodes.addElement(n);
  }

  /** Takes the node out of the structure's list; it stays if a subtask or interrelationship still reaches it. */
  public void removeNode(Node n) {
    nodes.removeElement(n);
  }

  /** @return the nodes added and all that their subtasks and interrelationships reach, each once */
  public Enumeration getAllNodes() {
    Vector all = new Vector();
    for (int i = 0; i < nodes.size(); i++) collect((Node) nodes.elementAt(i), all);
    return all.elements();
  }

  private static void collect(Node n, Vector all) {
    if (n == null || all.contains(n)) return;
    all.addElement(n);
    if (n instanceof Task) for (int i = 0; i < ((Task) n).subtasks.size(); i++) collect((Node) ((Task) n).subtasks.elementAt(i), all);
    if (n instanceof Interrelationship) {
      collect(((Interrelationship) n).from, all);
      collect(((Interrelationship) n).to, all);
    }
    for (int i = 0; i < n.irs.size(); i++) collect((Node) n.irs.elementAt(i), all);
  }

  /**
   * @param template matches the nodes of its class (or a subclass) with its
   *   label and agent; a null label or agent matches any
   */
  public Enumeration findNodes(Node template) {
    Vector v = new Vector();
    for (Enumeration e = getAllNodes(); e.hasMoreElements(); ) {
      Node n = (Node) e.nextElement();
      if (template.getClass().isInstance(n) && (template.label == null || template.label.equals(n.label))
          && (template.agent == null || template.agent.matches(n.agent))) v.addElement(n);
    }
    return v.elements();
  }

  /** @return the first node findNodes gives, or null */
  public Node findNode(Node template) {
    Enumeration e = findNodes(template);
    return e.hasMoreElements() ? (Node) e.nextElement() : null;
  }

  /** @return the root: the first task added that is nobody's subtask */
  public Task getNode() {
    for (int i = 0; i < nodes.size(); i++) {
      Object n = nodes.elementAt(i);
      if (n instanceof Task && ((Task) n).supertasks.isEmpty()) return (Task) n;
    }
    return null;
  }

  public void addCommitment(Commitment c) {
    commitments.addElement(c);
  }

  /** @return the first commitment, or null */
  public Commitment getCommitment() {
    return commitments.isEmpty() ? null : (Commitment) commitments.firstElement();
  }

  /** @return the commitments (a snapshot) */
  public Enumeration getCommitments() {
    return new Vector(commitments).elements();
  }

  /** Keeps a section of the text that is not a known item, to write it back. */
  public void addSection(Object s) {
    sections.addElement(s);
  }

  /** @return the sections: each a Vector of words (Strings) and lists (Vectors) */
  public Enumeration getSections() {
    return sections.elements();
  }

  /**
   * Merges another structure into this one: its nodes that this one lacks
   * (the same class, label and agent; for interrelationships the same text)
   * join, linked to this one's nodes in place of their equals, and so do its
   * commitments that match none here.
   */
  public void importTaems(Taems t) {
    Hashtable same = new Hashtable();
    Vector fresh = new Vector();
    for (Enumeration e = t.getAllNodes(); e.hasMoreElements(); ) {
      Node n = (Node) e.nextElement(), m = null;
      for (Enumeration f = findNodes(n); f.hasMoreElements() && m == null; ) {
        m = (Node) f.nextElement();
        if (n instanceof Interrelationship && !m.toString().equals(n.toString())) m = null;
      }
      if (m != null) same.put(n, m);
      else fresh.addElement(n);
    }
    for (int i = 0; i < fresh.size(); i++) {
      Node n = (Node) fresh.elementAt(i);
      if (n instanceof TaskBase) relink(((TaskBase) n).supertasks, same, n, true);
      if (n instanceof Task) relink(((Task) n).subtasks, same, n, false);
      if (!(n instanceof Interrelationship)) addNode(n);
      else {
        Interrelationship r = (Interrelationship) n;
        if (same.containsKey(r.from)) (r.from = (Node) same.get(r.from)).irs.addElement(r);
        if (same.containsKey(r.to)) (r.to = (Node) same.get(r.to)).irs.addElement(r);
      }
    }
    for (Enumeration e = t.getCommitments(); e.hasMoreElements(); ) {
      Commitment c = (Commitment) e.nextElement();
      boolean found = false;
      for (int i = 0; i < commitments.size() && !found; i++) found = c.matches((Commitment) commitments.elementAt(i));
      if (!found) addCommitment(c);
    }
  }

  /** Points n's links (up: supertasks, else subtasks) at the nodes that stand for them here. */
  private static void relink(Vector v, Hashtable same, Node n, boolean up) {
    for (int i = 0; i < v.size(); i++) {
      Node m = (Node) same.get(v.elementAt(i));
      if (m == null) continue;
      v.setElementAt(m, i);
      (up ? ((Task) m).subtasks : ((TaskBase) m).supertasks).addElement(n);
    }
  }

  /** Nothing to retarget here. */
  public void retargetAttributes() {
  }

  /** A deep copy: nodes, outcomes, commitments, criteria and schedules (over the copy's methods). */
  public Object clone() {
    Taems t = new Taems();
    t.label = label;
    Object[] o = { agent, nodes, commitments, sections, criteria, schedules };
    try {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(b);
      out.writeObject(o);
      out.close();
      o = (Object[]) new ObjectInputStream(new ByteArrayInputStream(b.toByteArray())).readObject();
    } catch (Exception e) {
      throw new RuntimeException("Cannot copy task structure " + label + ": " + e);
    }
    t.agent = (Agent) o[0];
    t.nodes = (Vector) o[1];
    t.commitments = (Vector) o[2];
    t.sections = (Vector) o[3];
    t.criteria = (Criteria) o[4];
    t.schedules = (Vector) o[5];
    return t;
  }

  /** The structure's text: a header, then one item a line. */
  public String toString() {
    StringBuffer b = new StringBuffer("(Taems ").append(word(label));
    if (agent != null) b.append("\n (agent ").append(word(agent.getLabel())).append(")");
    if (criteria != null) b.append("\n ").append(criteria);
    Vector irs = new Vector();
    for (Enumeration e = getAllNodes(); e.hasMoreElements(); ) {
      Object n = e.nextElement();
      if (n instanceof Interrelationship) irs.addElement(n);
      else b.append("\n ").append(n);
    }
    for (int i = 0; i < irs.size(); i++) b.append("\n ").append(irs.elementAt(i));
    for (int i = 0; i < commitments.size(); i++) b.append("\n ").append(commitments.elementAt(i));
    for (int i = 0; i < sections.size(); i++) b.append("\n ").append(text(sections.elementAt(i)));
    return b.append(")").toString();
  }

  /** The same text as toString. */
  public String toTTaems(float version) {
    return toString();
  }

  /** Draws the task trees (each task with its current quality), then the other nodes and the commitments. */
  public void paint(Graphics g) {
    Vector lines = new Vector();
    lines.addElement("Taems " + label + (agent == null ? "" : " (agent " + agent + ")"));
    for (Enumeration e = getAllNodes(); e.hasMoreElements(); ) {
      Node n = (Node) e.nextElement();
      if (!(n instanceof TaskBase)) lines.addElement(n.toString());
      else if (((TaskBase) n).supertasks.isEmpty()) tree((TaskBase) n, "", lines);
    }
    for (int i = 0; i < commitments.size(); i++) lines.addElement(commitments.elementAt(i).toString());
    int h = g.getFontMetrics().getHeight();
    for (int i = 0; i < lines.size(); i++) g.drawString((String) lines.elementAt(i), 5, h * (i + 1));
  }

  private static void tree(TaskBase t, String indent, Vector lines) {
    QAF q = t instanceof Task ? ((Task) t).qaf : null;
    lines.addElement(indent + t.getClass().getSimpleName() + " " + t.label + (t.agent == null ? "" : " (agent " + t.agent + ")")
      + (q == null ? "" : " " + q.getClass().getSimpleName()) + "  quality " + t.getCurrentQuality());
    indent += "      ";
    if (t instanceof Method) for (int i = 0; i < ((Method) t).outcomes.size(); i++) lines.addElement(indent + ((Method) t).outcomes.elementAt(i));
    if (t instanceof Task) for (int i = 0; i < ((Task) t).subtasks.size(); i++) tree((TaskBase) ((Task) t).subtasks.elementAt(i), indent, lines);
  }

  /* Writing helpers for the model classes' texts. */

  /** A label as a word, quoted if it is empty or holds blanks, parentheses, quotes or ';'. */
  static String word(String s) {
    if (s != null && s.length() > 0 && !s.matches("(?s).*[\\s()\";].*")) return s;
    return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
  }

  /** " (key value prob ...)", or "" for no distribution. */
  static String dist(String key, Distribution d) {
    return d == null ? "" : " (" + key + (d.isEmpty() ? "" : " " + d) + ")";
  }

  private static final String TYPES = " String Integer Long Float Double Boolean ";

  /** " (attr key Type value)" for each attribute of a type the text carries, by key. */
  static String attributes(Hashtable h) {
    StringBuffer b = new StringBuffer();
    for (Iterator i = new TreeSet(h.keySet()).iterator(); i.hasNext(); ) {
      Object k = i.next(), v = h.get(k);
      String type = v.getClass().getSimpleName();
      if (v.getClass().getName().equals("java.lang." + type) && TYPES.indexOf(" " + type + " ") >= 0)
        b.append(" (attr ").append(word(k.toString())).append(" ").append(type).append(" ").append(word(v.toString())).append(")");
    }
    return b.toString();
  }

  /** A parsed section back as text: words and lists of them. */
  private static String text(Object o) {
    if (!(o instanceof Vector)) return word((String) o);
    StringBuffer b = new StringBuffer("(");
    for (int i = 0; i < ((Vector) o).size(); i++) b.append(i > 0 ? " " : "").append(text(((Vector) o).elementAt(i)));
    return b.append(")").toString();
  }
}
