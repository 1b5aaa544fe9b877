package agent.coordinate;

import agent.base.AgentListener;

/**
 * Takes the FSMEvents a state machine fires (FSM.startFireEvent); a state machine itself takes
 * the events offered to it here.
 */
public interface FSMEventListener extends AgentListener {

  /**
   * A machine takes only the events offered to it that concern it; FSMCoordination sends or passes
   * on what machines fire.
   */
  void fsmEventReceived(FSMEvent e);
}
