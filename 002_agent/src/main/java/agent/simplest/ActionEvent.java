/*
 * Wraps one Action with an id of STARTED, COMPLETED or ABORTED, passed with the source to the
 * superclass; toString names the event by that id.
 */
package agent.simplest;

import agent.base.AgentEvent;

/**
 * An action started (0), completed (1) or aborted (2).
 */
public class ActionEvent extends AgentEvent {
  public static final int STARTED = 0;
  public static final int COMPLETED = 1;
  public static final int ABORTED = 2;

  private Action action;

  public ActionEvent(Object source, Action a, int id) {
    super(source, id);
    action = a;
  }

  public Action getAction() { return action; }

  public String toString() {
    // Any id other than STARTED or COMPLETED prints as "Abort", not only ABORTED.
    String kind = getID() == STARTED ? "Start" : getID() == COMPLETED ? "Complete" : "Abort";
    return "Action " + kind + ": " + action;
  }
}
