package agent.home;

import agent.mass.Communicate;
import agent.mass.Execute;
import agent.mass.ProblemSolver;
import agent.simplest.Action;
import agent.simplest.ActionEvent;
import agent.simplest.Log;
import agent.simplest.MessageEvent;
import agent.simplest.PropertyEvent;
import agent.simplest.Sensor;
import agent.simplest.State;

import taems.Taems;
import taems.parser.ReadTTaems;

import utilities.KQMLMessage;

/**
 * Test solver: at begin it sends the contents of localetest.ttaems to the simulator, and on each
 * pulse it logs the temperature reading.
 */
public class LocaleTestProblemSolver extends ProblemSolver {
  static final long serialVersionUID = 1234567890L;

  // agent components
  Sensor sensor;

  // Fac ids
  protected int FAC_PS;

  Action some_action = new Action("Some-Action");

  public LocaleTestProblemSolver() {
    super();
    addDependency("Log");
    addDependency("State");
    addDependency("Communicate");
    addDependency("Execute");
  }

  public void init() {
    log = (Log)State.findComponent("Log");
    state = (agent.mass.State)State.findComponent("State");
    communicate = (Communicate)State.findComponent("Communicate");
    execute = (Execute)State.findComponent("Execute");
    // pulse reads this without a null check, so a Sensor component must be present.
    sensor = (Sensor)State.findComponent("Sensor");

    FAC_PS = log.getFacilityID("ProblemSolver");

    // tell the state to send us property events
    state.addPropertyEventListener(this);
    // tell communicate to send us message events
    communicate.addMessageEventListener(this);
    // tell execute to send us action events
    execute.addActionEventListener(this);

    log.log("Problem solver initialized", 3, FAC_PS);
  }

  public void begin() {
    log.log("Problem solver beginning", 3, FAC_PS);

    // Parse and tell locale info to the simulator
    ReadTTaems trp = new ReadTTaems(new utilities.Log(System.out));
    Taems t = trp.readTTaems("localetest.ttaems");

    KQMLMessage m;
    String msg;
    // The whole parsed structure goes out in textual form, wrapped as "(TextualTaems ...)", in one
    // tell addressed to "simulator".
    msg = "(TextualTaems " + t.toString() + ")";
    m = new KQMLMessage("tell", msg, "simulator");

    communicate.sendMessage(m);
  }
    
  public void pulse() {
    // Make sure we are receiving pulse
    log.log("Problem solver got pulse", 4, FAC_PS);

    log.log("Problem solver did action, now doing sensing...", 4, FAC_PS);
    // The reading is requested as a String, and the cast relies on the sensor returning that type.
    log.log("Getting temperature for the current locale: " + (String)sensor.readSensorData("Temp", "String"), 4, FAC_PS);
  }

  public void end() {
    log.log("Problem solver ending", 3, FAC_PS);
  }
  public void reset() {
    // Called at agent reset time
    log.log("Problem solver reset", 3, FAC_PS);
  }

  public void messageSent(MessageEvent e) {
  }
  public void messageReceived(MessageEvent e) {
    // ignore non-inbound messages
    if(e.getConnection().getType() != 1)
      return;

    KQMLMessage m = (KQMLMessage)e.getMessage();
    String perf = m.getPerformative();

    // If it is a tell message then it could be an ExampleMessage
    if(perf.equalsIgnoreCase("tell")) {
      String cw = m.contentWord();
      // The result of contentData() is discarded; only the content word is inspected.
      m.contentData();

      if(cw.equals("ExampleMessage")) {
      }
    }
  }
  
  public void propertyAdded(PropertyEvent e) {
    // property add events also call propertyChanged.
    propertyChanged(e);
  }
  public void propertyRemoved(PropertyEvent e) {
  }
  public void propertyChanged(PropertyEvent e) {
    String key = e.getKey().toString();

    if(key.equals("ExampleProperty")) {
      Object data = e.getProperty();
    }
  }
  
  public void actionStarted(ActionEvent e) {
  }
  public void actionAborted(ActionEvent e) {
  }
  public void actionCompleted(ActionEvent e) {
    Action action = e.getAction();

  }
}
