/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: the source uses up the target resource by
 * the cost.
 */
package taems;

import utilities.Distribution;

public class ConsumesInterrelationship extends Interrelationship {

  public ConsumesInterrelationship() {
  }

  /** @param model how the amount depends on the duration ("duration_independent": not at all); not kept */
  public ConsumesInterrelationship(String label, Agent agent, Distribution amount, String model) {
    this.label = label;
    this.agent = agent;
    cost = amount;
  }
}
