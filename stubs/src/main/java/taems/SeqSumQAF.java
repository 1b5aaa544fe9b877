/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: the sum of the subtasks' qualities;
 * the subtasks are done in their listed order.
 */
package taems;

public class SeqSumQAF extends SumQAF {
}
