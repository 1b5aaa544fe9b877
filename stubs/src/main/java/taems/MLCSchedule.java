/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: a schedule whose elements are looked up by
 * their method's label.
 */
package taems;

import java.util.Vector;

public class MLCSchedule extends Schedule {

  public MLCSchedule(TaskBase task, Vector elements) {
    super(task, elements);
  }

  /** @return the element of the method with the label, or null */
  public ScheduleElement getScheduleElement(String label) {
    for (int i = 0; i < elements.size(); i++)
      if (((ScheduleElement) elements.elementAt(i)).getLabel().equals(label)) return (ScheduleElement) elements.elementAt(i);
    return null;
  }
}
