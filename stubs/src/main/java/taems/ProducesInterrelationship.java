/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: the source adds the cost to the target
 * resource.
 */
package taems;

import utilities.Distribution;

public class ProducesInterrelationship extends Interrelationship {

  public ProducesInterrelationship() {
  }

  /** @param model how the amount depends on the duration ("duration_independent": not at all); not kept */
  public ProducesInterrelationship(String label, Agent agent, Distribution amount, String model) {
    this.label = label;
    this.agent = agent;
    cost = amount;
  }
}
