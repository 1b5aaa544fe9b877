/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: the greatest of the subtasks' qualities;
 * the subtasks are done in their listed order.
 */
package taems;

public class SeqMaxQAF extends QAF {

  protected float combine(float a, float b) {
    return Math.max(a, b);
  }
}
