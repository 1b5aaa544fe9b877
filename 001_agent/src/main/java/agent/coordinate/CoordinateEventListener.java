package agent.coordinate;

import agent.base.AgentListener;

/**
 * Hears CoordinateEvents: those a problem solver sends toward the state machines, and those
 * FSMCoordination hands back from them (RECEIVED).
 */
public interface CoordinateEventListener extends AgentListener {

  /**
   * Gets the events that come back from the state machines, flagged RECEIVED.
   */
  void coordinateEventReceived(CoordinateEvent e);

  /**
   * Gets the events a problem solver sends toward the machines.
   */
  void coordinateEventSent(CoordinateEvent e);
}
