/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: a quality accumulation function: how a
 * task's quality follows from its subtasks' qualities, taken in order.
 */
package taems;

import java.io.Serializable;
import java.util.Vector;

public abstract class QAF implements Serializable {

  /** @return the accumulated quality of the subtasks (0 for none) */
  float quality(Vector subtasks) {
    float q = 0;
    for (int i = 0; i < subtasks.size(); i++) {
      float s = ((TaskBase) subtasks.elementAt(i)).getCurrentQuality();
      q = i == 0 ? s : combine(q, s);
    }
    return q;
  }

  protected abstract float combine(float a, float b);
}
