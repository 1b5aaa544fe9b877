/*
 * Wraps one Symptom in an AgentEvent whose id says what happened to it.
 */
package agent.diagnose.symptom;

import agent.base.AgentEvent;

/** A symptom added (0), removed (1) or changed (2). */
public class SymptomEvent extends AgentEvent {

  private Symptom symptom;

  public SymptomEvent(Object source, Symptom symptom, int id) {
    super(source, id);
    this.symptom = symptom;
  }

  public Symptom getSymptom() {
    return symptom;
  }

  /**
   * Only ids 0 to 2 index the word array; any other id throws.
   */
  public String toString() {
    return "Symptom " + new String[] {"added", "removed", "changed"}[getID()] + ": " + symptom;
  }
}
