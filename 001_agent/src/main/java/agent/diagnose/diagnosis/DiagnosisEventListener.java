package agent.diagnose.diagnosis;

import agent.base.AgentListener;

/** Each method matches one DiagnosisEvent id. */
public interface DiagnosisEventListener extends AgentListener {
  /**
   * Diagnostics calls this for id 0, diagnosisRemoved for 1 and diagnosisChanged for any other.
   */
  public void diagnosisAdded(DiagnosisEvent e);
  public void diagnosisRemoved(DiagnosisEvent e);
  public void diagnosisChanged(DiagnosisEvent e);
}
