package agent.simplest;

import agent.base.AgentEvent;

/**
 * An item written by a Log.  The id is ERROR (level 0), EVENT (an agent
 * event), STRING or OBJECT.
 */
public class LogEvent extends AgentEvent {
  /**
   * Log.log picks the id, with ERROR first, so a level-0 agent event has id ERROR.
   */
  public static final int ERROR = 0;
  public static final int EVENT = 1;
  public static final int STRING = 2;
  public static final int OBJECT = 3;

  private LogItem item;

  public LogEvent(Object source, LogItem item, int id) {
    super(source, id);
    this.item = item;
  }

  public LogItem getItem() { return item; }

  public String toString() { return item.toString(); }
}
