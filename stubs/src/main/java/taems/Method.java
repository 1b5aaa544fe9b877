/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: a method, a task an agent executes,
 * with its ordered outcomes.
 */
package taems;

import java.util.Enumeration;
import java.util.Vector;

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

  public Enumeration getOutcomes() {
    return outcomes.elements();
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
