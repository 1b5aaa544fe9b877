/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: a task: ordered subtasks whose
 * qualities its QAF accumulates.
 */
package taems;

import java.util.Enumeration;
import java.util.Vector;

public class Task extends TaskBase {

  protected QAF qaf;
  protected Vector subtasks = new Vector();

  public void setQAF(QAF qaf) {
    this.qaf = qaf;
  }

  public QAF getQAF() {
    return qaf;
  }

  /** @return the subtasks in their order (a snapshot) */
  public Enumeration getSubtasks() {
    return new Vector(subtasks).elements();
  }

  public boolean hasSubtasks() {
    return !subtasks.isEmpty();
  }

  /** Appends a subtask. */
  public void addSubtask(TaskBase t) {
    subtasks.addElement(t);
    t.supertasks.addElement(this);
  }

  public void removeSubtask(TaskBase t) {
    subtasks.removeElement(t);
    t.supertasks.removeElement(this);
  }

  /** @return the QAF over the subtasks' current qualities (0 without a QAF) */
  public float getCurrentQuality() {
    return qaf == null ? 0 : qaf.quality(subtasks);
  }

  /** A copy of the whole subtree. */
  public Object clone() {
    Task t = (Task) super.clone();
    t.subtasks = new Vector();
    for (int i = 0; i < subtasks.size(); i++) t.addSubtask((TaskBase) ((TaskBase) subtasks.elementAt(i)).clone());
    return t;
  }

  protected String fields() {
    StringBuffer b = new StringBuffer(super.fields());
    if (qaf != null) b.append(" (qaf ").append(qaf.getClass().getSimpleName()).append(")");
    if (subtasks.size() > 0) {
      b.append(" (subtasks");
      for (int i = 0; i < subtasks.size(); i++) b.append(" ").append(Taems.word(((Node) subtasks.elementAt(i)).getLabel()));
      b.append(")");
    }
    return b.toString();
  }
}
