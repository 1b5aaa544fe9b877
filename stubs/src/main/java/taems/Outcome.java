/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: one possible outcome of a method: its
 * probability and its quality, duration and cost distributions.
 */
package taems;

import java.io.Serializable;

import utilities.Distribution;

public class Outcome implements Cloneable, Serializable {

  protected String label;
  protected float probability;
  protected Distribution quality, duration, cost;

  /** Note the order: quality, duration, cost. */
  public Outcome(String label, Distribution quality, Distribution duration, Distribution cost, float probability) {
    this.label = label;
    this.quality = quality;
    this.duration = duration;
    this.cost = cost;
    this.probability = probability;
  }

  /** The distributions themselves, not copies. */
  public Distribution getQuality() { return quality; }
  public Distribution getDuration() { return duration; }
  public Distribution getCost() { return cost; }
  public float getProbability() { return probability; }
  public void setQuality(Distribution d) { quality = d; }
  public void setDuration(Distribution d) { duration = d; }
  public void setCost(Distribution d) { cost = d; }

  /** A copy with copies of the distributions. */
  public Object clone() {
    return new Outcome(label, copy(quality), copy(duration), copy(cost), probability);
  }

  private static Distribution copy(Distribution d) {
    return d == null ? null : (Distribution) d.clone();
  }

  public String toString() {
    return "(outcome " + Taems.word(label) + " " + probability + Taems.dist("quality", quality)
      + Taems.dist("duration", duration) + Taems.dist("cost", cost) + ")";
  }
}
