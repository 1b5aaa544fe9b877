/*
 * Drives a fan from room temperature readings by picking one of three speed actions and running it
 * through Execute. Each time an action is picked, its method node is rebuilt in both the objective
 * and subjective TAEMS structures with a single outcome whose second distribution grows with how
 * far the temperature is above that speed's threshold. pulse starts a run only while fan_start is
 * false, and actionCompleted picks the next action after each completion. The shared counter
 * downshift rises when a completed action has quality 0, and it rules out the faster speeds.
 */
package agent.home;

import agent.mass.Communicate;
import agent.mass.Execute;
import agent.mass.ProblemSolver;
import agent.mass.SimpleTaemsReader;
import agent.simplest.Action;
import agent.simplest.ActionEvent;
import agent.simplest.Log;
import agent.simplest.MessageEvent;
import agent.simplest.PropertyEvent;
import agent.simplest.Sensor;
import agent.simplest.State;

import taems.Method;
import taems.Outcome;
import taems.Taems;

import utilities.Distribution;
import utilities.KQMLMessage;

public class FanProblemSolver extends ProblemSolver {
  static final long serialVersionUID = 1234567890L;

  // Fac ids
  protected int FAC_PS;

  // agent components
  protected Sensor sensor;

  // local variable
  boolean fan_start = false;
  /**
   * Counts completed actions whose quality was exactly 0, less one for each completion where no
   * speed applied; it never goes below 0. High needs it at 0, and the slower speeds allow higher
   * values, so each zero-quality result pushes the choice one speed down. fan_start is true while
   * an action chosen here is pending, which keeps pulse from launching a second one.
   */
  int downshift = 0;

  // actions
  Action speed_low = new Action("Fan-Speed-Low");
  Action speed_medium = new Action("Fan-Speed-Medium");
  Action speed_high = new Action("Fan-Speed-High");

  // taems utilities
  SimpleTaemsReader taemsReader;

  /**
   * Declares the components by name that init later fetches through State.findComponent, including
   * Sensor and SimpleTaemsReader, which the base solver may not ask for.
   */
  public FanProblemSolver() {
    super();
    addDependency("Log");
    addDependency("State");
    addDependency("Communicate");
    addDependency("Execute");
    addDependency("Sensor");
    addDependency("SimpleTaemsReader");

    // Registers the "Example" parameter; propertyChanged matches the same key.
    State.addParameterInfo("Example", "String", "An example parameter addition.  Customize this to add a real parameter.");
  }

  /**
   * Component fields are filled before super.init() so that the base class sees them, and the Log
   * facility ID is looked up after it. Listeners are then registered so that property, message and
   * action events reach this object.
   */
  public void init() {
    log = (Log)State.findComponent("Log");
    state = (agent.mass.State)State.findComponent("State");
    communicate = (Communicate)State.findComponent("Communicate");
    execute = (Execute)State.findComponent("Execute");
    taemsReader = (SimpleTaemsReader)State.findComponent("SimpleTaemsReader");

    super.init();

    FAC_PS = log.getFacilityID("ProblemSolver");

    // tell the state to send us property events
    state.addPropertyEventListener(this);
    // tell communicate to send us message events
    communicate.addMessageEventListener(this);
    // tell execute to send us action events
    execute.addActionEventListener(this);

    log.log("Problem solver initialized", 3, FAC_PS);

    // Sensor is fetched last; if it is absent, getTempStatus logs an error and returns -1 instead
    // of failing.
    sensor = (Sensor)State.findComponent("Sensor");
  }
  public void begin() {
    log.log("Problem solver beginning", 3, FAC_PS);
  }
    
  /**
   * Runs on every agent pulse but acts only while no fan action is pending; once an action starts,
   * later choices are made in actionCompleted.
   */
  public void pulse() {
    // check if we need to do Stuff
    float Temp;

    Temp = getTempStatus();
    log.log("fan_start: " + (new Boolean(fan_start)).toString(), 0);
    if (!fan_start) {
      // Branches are tried from fastest to slowest, so a temperature of 75 with downshift 0 picks
      // High, and the same temperature with downshift 1 falls through to Medium. An error reading
      // of -1 matches no branch, so nothing starts.
      if (Temp > 70 && downshift == 0) {
        fan_start = true;

        // Make high objective
        Taems structure = taemsReader.makeObjectiveStructure(false);
        Method method = (Method)structure.findNode(new Method("Fan-Speed-High", null));
        method.removeAllOutcomes();
        // The second distribution is 1 + (Temp - 70) / 1.2, so at Temp 76 it is 1 + 6 / 1.2 = 6.
        // handleNewObjectiveStructure receives the edited copy together with true.
        method.addOutcome(new Outcome("o1", new Distribution(10, 1), new Distribution(1.+(Temp-70)/1.2, 1), new Distribution(0, 1), 1));
        taemsReader.handleNewObjectiveStructure(structure, true);

        structure = taemsReader.makeSubjectiveStructure(false);
        method = (Method)structure.findNode(new Method("Fan-Speed-High", null));
        method.removeAllOutcomes();
        method.addOutcome(new Outcome("o1", new Distribution(10, 1), new Distribution(1.+(Temp-70)/1.2, 1), new Distribution(0, 1), 1));

        execute.executeAction(new Action("Fan-Speed-High"));

      }else if (Temp > 60 && downshift < 2){
        fan_start = true;

        // Make medium objective
        Taems structure = taemsReader.makeObjectiveStructure(false);
        Method method = (Method)structure.findNode(new Method("Fan-Speed-Medium", null));
        method.removeAllOutcomes();
        method.addOutcome(new Outcome("o1", new Distribution(10, 1), new Distribution(1.+(Temp-60)/.6, 1), new Distribution(0, 1), 1));
        taemsReader.handleNewObjectiveStructure(structure, true);

        structure = taemsReader.makeSubjectiveStructure(false);
        method = (Method)structure.findNode(new Method("Fan-Speed-Medium", null));
        method.removeAllOutcomes();
        method.addOutcome(new Outcome("o1", new Distribution(10, 1), new Distribution(1.+(Temp-60)/.6, 1), new Distribution(0, 1), 1));

        execute.executeAction(new Action("Fan-Speed-Medium"));

      }else if (Temp > 50 && downshift < 3){
        fan_start = true;

        // Make low objective
        Taems structure = taemsReader.makeObjectiveStructure(false);
        Method method = (Method)structure.findNode(new Method("Fan-Speed-Low", null));
        method.removeAllOutcomes();
        // The divisor 0.3 makes Low's value rise fastest: Temp 53 gives 1 + 3 / 0.3 = 11.
        method.addOutcome(new Outcome("o1", new Distribution(10, 1), new Distribution(1.+(Temp-50)/.3, 1), new Distribution(0, 1), 1));
        taemsReader.handleNewObjectiveStructure(structure, true);

        structure = taemsReader.makeSubjectiveStructure(false);
        method = (Method)structure.findNode(new Method("Fan-Speed-Low", null));
        method.removeAllOutcomes();
        method.addOutcome(new Outcome("o1", new Distribution(10, 1), new Distribution(1.+(Temp-50)/.3, 1), new Distribution(0, 1), 1));

        execute.executeAction(new Action("Fan-Speed-Low"));

      }
    }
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

    if(key.equals("Example")) {
      Object data = e.getProperty();
    }
  }
  
  public void actionStarted(ActionEvent e) {
  }
  public void actionAborted(ActionEvent e) {
  }
  /**
   * Reads the temperature again, counts a zero-quality result, then applies the same choice as
   * pulse with looser limits. Because each completion may start another action, the fan keeps
   * running in a chain until no branch matches.
   */
  public void actionCompleted(ActionEvent e) {
    Action action = e.getAction();
    float Temp;

    Temp = getTempStatus();
    log.log("Action quality " + Float.toString(action.getQuality()), 0);

    // Only a quality of exactly 0 counts; any positive quality leaves downshift unchanged.
    if(action.getQuality() == 0){
      downshift++;
    }
    log.log("Downshift " + Integer.toString(downshift), 0);

    if (Temp > 70 && downshift == 0) {
      fan_start = true;

      // Make high objective
      Taems structure = taemsReader.makeObjectiveStructure(false);
      Method method = (Method)structure.findNode(new Method("Fan-Speed-High", null));
      method.removeAllOutcomes();
      method.addOutcome(new Outcome("o1", new Distribution(10, 1), new Distribution(1.+(Temp-70)/1.2, 1), new Distribution(0, 1), 1));
      taemsReader.handleNewObjectiveStructure(structure, true);

      structure = taemsReader.makeSubjectiveStructure(false);
      method = (Method)structure.findNode(new Method("Fan-Speed-High", null));
      method.removeAllOutcomes();
      method.addOutcome(new Outcome("o1", new Distribution(10, 1), new Distribution(1.+(Temp-70)/1.2, 1), new Distribution(0, 1), 1));

      execute.executeAction(new Action("Fan-Speed-High"));

    }else if (Temp > 60 && downshift < 3){
      fan_start = true;

      // Make medium objective
      Taems structure = taemsReader.makeObjectiveStructure(false);
      Method method = (Method)structure.findNode(new Method("Fan-Speed-Medium", null));
      method.removeAllOutcomes();
      method.addOutcome(new Outcome("o1", new Distribution(10, 1), new Distribution(1.+(Temp-60)/.6, 1), new Distribution(0, 1), 1));
      taemsReader.handleNewObjectiveStructure(structure, true);

      structure = taemsReader.makeSubjectiveStructure(true);
      method = (Method)structure.findNode(new Method("Fan-Speed-Medium", null));
      method.removeAllOutcomes();
      method.addOutcome(new Outcome("o1", new Distribution(10, 1), new Distribution(1.+(Temp-60)/.6, 1), new Distribution(0, 1), 1));

      execute.executeAction(new Action("Fan-Speed-Medium"));

    }else if (Temp > 50 && downshift < 5){
      fan_start = true;

      // Make low objective
      Taems structure = taemsReader.makeObjectiveStructure(false);
      Method method = (Method)structure.findNode(new Method("Fan-Speed-Low", null));
      method.removeAllOutcomes();
      method.addOutcome(new Outcome("o1", new Distribution(10, 1), new Distribution(1.+(Temp-50)/.3, 1), new Distribution(0, 1), 1));
      taemsReader.handleNewObjectiveStructure(structure, true);

      structure = taemsReader.makeSubjectiveStructure(false);
      method = (Method)structure.findNode(new Method("Fan-Speed-Low", null));
      method.removeAllOutcomes();
      method.addOutcome(new Outcome("o1", new Distribution(10, 1), new Distribution(1.+(Temp-50)/.3, 1), new Distribution(0, 1), 1));

      execute.executeAction(new Action("Fan-Speed-Low"));

    }else{
      // No speed applies, so the fan is marked stopped and pulse may start it again. Each such
      // completion lowers downshift by one, down to 0.
      fan_start = false;
      if (downshift > 0) downshift--;
    }
  }

  /**
   * Returns the room temperature as a float, or -1 when the Sensor component or its reading is
   * missing. That value is below every threshold, so pulse does nothing and actionCompleted takes
   * the stop branch.
   */
  private float getTempStatus() {
    if(sensor != null) {
      // Asks the sensor for "Temp" in "Float" form and casts the result; a null reading is logged
      // and treated as an error.
      Float n = (Float)sensor.readSensorData("Temp", "Float");
      if(n != null)
        return(n.floatValue());
      else {
        log.log("Error: Error reading room temperature sensor data", 0);
      }
    } else {
      log.log("Error: Cannot read temp level sensor; Sensor component not available", 0);
    }

    // return an error
    return(-1);
  }

  private float getElectricityStatus() {
    if(sensor != null) {
      Float n = (Float)sensor.readSensorData("Electricity", "Float");
      if(n != null)
        return(n.floatValue());
      else {
        log.log("Error: Error reading electricity sensor data", 0);
      }
    } else {
      log.log("Error: Cannot read Electricity level sensor; Sensor component not available", 0);
    }

    // return an error
    return(-1);
  }
}
