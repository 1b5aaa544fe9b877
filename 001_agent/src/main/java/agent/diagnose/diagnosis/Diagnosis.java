package agent.diagnose.diagnosis;

import agent.diagnose.BoardObject;

/** A diagnosis on the DiagnosticsBoard; a reply to a diagnosis query carries it serialized. */
public class Diagnosis extends BoardObject {

  /**
   * The creation time is taken from the agent's State Time when this is built.
   */
  public Diagnosis(String name, String description, Object source) {
    super(name, description, source);
  }
}
