/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: the source uses up the target resource by
 * the cost.
 */
package taems;

public class ConsumesInterrelationship extends Interrelationship {
}
