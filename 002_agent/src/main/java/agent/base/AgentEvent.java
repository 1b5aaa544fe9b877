package agent.base;

import java.util.EventObject;

/**
 * An event fired by an agent component.  The id tells its kind; an event
 * made inactive stops reaching further listeners.
 */
public class AgentEvent extends EventObject {

  private int id;
  private boolean active = true;
  /**
   * The value -1 means unstamped: startFireEvent sets the time only when State holds an Integer
   * "Time".
   */
  private int time = -1;

  public AgentEvent(Object source, int id) {
    super(source);
    this.id = id;
  }

  public int getID() { return id; }
  public void setID(int id) { this.id = id; }

  public boolean isActive() { return active; }
  public void setActive(boolean a) { active = a; }

  /** The agent's "Time" when the event was fired, -1 if not set. */
  public int getTime() { return time; }
  public void setTime(int t) { time = t; }
}
