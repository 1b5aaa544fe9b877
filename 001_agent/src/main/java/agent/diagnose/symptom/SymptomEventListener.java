package agent.diagnose.symptom;

import agent.base.AgentListener;

/** Each method matches one SymptomEvent id. */
public interface SymptomEventListener extends AgentListener {
  /**
   * One method per event, chosen by the event's id: 0, 1 or 2.
   */
  public void symptomAdded(SymptomEvent e);
  public void symptomRemoved(SymptomEvent e);
  public void symptomChanged(SymptomEvent e);
}
