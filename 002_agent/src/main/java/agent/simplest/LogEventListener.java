package agent.simplest;

import agent.base.AgentEvent;
import agent.base.AgentListener;

/**
 * Told of each item a Log writes, by kind, and of every agent event logged
 * (eventReflection), whatever its level.
 */
public interface LogEventListener extends AgentListener {
  public void errorLog(LogEvent e);
  public void eventLog(LogEvent e);
  public void stringLog(LogEvent e);
  public void objectLog(LogEvent e);
  /**
   * Called before the level check, so it is also called for events that are never written.
   */
  public void eventReflection(AgentEvent e);
}
