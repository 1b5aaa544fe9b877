package agent.coordinate;

import agent.base.AgentComponent;
import agent.base.AgentEvent;
import agent.base.ListenerVector;
import agent.simplest.Communicate;
import agent.simplest.Log;
import agent.simplest.MessageEvent;
import agent.simplest.MessageEventListener;
import agent.simplest.State;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import utilities.Converter;
import utilities.KQMLMessage;

/**
 * The coordination component: runs the protocols' state machines between the problem solvers
 * and the other agents.  A CoordinateEvent a problem solver sends becomes an "event:&lt;type&gt;"
 * FSMEvent, a KQML message received (but an error, a bounced request) an "msg:&lt;content word&gt;"
 * KQMLFSMEvent; each is offered to
 * the live machines and to the static initiate of each class listed in the property FSMClasses,
 * whose new machines join the live ones.  Each pulse steps the live machines and drops those at
 * their final state.  A machine's KQMLFSMEvent is sent through Communicate; its other events go
 * to the listeners as received CoordinateEvents, with the ID their type stands for.  Both
 * directions go through startFireEvent, so what a machine fires while an event is offered is
 * handed on after the offer, when the new machine is live.
 */
public class FSMCoordination extends AgentComponent
    implements CoordinateEventListener, CoordinateEventProducer, FSMEventListener, MessageEventListener {

  public static final String FSMCLASSES = "FSMClasses";

  // the notices whose type stands for an ID; other events keep their own
  static final String[] TYPES = { "Accepted", "Posed", "Canceled", "Rejected", "Timeout" };
  /**
   * Must stay index-aligned with TYPES.
   */
  static final int[] IDS = { CoordinateEvent.ACCEPTED, CoordinateEvent.POSED, CoordinateEvent.CANCELED,
                             CoordinateEvent.REJECTED, CoordinateEvent.TIMEOUT };

  protected Log log;
  protected int FAC_FSMC;
  protected agent.mass.State state;
  protected Communicate communicate;
  protected ListenerVector listeners = new ListenerVector();
  // the live machines
  protected Vector fsms = new Vector();
  // the initiate methods of the FSM classes
  protected Vector initiates = new Vector();

  public FSMCoordination() {
    State.addParameterInfo(FSMCLASSES, "Vector", "The state machine classes that new coordination events are offered to",
        Converter.reTypeProperty("agent.coordinate.CSharpInitiator, agent.coordinate.CSharpResponder, "
            + "agent.coordinate.DSharpInitiator, agent.coordinate.DSharpResponder", "Vector"));
    addDependency("Log");
    addDependency("State");
    addDependency("Communicate");
  }

  public void init() {
    log = (Log) State.findComponent("Log");
    FAC_FSMC = log.getFacilityID(this);
    state = (agent.mass.State) State.findComponent("State");
    communicate = (Communicate) State.findComponent("Communicate");
    communicate.addMessageEventListener(this);
    // FSMClasses must be a Vector of class names. A class lacking initiate with exactly this
    // signature is logged and skipped.
    Enumeration e = ((Vector) state.getProperty(FSMCLASSES)).elements();
    while (e.hasMoreElements()) {
      String c = (String) e.nextElement();
      try {
        initiates.addElement(Class.forName(c).getMethod("initiate", FSMEvent.class, Log.class,
            agent.mass.State.class, FSMEventListener.class));
      } catch (Exception x) {
        log.log("No state machine class " + c + ": " + x, 0, FAC_FSMC);
      }
    }
  }

  /** Steps each live machine and drops those at their final state. */
  public void pulse() {
    // This loops over a copy because finished machines are removed from fsms during the loop.
    Enumeration e = new Vector(fsms).elements();
    while (e.hasMoreElements()) {
      FSM f = (FSM) e.nextElement();
      f.step();
      if (f.final_state()) {
        fsms.removeElement(f);
        log.log("[FSM" + f.ID + "] finished", 3, FAC_FSMC);
      }
    }
  }

  /** Offers a new event to the live machines, then to each class's initiate. */
  protected void offer(FSMEvent e) {
    log.log("Offering " + e, 4, FAC_FSMC);
    // Live machines see the event before any new machine starts, so a machine never gets the event
    // that started it through fsmEventReceived.
    Enumeration l = new Vector(fsms).elements();
    while (l.hasMoreElements()) {
      ((FSM) l.nextElement()).fsmEventReceived(e);
    }
    Enumeration i = initiates.elements();
    while (i.hasMoreElements()) {
      try {
        // Every class is tried, so one event may start several machines; initiate returns null to
        // decline. A failure inside initiate arrives wrapped, hence getCause.
        Object f = ((Method) i.nextElement()).invoke(null, e, log, state, this);
        if (f != null) fsms.addElement(f);
      } catch (Exception x) {
        log.log("Starting a state machine on " + e + " failed: " + (x.getCause() == null ? x : x.getCause()), 0, FAC_FSMC);
      }
    }
  }

  /** A problem solver's event becomes an "event:&lt;type&gt;" FSMEvent. */
  public void coordinateEventSent(CoordinateEvent ce) {
    // getID has already dropped RECEIVED, so the new event counts as sent and fireEvent offers it.
    FSMEvent e = new FSMEvent(ce.getSource(), ce.getType(), ce.getTime(), ce.getID());
    e.setTaems(ce.getTaems());
    e.setCoordinateID(ce.getCoordinateID());
    e.setFsmID(ce.getFsmID());
    startFireEvent(e);
  }

  /** Events received from the machines are for the listeners, not for this component. */
  public void coordinateEventReceived(CoordinateEvent ce) {
  }

  public void messageReceived(MessageEvent e) {
    // Error replies and non-KQML messages never reach the machines.
    if (e.getMessage() instanceof KQMLMessage && !"error".equals(((KQMLMessage) e.getMessage()).getPerformative())) startFireEvent(new KQMLFSMEvent(this, (KQMLMessage) e.getMessage()));
  }

  public void messageSent(MessageEvent e) {
  }

  /** A machine's output: a message goes out, any other event back to the listeners. */
  public void fsmEventReceived(FSMEvent e) {
    if (e instanceof KQMLFSMEvent) {
      communicate.sendMessage(((KQMLFSMEvent) e).getMessage());
    } else {
      // A known type overrides the ID, and RECEIVED routes the event to the listeners instead of
      // back into offer. For example, "Timeout" gives 0x00110000.
      e.setID(idOf(e.getType(), e.getID()) | CoordinateEvent.RECEIVED);
      startFireEvent(e);
    }
  }

  /** @return the ID the type stands for, else id */
  static int idOf(String type, int id) {
    for (int i = 0; i < TYPES.length; i++) {
      if (TYPES[i].equals(type)) return IDS[i];
    }
    return id;
  }

  /** Adds a listener; a listener that fires events itself gets this component as its listener. */
  public void addCoordinateEventListener(CoordinateEventListener l) {
    listeners.add(l);
    // A producer's own sent events thus come back into this component.
    if (l instanceof CoordinateEventProducer) ((CoordinateEventProducer) l).addCoordinateEventListener(this);
  }

  public void removeCoordinateEventListener(CoordinateEventListener l) {
    listeners.remove(l);
  }

  /** Offers a new event to the machines, or hands a machine's (received) event to the listeners. */
  protected void fireEvent(AgentEvent event) {
    CoordinateEvent e = (CoordinateEvent) event;
    if (e.wasSent()) {
      // Sent events here come from coordinateEventSent or messageReceived, both FSMEvents.
      offer((FSMEvent) e);
      return;
    }
    log.log(e, 3, FAC_FSMC);
    Enumeration l = listeners.elements();
    // Delivery stops once the event is no longer active.
    while (l.hasMoreElements() && e.isActive()) {
      ((CoordinateEventListener) l.nextElement()).coordinateEventReceived(e);
    }
  }
}
