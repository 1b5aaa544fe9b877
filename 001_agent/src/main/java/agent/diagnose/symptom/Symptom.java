package agent.diagnose.symptom;

import agent.diagnose.BoardObject;

/** A symptom on the DiagnosticsBoard. */
public class Symptom extends BoardObject {

  /**
   * The creation time is taken from the agent's State Time when this is built.
   */
  public Symptom(String name, String description, Object source) {
    super(name, description, source);
  }
}
