package agent.diagnose.reaction;

import agent.base.AgentListener;

/** Each method matches one ReactionEvent id. */
public interface ReactionEventListener extends AgentListener {
  /**
   * One method per event, chosen by the event's id: 0, 1 or 2.
   */
  public void reactionAdded(ReactionEvent e);
  public void reactionRemoved(ReactionEvent e);
  public void reactionChanged(ReactionEvent e);
}
