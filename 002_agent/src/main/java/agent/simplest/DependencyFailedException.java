package agent.simplest;

/**
 * Exception for Control to throw if a component looks for
 * a component that it depends on and the dependency is
 * not met.
 */
public class DependencyFailedException extends Exception {

  /**
   * Default (trivial) constructor.
   */
  DependencyFailedException() {
    // Both constructors are package-private, so only this package can throw it.
    super();
  }

  /**
   * Message-accepting constructor.
   * @param message The message to display when thrown.
   */
  DependencyFailedException(String message) {
    super(message);
  }
  
}
