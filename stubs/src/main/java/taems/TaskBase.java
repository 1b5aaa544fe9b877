/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: the base of tasks and methods: times,
 * the non-local flag, the supertasks and the current quality.
 */
package taems;

import java.util.Enumeration;
import java.util.Vector;

public class TaskBase extends Node {

  /** Earliest start time and deadline; 0 or less means unset. */
  protected int est, deadline;
  protected boolean nonlocal;
  protected Vector supertasks = new Vector();

  public TaskBase() {
  }

  /** A template for findNode: the task or method with the label and agent. */
  public TaskBase(String label, Agent agent) {
    this.label = label;
    this.agent = agent;
  }

  /** @return true if another agent does this task */
  public boolean isNonLocal() {
    return nonlocal;
  }

  public void setNonLocal(boolean nonlocal) {
    this.nonlocal = nonlocal;
  }

  public void setEarliestStartTime(int est) {
    this.est = est;
  }

  public void setDeadline(int deadline) {
    this.deadline = deadline;
  }

  public int getEarliestStartTime() {
    return est;
  }

  public int getDeadline() {
    return deadline;
  }

  /** @return the tasks this is a subtask of (a snapshot) */
  public Enumeration getSupertasks() {
    return new Vector(supertasks).elements();
  }

  /** @return the first task this is a subtask of, or null */
  public Task firstSupertask() {
    return supertasks.isEmpty() ? null : (Task) supertasks.firstElement();
  }

  public float getCurrentQuality() {
    return 0;
  }

  /** @return the expected duration (0 here) */
  public float getCurrentDuration() {
    return 0;
  }

  /**
   * Unlinks this node from its supertasks.
   */
  public void excise() {
    for (int i = 0; i < supertasks.size(); i++) ((Task) supertasks.elementAt(i)).subtasks.removeElement(this);
    supertasks.removeAllElements();
  }

  /** A copy that is nobody's subtask yet. */
  public Object clone() {
    TaskBase t = (TaskBase) super.clone();
    t.supertasks = new Vector();
    return t;
  }

  protected String fields() {
    return super.fields() + (nonlocal ? " (nonlocal)" : "") + (est != 0 ? " (est " + est + ")" : "")
      + (deadline != 0 ? " (deadline " + deadline + ")" : "");
  }
}
