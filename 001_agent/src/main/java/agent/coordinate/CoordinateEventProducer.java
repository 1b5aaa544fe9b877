package agent.coordinate;

/**
 * Fires CoordinateEvents to the listeners added.
 */
public interface CoordinateEventProducer {

  /**
   * FSMCoordination adds itself to a listener that is also a producer.
   */
  void addCoordinateEventListener(CoordinateEventListener l);

  void removeCoordinateEventListener(CoordinateEventListener l);
}
