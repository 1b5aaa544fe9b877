/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: a placeholder naming a task by label
 * and agent where the task itself is not at hand.
 */
package taems;

public class VirtualTaskBase extends TaskBase {

  public VirtualTaskBase() {
  }

  public VirtualTaskBase(String label, Agent agent) {
    this.label = label;
    this.agent = agent;
  }
}
