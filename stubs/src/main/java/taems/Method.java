/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: a method, a task an agent executes,
 * with its ordered outcomes.
 */
package taems;

import java.util.Vector;

public class Method extends TaskBase {

  protected Vector outcomes = new Vector();

  public void addOutcome(Outcome o) {
    outcomes.addElement(o);
  }

  public void removeAllOutcomes() {
    outcomes.removeAllElements();
  }

  /** @return the expected quality: over the outcomes, probability times the quality's expected value */
  public float getCurrentQuality() {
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
