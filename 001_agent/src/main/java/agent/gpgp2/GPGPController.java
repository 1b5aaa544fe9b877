package agent.gpgp2;

import agent.base.AgentComponent;
import agent.coordinate.CoordinateEvent;
import agent.coordinate.FSMCoordination;
import agent.mass.Scheduler;
import agent.simplest.Log;
import agent.simplest.State;

import taems.Taems;

/**
 * The component "GPGPController" (needs Log, State and Scheduler; uses FSMCoordination when the
 * agent has one), which GPGP coordination mechanisms run under.  A caller makes one mechanism (a
 * GPGPMech subclass) per negotiation over a non-local method, with this controller, the method,
 * a CoordinateEvent typed "StartInit..." (this agent leads) or "StartResp..." and the key of the
 * method's conditioned structure in the table under SimpleTaemsReader.CONTAEMS (MultiTaems on).
 * The mechanism takes State and Log from here, schedules through evaluateTaems, negotiates
 * through FSMCoordination and reports to gpgpEventReceived: NegAccepted, NegRejected or
 * NegAborted.  abort stops a mechanism.
 */
public class GPGPController extends AgentComponent implements GPGPEventListener {

  protected State state;
  protected Log log;
  protected int FAC_GPGP;
  protected Scheduler scheduler;
  protected FSMCoordination fsmCoordinate;

  /**
   * Only Log, State and Scheduler are declared. FSMCoordination is optional, so fsmCoordinate may
   * stay null.
   */
  public GPGPController() {
    addDependency("Log");
    addDependency("State");
    addDependency("Scheduler");
  }

  public void init() {
    log = (Log) State.findComponent("Log");
    // Mechanisms log under this facility too, through getFAC_ID; it is 0 until init runs.
    FAC_GPGP = log.getFacilityID(this);
    state = (State) State.findComponent("State");
    scheduler = (Scheduler) State.findComponent("Scheduler");
    fsmCoordinate = (FSMCoordination) State.findComponent("FSMCoordination");
  }

  public State getState() {
    return state;
  }

  public Log getLog() {
    return log;
  }

  /** @return the log facility of the controller and its mechanisms */
  public int getFAC_ID() {
    return FAC_GPGP;
  }

  /** @return the agent's FSMCoordination, or null */
  public FSMCoordination getFSMCoordination() {
    return fsmCoordinate;
  }

  /** Schedules the structure with the Scheduler (missed deadlines and all) and sets its schedules. */
  public Taems evaluateTaems(Taems t, boolean rescheduling) {
    // The structure passed in is changed in place and returned, not copied.
    t.setScheduleVector(scheduler.evaluateTaems(t, rescheduling));
    return t;
  }

  /** Stops the mechanism: it gets "AbortGPGPMechFrmContr" for its negotiation. */
  public void abort(GPGPMech m) {
    // The abort event carries no structure. The mechanism's cid routes it to its own negotiation,
    // and it is delivered by a direct call before abort returns.
    CoordinateEvent ce = new CoordinateEvent(this, "AbortGPGPMechFrmContr", CoordinateEvent.RECEIVED, null);
    ce.setCoordinateID(m.cid);
    m.coordinateEventReceived(ce);
  }

  /** A mechanism's outcome. */
  public void gpgpEventReceived(GPGPEvent e) {
    // Logged at level 2; the results are appended only when they are not null.
    log.log("GPGP " + e.getType() + " " + e.getSourceName() + " (" + e.getCoordinateID() + ")"
        + (e.getResults() == null ? "" : ": " + e.getResults()), 2, FAC_GPGP);
  }
}
