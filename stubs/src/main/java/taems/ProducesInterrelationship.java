/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: the source adds the cost to the target
 * resource.
 */
package taems;

public class ProducesInterrelationship extends Interrelationship {
}
