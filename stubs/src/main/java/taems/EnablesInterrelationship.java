/*
 * Replacement for the outside task-structure library (package taems),
 * written from its callers: the target may not start before the
 * source has finished (plus the delay); no effect on quality.
 */
package taems;

public class EnablesInterrelationship extends Interrelationship {
}
