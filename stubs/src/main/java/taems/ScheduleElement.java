/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: one method of a schedule with its start and
 * finish times.
 */
package taems;

import java.io.Serializable;

import utilities.Distribution;

public class ScheduleElement implements Serializable {

  protected Method method;
  protected int start, finish;

  public ScheduleElement(Method method, int start, int finish) {
    this.method = method;
    this.start = start;
    this.finish = finish;
  }

  /** @return the method itself, a node of the scheduled structure */
  public Method getMethod() {
    return method;
  }

  public String getLabel() {
    return method.getLabel();
  }

  public int getStart() {
    return start;
  }

  public int getFinish() {
    return finish;
  }

  public int getDuration() {
    return finish - start;
  }

  public Distribution getStartTime() {
    return new Distribution(start, 1);
  }

  public Distribution getFinishTime() {
    return new Distribution(finish, 1);
  }

  public String toString() {
    return "[" + getLabel() + "] (S:" + start + " F:" + finish + ")";
  }
}
