/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: a directed relation from one node to
 * another (possibly another agent's), kept in both nodes' lists; the kind
 * is the subclass.
 */
package taems;

import utilities.Distribution;

public class Interrelationship extends Node {

  protected Node from, to;
  protected Distribution cost, delay, duration;

  public Node getFrom() {
    return from;
  }

  public Node getTo() {
    return to;
  }

  /** @return the cost distribution, or null */
  public Distribution getCost() {
    return cost;
  }

  public void setCost(Distribution d) {
    cost = d;
  }

  public void setDelay(Distribution d) {
    delay = d;
  }

  public void setDuration(Distribution d) {
    duration = d;
  }

  /**
   * Unlinks this interrelationship from both its nodes.
   */
  public void excise() {
    if (from != null) from.irs.removeElement(this);
    if (to != null) to.irs.removeElement(this);
  }

  protected String fields() {
    return super.fields() + (from == null ? "" : " (from " + Taems.word(from.getLabel()) + ")")
      + (to == null ? "" : " (to " + Taems.word(to.getLabel()) + ")")
      + Taems.dist("cost", cost) + Taems.dist("delay", delay) + Taems.dist("duration", duration);
  }
}
