/*
 * Wraps one Diagnosis in an AgentEvent whose id says what happened to it.
 */
package agent.diagnose.diagnosis;

import agent.base.AgentEvent;

/** A diagnosis added (0), removed (1) or changed (2). */
public class DiagnosisEvent extends AgentEvent {

  private Diagnosis diagnosis;

  public DiagnosisEvent(Object source, Diagnosis diagnosis, int id) {
    super(source, id);
    this.diagnosis = diagnosis;
  }

  public Diagnosis getDiagnosis() {
    return diagnosis;
  }

  /**
   * Only ids 0 to 2 index the word array; any other id throws.
   */
  public String toString() {
    return "Diagnosis " + new String[] {"added", "removed", "changed"}[getID()] + ": " + diagnosis;
  }
}
