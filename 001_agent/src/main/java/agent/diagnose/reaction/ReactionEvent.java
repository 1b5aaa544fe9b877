/*
 * Wraps one Reaction in an AgentEvent whose id says what happened to it.
 */
package agent.diagnose.reaction;

import agent.base.AgentEvent;

/** A reaction added (0), removed (1) or changed (2). */
public class ReactionEvent extends AgentEvent {

  private Reaction reaction;

  public ReactionEvent(Object source, Reaction reaction, int id) {
    super(source, id);
    this.reaction = reaction;
  }

  public Reaction getReaction() {
    return reaction;
  }

  /**
   * Only ids 0 to 2 index the word array; any other id throws.
   */
  public String toString() {
    return "Reaction " + new String[] {"added", "removed", "changed"}[getID()] + ": " + reaction;
  }
}
