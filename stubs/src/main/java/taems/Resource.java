/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: a resource: its current level and the
 * levels below which it is depleted and above which it is overloaded.
 */
package taems;

public class Resource extends Node {

  protected float state, depletedAt, overloadedAt;

  public Resource() {
  }

  public Resource(String label, Agent agent) {
    this.label = label;
    this.agent = agent;
  }

  public float getState() {
    return state;
  }

  public float getDepletedAt() {
    return depletedAt;
  }

  public float getOverloadedAt() {
    return overloadedAt;
  }

  public void setState(float state) {
    this.state = state;
  }

  public void setDepletedAt(float depletedAt) {
    this.depletedAt = depletedAt;
  }

  public void setOverloadedAt(float overloadedAt) {
    this.overloadedAt = overloadedAt;
  }

  protected String fields() {
    return super.fields() + " (state " + state + ") (depleted " + depletedAt + ") (overloaded " + overloadedAt + ")";
  }
}
