/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: a method, a task an agent executes,
 * with its ordered outcomes.
 */
package taems;

import java.util.Enumeration;
import java.util.Vector;

import utilities.Distribution;

public class Method extends TaskBase {

  protected Vector outcomes = new Vector();
  /** The quality reached when it was executed, or null while it has not been. */
  protected Float quality;

  public Method() {
  }

  public Method(String label, Agent agent) {
    this.label = label;
    this.agent = agent;
  }

  public void addOutcome(Outcome o) {
    outcomes.addElement(o);
  }

  public void removeAllOutcomes() {
    outcomes.removeAllElements();
  }

  /** @return the outcomes in their order (a snapshot) */
  public Enumeration getOutcomes() {
    return new Vector(outcomes).elements();
  }

  /** @return the outcome of the highest probability (the first of equals), or null if none */
  public Outcome getMostLikelyOutcome() {
    Outcome best = null;
    for (int i = 0; i < outcomes.size(); i++) {
      Outcome o = (Outcome) outcomes.elementAt(i);
      if (best == null || o.probability > best.probability) best = o;
    }
    return best;
  }

  /** The quality reached when executed: it takes over from the expected one. */
  public void setCurrentQuality(float q) {
    quality = new Float(q);
  }

  /**
   * @return the quality reached when executed, else the expected quality: over the outcomes,
   *   probability times the quality's expected value
   */
  public float getCurrentQuality() {
    if (quality != null) return quality.floatValue();
    float q = 0;
    for (int i = 0; i < outcomes.size(); i++) {
      Outcome o = (Outcome) outcomes.elementAt(i);
      if (o.quality != null) q += o.probability * o.quality.calculateAvg();
    }
    return q;
  }

  /** @return the expected duration */
  public float getCurrentDuration() {
    return expected(false);
  }

  /** @return over the outcomes, probability times the expected value of the duration, or of the cost */
  float expected(boolean cost) {
    float v = 0;
    for (int i = 0; i < outcomes.size(); i++) {
      Outcome o = (Outcome) outcomes.elementAt(i);
      Distribution d = cost ? o.cost : o.duration;
      if (d != null) v += o.probability * d.calculateAvg();
    }
    return v;
  }

  /** A copy with copies of the outcomes. */
  public Object clone() {
    Method m = (Method) super.clone();
    m.outcomes = new Vector();
    for (int i = 0; i < outcomes.size(); i++) m.addOutcome((Outcome) ((Outcome) outcomes.elementAt(i)).clone());
    return m;
  }

  protected String fields() {
    StringBuffer b = new StringBuffer(super.fields());
    for (int i = 0; i < outcomes.size(); i++) b.append(" ").append(outcomes.elementAt(i));
    return b.toString();
  }
}
