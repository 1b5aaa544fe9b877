package agent.coordinate;

import agent.mass.State;
import agent.simplest.Log;

import java.util.Enumeration;
import java.util.Vector;

import utilities.KQMLMessage;

/**
 * A coordination protocol's state machine.  A subclass queues the events it cares about in
 * recvEvents (fsmEventReceived), names the transitions its current state enables
 * (enabledTransitions: guards through Event, EventReceived and timeout) and runs them
 * (fireTransition), firing its output through startFireEvent to the listener.  FSMCoordination
 * creates the machines through each class's static initiate(FSMEvent, Log, State,
 * FSMEventListener), steps them once a pulse and drops them at their final state.
 */
public abstract class FSM implements FSMEventListener {

  /**
   * One counter serves both the class IDs and the machine numbers, so every number is used once.
   */
  private static int fsmCount = 0;

  protected Log log;
  protected int FAC_FSM;
  protected State state;
  protected FSMEventListener listener;
  // this machine's number
  protected int ID;
  protected int current_state;
  // the agent's "Time" at the last step
  protected int time;
  // the events queued by fsmEventReceived, oldest first
  protected Vector recvEvents = new Vector();
  // the message of the last message event taken off the queue
  protected KQMLMessage currentmsg;
  // the time the timer expires at, -1 while none runs
  private int timer = -1;

  public FSM(Log log, State state, FSMEventListener listener) {
    this.log = log;
    this.state = state;
    this.listener = listener;
    FAC_FSM = log.getFacilityID("FSM");
    ID = getFsmCount();
    // State's "Time" must hold an Integer; without it, intValue throws.
    time = ((Integer) state.getProperty("Time")).intValue();
  }

  /** @return a new number on each call (the classes' IDs and the machines' numbers), from 1 */
  public static synchronized int getFsmCount() {
    return ++fsmCount;
  }

  public abstract boolean final_state();

  /** @return the numbers, as Strings, of the transitions enabled in the current state */
  public abstract Vector enabledTransitions();

  public abstract void fireTransition(String trans);

  protected void setCurrentState(int s) {
    current_state = s;
  }

  /**
   * Takes the oldest queued event matching the label off the queue; a label without a source
   * ("Accept") matches any source.  A message event's message becomes currentmsg.
   * @return the event, or null if none matches
   */
  public Object EventReceived(String label) {
    // "Accept" becomes "*:Accept", because matchLabel needs a colon.
    if (label.indexOf(':') < 0) label = "*:" + label;
    for (int i = 0; i < recvEvents.size(); i++) {
      FSMEvent e = (FSMEvent) recvEvents.elementAt(i);
      if (e.matchLabel(label)) {
        // A matched event is consumed here, so a guard in enabledTransitions takes it before
        // fireTransition runs, and fireTransition reads it through currentmsg.
        recvEvents.removeElementAt(i);
        // A non-message event leaves currentmsg unchanged.
        if (e instanceof KQMLFSMEvent) currentmsg = ((KQMLFSMEvent) e).getMessage();
        return e;
      }
    }
    return null;
  }

  /** @return true if a queued event matched the label (and was taken off the queue) */
  public boolean Event(String label) {
    return EventReceived(label) != null;
  }

  /** Runs the timer until the time t. */
  public void startTimer(int t) {
    timer = t;
  }

  /** Runs the timer for d ticks from now. */
  public void startOffsetTimer(int d) {
    // The offset counts from the time of the last step, or of construction. With time 50 and d 10,
    // the timer expires at 60.
    timer = time + d;
  }

  /** @return true once the running timer has expired */
  public boolean timeout() {
    // Expiry is inclusive: time 60 against timer 60 is a timeout. It stays true until a new timer
    // is started.
    return timer >= 0 && time >= timer;
  }

  /** Hands an output event to the listener: a KQMLFSMEvent is a message to send. */
  public void startFireEvent(FSMEvent e) {
    listener.fsmEventReceived(e);
  }

  /** Called as the negotiation ends; the machine ends through final_state, nothing to release. */
  public void finalize() {
  }

  /** One step: takes the agent's time and fires the transitions enabled. */
  void step() {
    // Time is refreshed before the guards run, so timeout() sees this pulse's time.
    time = ((Integer) state.getProperty("Time")).intValue();
    // Every enabled transition fires, in list order; the machines here enable at most one.
    Enumeration e = enabledTransitions().elements();
    while (e.hasMoreElements()) {
      fireTransition((String) e.nextElement());
    }
  }
}
