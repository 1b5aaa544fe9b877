package agent.simplest;

import agent.base.AgentComponent;

import utilities.Converter;

/**
 * A sensor (role "Sensor"): readSensorData gives a reading converted to the
 * type asked ("Float", "String", ... as Converter.reTypeProperty names them).
 * Subclasses say where the readings come from.
 */
public abstract class Sensor extends AgentComponent {

  /**
   * @return the reading as the type asked, or null if there is none or it
   *   is not of that type
   */
  public Object readSensorData(String name, String type) {
    try {
      // Only a failed number parse becomes null. Any other exception from the conversion reaches
      // the caller.
      return Converter.reTypeProperty(read(name), type);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** @return the reading's text, or null if there is none */
  protected abstract String read(String name);
}
