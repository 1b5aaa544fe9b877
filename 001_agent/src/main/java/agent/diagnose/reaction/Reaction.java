package agent.diagnose.reaction;

import agent.diagnose.BoardObject;

/** A reaction on the DiagnosticsBoard. */
public class Reaction extends BoardObject {

  /**
   * The creation time is taken from the agent's State Time when this is built.
   */
  public Reaction(String name, String description, Object source) {
    super(name, description, source);
  }
}
