package agent.mass;

import agent.simplest.Log;

import utilities.KQMLMessage;

/**
 * The sensor of an agent in the simulated environment: each reading is asked
 * of the simulator, which answers with its value in the agent's locale.
 */
public class Sensor extends agent.simplest.Sensor {
  static final long serialVersionUID = 1234567890L;

  protected Log log;
  protected Communicate communicate;
  protected int FAC_SENSOR;

  public Sensor() {
    addDependency("Log");
    addDependency("Communicate");
  }

  public void init() {
    log = (Log) State.findComponent("Log");
    communicate = (Communicate) State.findComponent("Communicate");
    // The facility is registered under this component.
    FAC_SENSOR = log.getFacilityID(this);
  }

  protected String read(String name) {
    KQMLMessage r = communicate.ask(new KQMLMessage("ask", "(Sensor " + name + ")", "simulator"));
    // The answer's data begins with the sensor's name: for name "Light" and data "Light 40" the
    // reading is "40". Anything but a tell is logged and yields null.
    if (r != null && r.getPerformative().equals("tell")) return r.contentData().substring(name.length()).trim();
    log.log("Error: no reading " + name + (r == null ? ": the simulator did not answer" : ": " + r.getField("comment")), 0, FAC_SENSOR);
    return null;
  }
}
