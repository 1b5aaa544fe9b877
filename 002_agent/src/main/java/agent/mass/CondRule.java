package agent.mass;

/**
 * Conditioning rules.  The task-structure reader hands its Log to them
 * (SimpleTaemsReader.init).
 */
public class CondRule {
  /**
   * Static and shared by all rules; it stays null until the reader sets it.
   */
  public static agent.simplest.Log log;
}
