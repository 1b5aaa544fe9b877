/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: a schedule of a task: its methods in the order
 * and at the times they are to run, and what the schedule is expected to
 * give.  The schedule is made by agent.mass.Scheduler.
 */
package taems;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import utilities.Distribution;

public class Schedule implements Serializable {

  protected TaskBase task;
  protected Vector elements;

  /** @param elements the ScheduleElements of methods under the task, in time order */
  public Schedule(TaskBase task, Vector elements) {
    this.task = task;
    this.elements = elements;
  }

  /** @return the elements in time order (a snapshot) */
  public Enumeration getElements() {
    return new Vector(elements).elements();
  }

  /** @return the elements in time order (a copy of the list) */
  public Vector getScheduleElements() {
    return new Vector(elements);
  }

  /** @return the first element that does not start before the time, or null */
  public ScheduleElement getNextTask(int time) {
    for (int i = 0; i < elements.size(); i++)
      if (((ScheduleElement) elements.elementAt(i)).start >= time) return (ScheduleElement) elements.elementAt(i);
    return null;
  }

  /** Shifts all elements so that the first starts at the time. */
  public void setStartTime(int time) {
    int delta = elements.isEmpty() ? 0 : time - ((ScheduleElement) elements.firstElement()).start;
    for (int i = 0; i < elements.size(); i++) {
      ScheduleElement e = (ScheduleElement) elements.elementAt(i);
      e.start += delta;
      e.finish += delta;
    }
  }

  /** Shifts the element and all after it by the delay (none if the element is null). */
  public void delayStartTime(ScheduleElement se, int delay) {
    for (int i = elements.indexOf(se); i >= 0 && i < elements.size(); i++) {
      ScheduleElement e = (ScheduleElement) elements.elementAt(i);
      e.start += delay;
      e.finish += delay;
    }
  }

  /** @return the task's quality by its QAFs from the scheduled methods' current qualities (others give 0) */
  public Distribution getQuality() {
    return new Distribution(quality(task), 1);
  }

  private float quality(TaskBase t) {
    float q = 0;
    if (!(t instanceof Task)) {
      for (int i = 0; i < elements.size(); i++) if (((ScheduleElement) elements.elementAt(i)).method == t) q = t.getCurrentQuality();
      return q;
    }
    Task task = (Task) t;
    for (int i = 0; task.qaf != null && i < task.subtasks.size(); i++) {
      float s = quality((TaskBase) task.subtasks.elementAt(i));
      q = i == 0 ? s : task.qaf.combine(q, s);
    }
    return q;
  }

  /** @return the expected cost of the methods */
  public Distribution getCost() {
    float c = 0;
    for (int i = 0; i < elements.size(); i++) c += ((ScheduleElement) elements.elementAt(i)).method.expected(true);
    return new Distribution(c, 1);
  }

  /** @return the span from the first start to the last finish */
  public Distribution getDuration() {
    return new Distribution(elements.isEmpty() ? 0
      : ((ScheduleElement) elements.lastElement()).finish - ((ScheduleElement) elements.firstElement()).start, 1);
  }

  public String toString() {
    StringBuffer b = new StringBuffer("Schedule of " + task.getLabel() + ":");
    for (int i = 0; i < elements.size(); i++) b.append(" ").append(elements.elementAt(i));
    return b.append(" quality ").append(quality(task)).toString();
  }
}
