/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: a node of a task structure (task, method,
 * resource or interrelationship) with a label, an owning agent, typed
 * attributes and the interrelationships from and to it.  toString gives
 * the node's text (see taems.parser.ReadTTaems).
 */
package taems;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Node implements Cloneable, Serializable {

  protected String label;
  protected Agent agent;
  protected Hashtable attributes = new Hashtable();
  /** The interrelationships from and to this node. */
  protected Vector irs = new Vector();

  public Node() {
  }

  public Node(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public Agent getAgent() {
    return agent;
  }

  public void setAgent(Agent agent) {
    this.agent = agent;
  }

  public Object getAttribute(Object key) {
    return attributes.get(key);
  }

  public void setAttribute(String key, Object value) {
    attributes.put(key, value);
  }

  public boolean hasAttribute(String key) {
    return attributes.containsKey(key);
  }

  /** @return the attribute keys */
  public Enumeration getAttributes() {
    return attributes.keys();
  }

  /**
   * Links an interrelationship from this node to another.
   */
  public void addInterrelationship(Interrelationship ir, Node to) {
    ir.from = this;
    ir.to = to;
    irs.addElement(ir);
    to.irs.addElement(ir);
  }

  /** Takes the interrelationship off this node's list only (its other node keeps it). */
  public void removeInterrelationship(Interrelationship ir) {
    irs.removeElement(ir);
  }

  /** The same; the middle argument (null in every caller) is not used. */
  public void addInterrelationship(Interrelationship ir, Object unused, Node to) {
    addInterrelationship(ir, to);
  }

  /** @return the interrelationships from this node (a snapshot) */
  public Enumeration getAffectedInterrelationships() {
    return interrelationships(true);
  }

  /** @return the interrelationships to this node (a snapshot) */
  public Enumeration getAffectingInterrelationships() {
    return interrelationships(false);
  }

  private Enumeration interrelationships(boolean from) {
    Vector v = new Vector();
    for (int i = 0; i < irs.size(); i++) {
      Interrelationship ir = (Interrelationship) irs.elementAt(i);
      if ((from ? ir.from : ir.to) == this) v.addElement(ir);
    }
    return v.elements();
  }

  /**
   * A copy with its own attribute table and interrelationship list (the
   * interrelationships themselves are shared).
   */
  public Object clone() {
    try {
      Node n = (Node) super.clone();
      n.attributes = (Hashtable) attributes.clone();
      n.irs = (Vector) irs.clone();
      return n;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  /** The fields of the node's text after its label. */
  protected String fields() {
    return (agent == null ? "" : " (agent " + Taems.word(agent.getLabel()) + ")") + Taems.attributes(attributes);
  }

  public String toString() {
    return "(" + getClass().getSimpleName() + " " + Taems.word(label) + fields() + ")";
  }
}
