/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: the criteria a schedule is judged by:
 * thresholds for quality, cost and duration and the weight of each.
 */
package taems;

import java.io.Serializable;

public class Criteria implements Serializable {

  /** Quality, cost and duration thresholds, then quality, cost and duration goodness. */
  protected float[] values;

  public Criteria(float qualityThreshold, float costThreshold, float durationThreshold,
                  float goodnessQuality, float goodnessCost, float goodnessDuration) {
    values = new float[] { qualityThreshold, costThreshold, durationThreshold, goodnessQuality, goodnessCost, goodnessDuration };
  }

  public Float getQualityThreshold() { return new Float(values[0]); }
  public Float getCostThreshold() { return new Float(values[1]); }
  public Float getDurationThreshold() { return new Float(values[2]); }
  public Float getGoodnessQuality() { return new Float(values[3]); }
  public Float getGoodnessCost() { return new Float(values[4]); }
  public Float getGoodnessDuration() { return new Float(values[5]); }

  public String toString() {
    StringBuffer b = new StringBuffer("(Criteria");
    for (int i = 0; i < values.length; i++) b.append(" ").append(values[i]);
    return b.append(")").toString();
  }
}
