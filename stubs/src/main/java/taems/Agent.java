/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: an agent named in a task structure.
 */
package taems;

import java.io.Serializable;

public class Agent implements Serializable {

  private String label;

  public Agent(String name) {
    label = name;
  }

  public String getLabel() {
    return label;
  }

  /** @return true if the other agent has the same name */
  public boolean matches(Agent a) {
    return a != null && label != null && label.equals(a.label);
  }

  public String toString() {
    return label;
  }
}
