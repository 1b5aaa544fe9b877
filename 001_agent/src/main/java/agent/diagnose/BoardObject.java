package agent.diagnose;

import agent.simplest.State;

import java.io.Serializable;

/**
 * Something put on the DiagnosticsBoard (a symptom, diagnosis or reaction), filed under the
 * agent's "Time" when it was made.
 */
public abstract class BoardObject implements Serializable {

  private int creationTime;
  private String name;
  private String description;
  /** What made the object; local to this agent, so it does not travel with the object. */
  private transient Object source;

  public BoardObject(String name, String description, Object source) {
    this.name = name;
    this.description = description;
    this.source = source;
    // The time is read once, at construction. A State component must be registered and its Time
    // property must hold an Integer, or the constructor throws.
    creationTime = ((Integer) ((State) State.findComponent("State")).getProperty("Time")).intValue();
  }

  public int getCreationTime() {
    return creationTime;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Object getSource() {
    return source;
  }

  public String toString() {
    return name + " (" + description + ") at " + creationTime;
  }
}
