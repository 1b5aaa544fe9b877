/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: a commitment between two agents about
 * tasks: what, by whom to whom, when and how well, with typed attributes.
 * toString gives its text, which ReadTTaems reads back alone or within a
 * structure.
 */
package taems;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import utilities.Distribution;

public class Commitment implements Cloneable, Serializable {

  protected String label, type, resource;
  protected Agent from, to;
  protected Vector tasks;
  protected int importance, est, deadline, timeSatisfied;
  protected float minQuality, quantity;
  protected long id;
  protected Distribution quality, time;
  protected Hashtable attributes = new Hashtable();

  public Commitment(String label, String type, Agent from, Agent to, Vector tasks, int importance,
                    float minQuality, int earliestStart, int deadline, int timeSatisfied) {
    this.label = label;
    this.type = type;
    this.from = from;
    this.to = to;
    this.tasks = tasks == null ? new Vector() : tasks;
    this.importance = importance;
    this.minQuality = minQuality;
    this.est = earliestStart;
    this.deadline = deadline;
    this.timeSatisfied = timeSatisfied;
  }

  public String getLabel() {
    return label;
  }

  public float getMinimumQuality() {
    return minQuality;
  }

  public int getDeadline() {
    return deadline;
  }

  public void setDeadline(int deadline) {
    this.deadline = deadline;
  }

  public void setMinimumQuality(float q) {
    minQuality = q;
  }

  public void setTimeSatisfied(int t) {
    timeSatisfied = t;
  }

  /** @return the first task, or null */
  public TaskBase getTask() {
    return tasks.isEmpty() ? null : (TaskBase) tasks.firstElement();
  }

  /** Makes the task the commitment's only one. */
  public void setTask(TaskBase t) {
    tasks = new Vector();
    tasks.addElement(t);
  }

  /** @return the tasks (the list itself) */
  public Vector getTaskVector() {
    return tasks;
  }

  public long getID() {
    return id;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getResource() {
    return resource;
  }

  public Agent getFromAgent() {
    return from;
  }

  public Agent getToAgent() {
    return to;
  }

  public int getImportance() {
    return importance;
  }

  public void setFromAgent(Agent from) {
    this.from = from;
  }

  public void setToAgent(Agent to) {
    this.to = to;
  }

  public void setImportance(int importance) {
    this.importance = importance;
  }

  public int getEarliestStartTime() {
    return est;
  }

  public void setEarliestStartTime(int est) {
    this.est = est;
  }

  public int getTimeSatisfied() {
    return timeSatisfied;
  }

  public float getQuantity() {
    return quantity;
  }

  public void setID(long id) {
    this.id = id;
  }

  public void setQuantity(float quantity) {
    this.quantity = quantity;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  public void setQualityDistribution(Distribution d) {
    quality = d;
  }

  public void setTimeDistribution(Distribution d) {
    time = d;
  }

  /** @return the time distribution, or null */
  public Distribution getTimeDistribution() {
    return time;
  }

  public Object getAttribute(String key) {
    return attributes.get(key);
  }

  public boolean hasAttribute(String key) {
    return attributes.containsKey(key);
  }

  public void setAttribute(String key, Object value) {
    attributes.put(key, value);
  }

  /** @return the tasks (a snapshot) */
  public Enumeration getTasks() {
    return new Vector(tasks).elements();
  }

  public void setTaskVector(Vector tasks) {
    this.tasks = tasks;
  }

  /** @return true if the other commitment says the same (the same text) */
  public boolean matches(Commitment c) {
    return toString().equals(c.toString());
  }

  /** A copy with its own attribute table and task list (the tasks are shared). */
  public Object clone() {
    try {
      Commitment c = (Commitment) super.clone();
      c.attributes = (Hashtable) attributes.clone();
      c.tasks = (Vector) tasks.clone();
      return c;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public String toString() {
    StringBuffer b = new StringBuffer("(Commitment ").append(Taems.word(label)).append(" (id ").append(id).append(")");
    if (type != null) b.append(" (type ").append(Taems.word(type)).append(")");
    if (from != null) b.append(" (from ").append(Taems.word(from.getLabel())).append(")");
    if (to != null) b.append(" (to ").append(Taems.word(to.getLabel())).append(")");
    if (resource != null) b.append(" (resource ").append(Taems.word(resource)).append(")");
    b.append(" (importance ").append(importance).append(") (minquality ").append(minQuality).append(") (est ").append(est)
      .append(") (deadline ").append(deadline).append(") (timesatisfied ").append(timeSatisfied)
      .append(") (quantity ").append(quantity).append(")");
    b.append(Taems.dist("quality", quality)).append(Taems.dist("time", time)).append(" (tasks");
    for (int i = 0; i < tasks.size(); i++) b.append(" ").append(tasks.elementAt(i));
    return b.append(")").append(Taems.attributes(attributes)).append(")").toString();
  }
}
