/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: the least of the subtasks' qualities;
 * the subtasks are done in their listed order.
 */
package taems;

public class SeqMinQAF extends QAF {

  protected float combine(float a, float b) {
    return Math.min(a, b);
  }
}
