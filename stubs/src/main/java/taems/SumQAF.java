/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: the sum of the subtasks' qualities.
 */
package taems;

public class SumQAF extends QAF {

  protected float combine(float a, float b) {
    return a + b;
  }
}
