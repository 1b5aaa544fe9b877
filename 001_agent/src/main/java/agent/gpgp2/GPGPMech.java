/*
 * Abstract base for one negotiation over a commitment on a nonlocal method, keyed by a coordinate
 * ID. The constructor loads a clone of the conditional Taems stored in the agent state's CONTAEMS
 * table and picks the leader or responder role from the start event's type. A leader then fires
 * its opening proposal, and a responder announces itself. Incoming coordinate events are filtered
 * by that ID in coordinateEventReceived. The type string sends them to abort, accept or reject
 * handling and then to the subclass hook. Outcomes go to the GPGP listeners, starting with the
 * controller, as NegAccepted, NegRejected or NegAborted events. Both delivery paths queue events
 * raised during delivery instead of recursing. The conditional field is shared state that every
 * getCondTaems call replaces.
 */
package agent.gpgp2;

import agent.base.AgentEvent;
import agent.base.ListenerVector;
import agent.coordinate.CoordinateEvent;
import agent.coordinate.CoordinateEventListener;
import agent.coordinate.CoordinateEventProducer;
import agent.coordinate.FSMCoordination;
import agent.mass.SimpleTaemsReader;
import agent.simplest.Log;
import agent.simplest.State;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import taems.Agent;
import taems.Commitment;
import taems.Criteria;
import taems.MLCSchedule;
import taems.Method;
import taems.Outcome;
import taems.Schedule;
import taems.ScheduleElement;
import taems.Taems;
import taems.TaskBase;

import utilities.Distribution;

/**
 * A generic GPGP mechanism is defined here.
 * <p/>
 * constructor: a coord event, a nonlocal method and
 * a key which is used to index in CONTAEMS htable the conditional struc.
 */

public abstract class GPGPMech implements CoordinateEventListener,
    CoordinateEventProducer, GPGPEventProducer {

  //preliminary development are here, can be used for collecting statistics
  int negStartTime = 0;
  /**
   * Negotiation statistics. Within this class they are read only when building the leader's abort
   * results string, which reports combOrigUtility, combCommUtility, combMargUtility and
   * negDuration alongside iters.
   */
  float noCommIniUtility = 0;
  float commIniUtility = 0;
  float origRespUtility = 0;
  float commRespUtility = 0;
  float noCommIniQuality = 0;
  float commIniQuality = 0;
  float combOrigUtility = 0;
  float combCommUtility = 0;
  float combMargUtility = 0;
  int negDuration = 0;
  // true if agent is a coordination initer
  boolean imLeader = false;

  /**
   * Set in the constructor to the conditional structure's first schedule, and replaced by
   * getCurrSchedule with the agent state's "Schedule" property.
   */
  protected Schedule currSchedule = null;
  // conditional taems w/o any comm
  protected Taems conditional = null;
  // util/qual of the conditional taems structure without the commitment
  protected UtilQualPair condWoComm = null;
  // name of the key in CONTAEMS ht under which the original conditional struc. is
  protected String condKey;
  /**
   * localAgent and crit are taken from the conditional structure in the constructor. crit supplies
   * the thresholds and goodness weights that calcUtility divides and multiplies by.
   */
  protected Agent localAgent = null;
  protected Criteria crit = null;
  /**
   * Log facility id taken from the controller and passed with every log call in this class.
   */
  protected int FAC_GPGPMECH;
  protected State state;
  protected Log log;
  /**
   * Field initializers run before the constructor body, so assignName, called first there, can
   * overwrite this before any "quits" message prints it.
   */
  public String name = new String("Generic GPGPMech");
  //name of the negotiating method
  protected String negMethName;
  protected CoordinateEvent initCoordEvent = null;
  /**
   * Commitment that a responder packs into the info structure it sends when the controller aborts
   * the negotiation.
   */
  protected Commitment initComm = null;
  // commitment to be committed in this method
  protected Commitment finalComm = null;
  // a method which should be used as the nlm in the conditional schedule
  protected TaskBase nlm = null;
  /**
   * coordinateID of the neg-on-commitment
   */
  protected long cid = 0;
  /**
   * Boxed copy of cid. Both come from the start event's coordinate ID; cid is what incoming events
   * are matched against and what outgoing GPGP events carry.
   */
  protected Long CID = null;
  protected int iters = 0;
  /**
   * listeners get coordinate events from startFireEvent and are the producers that stopOperation
   * detaches from. gpgpListeners get GPGP outcome events, and the controller is added to them in
   * the constructor.
   */
  protected ListenerVector listeners = new ListenerVector();
  protected ListenerVector gpgpListeners = new ListenerVector();
  /**
   * FSM coordination bean taken from the controller. When it exists this mechanism subscribes to
   * it, and a responder only announces itself if it exists.
   */
  protected FSMCoordination fsmCoordinate;

  //flag that conditional was not updated by a local agent
  boolean conditionalUpdate = false;

  //the controller on top of this mechanism
  GPGPController gpgpController;


  public GPGPMech(GPGPController gpgpController, TaskBase nlm,
                  CoordinateEvent ce, String condKey) {

    // Runs before anything else so that the quit messages below log the subclass's name.
    assignName();
    this.nlm = nlm;
    this.condKey = condKey;
    this.gpgpController = gpgpController;

    // Without a controller there is no log or state yet, hence stderr. The mechanism stays inert,
    // with every later field unset.
    if (gpgpController == null) {
      System.err.println(
          "GPGPMech constructor: No GPGP controller found ! Quitting");
      return;
    }
    state = gpgpController.getState();
    log = gpgpController.getLog();
    FAC_GPGPMECH = gpgpController.getFAC_ID();
    // Registers the controller for the NegAccepted, NegRejected and NegAborted events this
    // mechanism emits.
    addGPGPEventListener(gpgpController);

    if (nlm == null) {
      log.log("GPGPMech.constructor: no nonlocal method passed !", 0,
          FAC_GPGPMECH);
      log.log("GPGPMech.constructor: " + name + " GPGP mechanism quits !", 0,
          FAC_GPGPMECH);
      return;
    }

    if (ce == null) {
      log.log("GPGPMech.constructor: no coord evt passed !", 0, FAC_GPGPMECH);
      log.log("GPGPMech.constructor: " + name + " GPGP mechanism quits !", 0,
          FAC_GPGPMECH);
      return;
    }

    // The label of the start event's Taems names the negotiated method in every GPGP event sent
    // later.
    negMethName = ce.getTaems().getLabel();

    // Like the checks around it, this returns early. That leaves later fields unset and the
    // mechanism not subscribed to the FSM bean.
    conditional = getCondTaems(condKey);
    if (conditional == null) {
      log.log(
          "GPGPMech.constructor: no taems struc in CONTAEMS ht with key " +
              condKey + " !", 0, FAC_GPGPMECH);
      log.log("GPGPMech.constructor: " + name + " GPGP mechanism quits !", 0,
          FAC_GPGPMECH);
      return;
    }

    //a 'fake' copy of the nlm passed to the GPGPMech
    this.nlm = (TaskBase) conditional.findNode(new TaskBase(nlm.getLabel(), nlm.getAgent()));

    // Schedule, criteria and agent all come from the cloned conditional structure, not from the
    // start event.
    currSchedule = conditional.getFirstSchedule();
    crit = conditional.getScheduleCriteria();
    localAgent = conditional.getAgent();

    if (currSchedule == null) {
      log.log("GPGPMech.constructor: taems struc with no schedules passed " +
          "in coord event", 0, FAC_GPGPMECH);
      log.log("GPGPMech.constructor: " + name + " GPGP mechanism quits !", 0,
          FAC_GPGPMECH);
      return;
    }

    if (crit == null) {
      log.log("GPGPMech.constructor: no scheduler criteria passed !", 0,
          FAC_GPGPMECH);
      log.log("GPGPMech.constructor: " + name + " GPGP mechanism quits !", 0,
          FAC_GPGPMECH);
      return;
    }

    // Once subscribed, FSM-originated events, including AbortGPGPMechFrmFSM, arrive through
    // coordinateEventReceived alongside those from other producers.
    fsmCoordinate = gpgpController.getFSMCoordination();
    log.log("GPGPMech.constructor: about to bind fsmCoordinate", 1,
        FAC_GPGPMECH);
    if (fsmCoordinate != null) {
      fsmCoordinate.addCoordinateEventListener(this);
      log.log("Using FSMCoordination bean", 0, FAC_GPGPMECH);
    }
    else {
      log.log("Not using the default FSMCoordination bean", 0, FAC_GPGPMECH);
    }
    // now we are waiting for coord events from both the OUTSIDE listener and
    // the default FSMCoordination, if it has been found OK

    if (ce != null) {
      cid = ce.getCoordinateID();
      CID = new Long(cid);
      // The type prefix chooses the role. "StartInit" makes this agent the leader that opens the
      // negotiation; "StartResp" makes it the responder.
      if (ce.getType().startsWith("StartInit")) {
        imLeader = true;
        log.log("GPGPMech.constructor: about to run getInitCoordEvt", 1,
            FAC_GPGPMECH);
        // The subclass builds the opening proposal. Null aborts the mechanism and detaches it
        // through stopOperation.
        CoordinateEvent initEvt = getInitCoordEvt();
        if (initEvt == null) {
          log.log("GPGPMech.constructor: no init coord evt formed !", 0,
              FAC_GPGPMECH);
          log.log("GPGPMech.constructor: " + name +
              " GPGP mechanism quits !", 0, FAC_GPGPMECH);
          stopOperation();
          return;
        }

        // Goes to this mechanism's coordinate listeners, not to the GPGP listeners.
        startFireEvent(initEvt);
      }
      else if (ce.getType().startsWith("StartResp")) {
        imLeader = false;
        // The start event is reused: it is retyped to "StartedResp" with ID 0 and refired only
        // when an FSM bean exists; otherwise nothing is sent.
        ce.setType("StartedResp");
        ce.setID(0);
        if (fsmCoordinate != null) {
          startFireEvent(ce);
        }
      }
    }
    else {
      log.log("GPGPMech.constructor: no coord evt passed !", 0, FAC_GPGPMECH);
      log.log("GPGPMech.constructor: " + name + " GPGP mechanism quits !", 0,
          FAC_GPGPMECH);
      stopOperation();
    }
  } //constructor

  protected abstract void assignName();

  //used to enforce a modification acceptance produced by some other than
  //the scheduler agent outside of this agent
  public abstract Taems enforceModAccept(Taems t);

  /**
   * Delegates scheduling to the controller. Without a controller it returns a fresh Taems instead
   * of null.
   */
  protected Taems evaluateTaems(Taems t, boolean rescheduling) {
    Taems ta = null;
    if (gpgpController != null) {
      ta = gpgpController.evaluateTaems(t, rescheduling);
      Schedule s = ta.getFirstSchedule();
      s.getElements();
    }
    else {
      System.out.println("No GPGP controller found !");
      ta = new Taems();
    }
    return ta;
  }

// produce either a inicomm or  modcomm (sender defined within the negotiator)
  protected abstract CoordinateEvent getInitCoordEvt();

  /**
   * Function returns both the quality and the utility of the conditional taems
   * struc without the nlm commitment and the taems struc itself. Returns null if
   * there are any NULL objects
   */
  protected abstract UtilQualPair getUtilQualWoComm(Taems withComm, Method m);

  public void addCoordinateEventListener(CoordinateEventListener l) {
    listeners.add(l);
  }

  public void removeCoordinateEventListener(CoordinateEventListener l) {
    listeners.remove(l);
  }

  /**
   * Sent-side notifications are ignored; only received events drive this mechanism.
   */
  public void coordinateEventSent(CoordinateEvent e) {
  }

  protected abstract void processAccepted(CoordinateEvent ce);

  protected abstract void processRejectedFrmResp(CoordinateEvent ce);

  /**
   * Events without a coordinate ID, or with one other than cid, are dropped. This keeps events of
   * other negotiations arriving from the same producer out of this one.
   */
  public void coordinateEventReceived(CoordinateEvent e) {
    if (e.getCoordinateID() == null) {
      log.log("commitmentEventReceived: no coordinate ID in " + e,
          0, FAC_GPGPMECH);
      return;
    }
    if (e.getCoordinateID().longValue() != cid) {
      log.log("commitmentEventReceived: coordinate ID of " + e +
          " does not match " + cid, 1, FAC_GPGPMECH);
      return;
    }
    log.log("commitmentEventReceived: " + e, 2,
        FAC_GPGPMECH);

    // The numeric ID, compared against GPGPEvent's flag constants, only drives logging. The type
    // string below decides what happens.
    switch (e.getID()) {
      case GPGPEvent.ACCEPTED:
        log.log("commitmentEventReceived ACCEPTED", 2,
            FAC_GPGPMECH);
        break;
      case GPGPEvent.POSED:
        log.log("commitmentEventReceived POSED", 2,
            FAC_GPGPMECH);
        break;
      case GPGPEvent.CANCELED:
        log.log("commitmentEventReceived CANCELED", 2,
            FAC_GPGPMECH);
        break;
      case GPGPEvent.REJECTED:
        log.log("commitmentEventReceived REJECTED", 2,
            FAC_GPGPMECH);
        break;
      default:
        log.log("commitmentEventReceived Unknown: " + e.getID(),
            2, FAC_GPGPMECH);
        break;
    }
    // Abort types end the mechanism for either role and return, so processEventReceived never sees
    // them.
    if (e.getType().equals("AbortGPGPMechFrmContr")) {
      log.log("commitmentEventReceived type AbortGPGPMechFrmContr" + e.getID(),
          2, FAC_GPGPMECH);
      processAbortGPGPMechFrmContr(e);
      stopOperation();
      return;
    }

    if (e.getType().equals("AbortGPGPMechFrmFSM")) {
      log.log("commitmentEventReceived type AbortGPGPMechFrmFSM" + e.getID(),
          2, FAC_GPGPMECH);
      processAbortGPGPMechFrmFSM(e);
      stopOperation();
      return;
    }

    // Accepted and RejectedFrmResp are handled only by the leader, which then detaches. Unlike the
    // abort cases there is no return, so processEventReceived still runs for the same event.
    if (e.getType().equals("Accepted") && imLeader) {
      log.log("commitmentEventReceived type Accepted" + e.getID(),
          2, FAC_GPGPMECH);
      processAccepted(e);
      stopOperation(); //the leader is done with it , she is waiting for the responder to do the things
    }

    if (e.getType().equals("RejectedFrmResp") && imLeader) {
      log.log("commitmentEventReceived type RejectedFrmResp" + e.getID(),
          2, FAC_GPGPMECH);
      processRejectedFrmResp(e);
      stopOperation();
    }

    // Every event that matched cid and was not an abort reaches the subclass here, including
    // Accepted events received by a responder.
    processEventReceived(e);

  } //coordinateEventReceived

  /**
   * Controller abort. The leader reports NegAborted with the structure without the commitment,
   * falling back to a fresh clone from the CONTAEMS table when the subclass yields none. The
   * modified flag is imLeader, so it is true here.
   */
  protected void processAbortGPGPMechFrmContr(CoordinateEvent ce) {
    if (imLeader) {
      UtilQualPair wo = getUtilQualWoComm(conditional, (Method) nlm);
      Taems woComm = wo == null ? null : wo.getTaems();
      if (woComm == null) {
        woComm = getCondTaems(condKey);
      } //make sure something is send
      GPGPEvent ge = new GPGPEvent(this, negMethName, "NegAborted", 0, woComm, imLeader);
      ge.setCoordinateID(cid);
      gpgpEventSent(ge);
    }
    else {
      // The responder instead notifies the coordinate side. The incoming event is reused, carrying
      // only initComm, typed "AbortFSM" and given the REJECTED ID.
      Taems infoTaems = new Taems();
      infoTaems.addCommitment(initComm);
      ce.setTaems(infoTaems);
      ce.setType("AbortFSM");
      ce.setID(CoordinateEvent.REJECTED);
      startFireEvent(ce);
    }
  }

  /**
   * FSM abort. Both roles report NegAborted to the GPGP listeners, and the leader swaps in the
   * structure without the commitment when the subclass supplies one. The structure is flagged as
   * modified only for the leader.
   */
  protected void processAbortGPGPMechFrmFSM(CoordinateEvent ce) {
    Taems cond = getCondTaems(condKey);
    if (imLeader) {
      UtilQualPair condWo = getUtilQualWoComm(cond, (Method) nlm);
      if (condWo != null && condWo.getTaems() != null) {
        cond = condWo.getTaems();
      }
    }
    GPGPEvent ge = new GPGPEvent(this, negMethName, "NegAborted", 0, cond, imLeader);
    ge.setCoordinateID(cid);
      // Only the leader attaches statistics. For example, with iters 3 the text is the mechanism
      // name followed by ",Abort, iters = 3" and then the utility figures.
      if (imLeader) {
        String resultsString = getName() + ",Abort, iters = " + String.valueOf(
            iters) + ", combined util w/o commitment =" +
            String.valueOf(combOrigUtility) +
            ", combined util w/ commitment = " +
            String.valueOf(combCommUtility) +
            ", combined marginal util = " + String.valueOf(combMargUtility) +
            ", negotiation duration = " + String.valueOf(negDuration);
        ge.setResults(resultsString);
      }
      gpgpEventSent(ge);
  }

  /**
   * Accept always reports a fresh clone of the stored conditional, with the caller's modified flag
   * and results text; ce is not read.
   */
  protected void negAccept(CoordinateEvent ce, boolean modified, String
                           resultsString) {
    GPGPEvent ge = new GPGPEvent(this, negMethName, "NegAccepted", 0, getCondTaems(condKey), modified);
    ge.setCoordinateID(cid);
    ge.setResults(resultsString);
    gpgpEventSent(ge);
  }

  /**
   * Mirrors negAccept, but the leader first substitutes the structure without the commitment when
   * the subclass can build one.
   */
  protected void negReject(CoordinateEvent ce, boolean modified, String
                           resultsString) {
    Taems cond = getCondTaems(condKey);
    if (imLeader) {
      UtilQualPair condWo = getUtilQualWoComm(cond, (Method) nlm);
      if (condWo != null && condWo.getTaems() != null) {
        cond = condWo.getTaems();
      }
    }
    GPGPEvent ge = new GPGPEvent(this, negMethName, "NegRejected", 0, cond, modified);
    ge.setCoordinateID(cid);
    ge.setResults(resultsString);
    gpgpEventSent(ge);
  }

  protected abstract void processEventReceived(CoordinateEvent ce);

  public String getName() {
    return name;
  }

  /* Event firing code */

  private boolean ev_firing = false;
  /**
   * Queue and reentrancy flag for coordinate events; ev_lock serializes the draining loop.
   */
  private Vector ev_queue = new Vector();
  private Integer ev_lock = new Integer(0);

  /**
   * If an event is fired while a drain is running, it is only queued. The outer loop then delivers
   * it after the current one, so a listener that fires back does not recurse. Only the event that
   * starts a drain is stamped with the state's "Time".
   */
  protected void startFireEvent(AgentEvent event) {
    ev_queue.addElement(event);
    if (ev_firing) {
      return;
    }
    synchronized (ev_lock) {
      int time = ( (Integer) state.getProperty("Time")).intValue();
      event.setTime(time);
      ev_firing = true;
      while (!ev_queue.isEmpty()) {
        AgentEvent ev = (AgentEvent) ev_queue.firstElement();
        ev_queue.removeElement(ev);
        fireEvent(ev);
      }
      ev_firing = false;
    }
  } //startFireEvent

  /**
   * Each event reaches at most the first listener in the vector, as either a received or a sent
   * notification. An inactive event reaches none.
   */
  private void fireEvent(AgentEvent event) {

    CoordinateEvent e = (CoordinateEvent) event;
    Enumeration listenersEnum = listeners.elements();
    log.log("GPGPMech component firing a coordinate event", 0, FAC_GPGPMECH);
    while (listenersEnum.hasMoreElements()) {
      CoordinateEventListener l = (CoordinateEventListener) listenersEnum.
          nextElement();
      if (!e.isActive()) {
        break;
      }
      if (e.wasReceived()) {
        l.coordinateEventReceived(e);
        break;
      }

      if (e.wasSent()) {
        l.coordinateEventSent(e);
        break;
      }
    }
    log.log("GPGPMech component fired a coordinate event", 0, FAC_GPGPMECH);
  } //fireEvent

  /**
   * Terminates the operation of this mechanism, together with the listener
   * vector that positions this mechanism in the GPGP controller
   */
  protected void stopOperation() {
    // Detaches this mechanism from each of its coordinate listeners that is also a producer.
    // gpgpListeners are left intact, so outcome events sent afterwards still reach the controller.
    Enumeration listenersEnum = listeners.elements();
    while (listenersEnum.hasMoreElements()) {
      Object listEl = listenersEnum.nextElement();
      if (listEl instanceof CoordinateEventProducer) {
        ( (CoordinateEventProducer) listEl).removeCoordinateEventListener(this);
      }
    }
  }

  /**
   * Returns the updated conditional Taems structure. It is at the same time
   * configures internal structures with its particular struc. Some methods in
   * the structure may have been changed by the scheduler, and in that case some
   * may have additional outcomes as well.
   */
  public Taems getCondTaemsOf(TaskBase m) { //m must not be clear TaskBase, but come from MLCSched
    // If condKey is in the CONTAEMS table, conditional becomes a clone but the table's own
    // instance is returned. Otherwise the first entry in key enumeration whose structure contains
    // m becomes the new condKey, and its clone is stored and returned. The result is null when no
    // entry contains m.
    Hashtable ht = (Hashtable) state.getProperty(SimpleTaemsReader.CONTAEMS);

    //first try the condKey in the htable
    Taems origCond = (Taems) ht.get(condKey);
    if (origCond == null) { //the condkey is no longer in NEW method (mot cloned yet),
    // find the new key
      Enumeration e = ht.keys();
      while (e.hasMoreElements()) {

        String key = (String) e.nextElement();
        Taems t = (Taems) ht.get(key);
        if (t.findNode(m) != null) {
          condKey = key;
          conditional = (Taems) t.clone();
          return conditional;
        }
      }
    }
    else {
      conditional = (Taems) origCond.clone();
      return origCond;
    }

    return null;
  } //getCondTaemsOf

  protected Schedule getCurrSchedule() {
    // Refreshes the cached schedule from the agent state on every call.
    currSchedule = (Schedule) state.getProperty("Schedule");
    return currSchedule;
  }

  /**
   * Every hit replaces conditional with a new clone, discarding earlier edits to it. A missing key
   * returns null and leaves conditional unchanged.
   */
  protected Taems getCondTaems(String key) {
    Hashtable ht = (Hashtable) state.getProperty(SimpleTaemsReader.CONTAEMS);
    Taems origCond = (Taems) ht.get(key);
    if (origCond == null) {
      return null;
    }
    conditional = (Taems) origCond.clone();
    return conditional;
  }

  /**
   * Sums the average quality of each element's most likely outcome, skipping elements with no
   * method or no outcome. For example, averages 3 and 4.5 give 7.5, and a null schedule gives 0.
   */
  protected float getSimpleQuality(Schedule s) {
    if (s == null) {
      log.log("GPGPMech.getSimpleQuality: null schedule passed", 1,
          FAC_GPGPMECH);
      return 0;
    }
    float quality = 0;
    Enumeration e = s.getElements();
    while (e.hasMoreElements()) {
      ScheduleElement schElement = (ScheduleElement) e.nextElement();
      Method m = schElement.getMethod();
      if (m == null) {
        log.log(
            "GPGPMech.getSimpleQuality: null method in a schedule element " +
            schElement.getLabel(), 1, FAC_GPGPMECH);
        continue;
      }
      Outcome outc = m.getMostLikelyOutcome();
      if (outc == null) {
        log.log("GPGPMech.getSimpleQuality: null outcome in method " +
                m.getLabel(), 1, FAC_GPGPMECH);
        continue;
      }

      Distribution qual = outc.getQuality();
      quality +=
          qual.calculateAvg();
    }
    return quality;
  } //getSimpleQuality

  /**
   * Weighted sum of quality, cost and duration gains. It returns 0 when the schedule, its cost or
   * its duration is missing.
   */
  protected float calcUtility(float quality, Schedule s) {
    if (s == null) {
      return 0;
    }
    if (s.getCost() == null) {
      return 0;
    }
    if (s.getDuration() == null) {
      return 0;
    }
    // A zero threshold is replaced by 1 only as a divisor; the cost and duration gains still
    // subtract from the raw threshold.
    float qualThresh = (float) 1.0;
    if (crit.getQualityThreshold().floatValue() != 0) {
      qualThresh = crit.getQualityThreshold().floatValue();
    }
    else {
      log.log(
          "GPGPMech.calcUtility: crit.getQualityThreshold()."
          + "floatValue() is 0, dividing by 1 instead", 1, FAC_GPGPMECH);
    }
    float costThresh = (float) 1.0;
    if (crit.getCostThreshold().floatValue() != 0) {
      costThresh = crit.getCostThreshold().floatValue();
    }
    else {
      log.log("GPGPMech.calcUtility: crit.getCostThreshold()."
              + "floatValue() is 0, dividing by 1 instead", 1, FAC_GPGPMECH);
    }
    float durThresh = (float) 1.0;
    if (crit.getDurationThreshold().floatValue() != 0) {
      durThresh = crit.getDurationThreshold().floatValue();
    }
    else {
      log.log("GPGPMech.calcUtility: crit.getDurationThreshold()" +
              ".floatValue() is 0, dividing by 1 instead", 1, FAC_GPGPMECH);
    }
    // Example: quality 10 with threshold 5 gives 2. Cost threshold 20 and average cost 12 give
    // 0.4. Duration threshold 0 and average duration 8 give -8. Weights 0.5, 0.3 and 0.2 yield 1 +
    // 0.12 - 1.6 = -0.48.
    float qualityGain = quality / qualThresh;
    float costGain = (crit.getCostThreshold().floatValue() - s.getCost().calculateAvg())
        / costThresh;
    float durationGain =
        (crit.getDurationThreshold().floatValue() -
         s.getDuration().calculateAvg()) / durThresh;
    float utility =
        qualityGain * crit.getGoodnessQuality().floatValue() +
        costGain * crit.getGoodnessCost().floatValue() +
        durationGain * crit.getGoodnessDuration().floatValue();
    return utility;
  } //calcUtility

  /**
   * An MLCSchedule is searched by label directly. Other schedules are scanned for the first
   * element whose method label equals m's, returning null if none matches.
   */
  protected ScheduleElement findSchedEl(Method m, Schedule s) {
    if (s instanceof MLCSchedule) {
      return ( (MLCSchedule) s).getScheduleElement(m.getLabel());
    }
    Vector schedEls = s.getScheduleElements();
    for (int i = 0; i < schedEls.size(); i++) {
      ScheduleElement schedEl = (ScheduleElement) schedEls.elementAt(i);
      if (schedEl.getMethod().getLabel().equals(m.getLabel())) {
        return schedEl;
      }
    }
    return null;
  }

  private int getTime() {
    return ( (Integer) state.getProperty("Time")).intValue();
  }

  //internal class used to pass() util/qual values of max. schedule
  class UtilQualPair {
    /**
     * Holder returned by getUtilQualWoComm: a utility, a quality and the Taems they were computed
     * on.
     */
    private float utility, quality;
    private Taems taems;

    public UtilQualPair(float utility, float quality, Taems taems) {
      this.utility = utility;
      this.quality = quality;
      this.taems = taems;
    }

    public float getUtility() {
      return utility;
    }

    public float getQuality() {
      return quality;
    }

    public Taems getTaems() {
      return taems;
    }
  }

  /*   ***************************   gpgp events */

  /**
   * Add a listener for this component
   */
  public void addGPGPEventListener(GPGPEventListener l) {
    gpgpListeners.add(l);
  }

  /**
   * Remove a listener from this component
   */
  public void removeGPGPEventListener(GPGPEventListener l) {
    gpgpListeners.remove(l);
  }

  /**
   * Same queue-and-flag scheme as for coordinate events, with its own queue and lock, so the two
   * delivery loops never wait on each other's lock.
   */
  private boolean gpgpFiring = false;
  private Vector gpgpQueue = new Vector();
  private Integer gpgpLock = new Integer(0);

  /**
   * Unlike fireEvent, each queued GPGP event goes to every registered GPGP listener.
   */
  public void gpgpEventSent(GPGPEvent e) {

    gpgpQueue.addElement(e);

    if (gpgpFiring) {
      return;
    }

    synchronized (gpgpLock) {

      // Only the event that starts the drain is stamped with the current time.
      int time = getTime();
      e.setTime(time);

      gpgpFiring = true;

      while (!gpgpQueue.isEmpty()) {
        GPGPEvent ev = (GPGPEvent) gpgpQueue.firstElement();
        gpgpQueue.removeElement(ev);
        Enumeration gpgpListenersEnum = gpgpListeners.elements();
        while (gpgpListenersEnum.hasMoreElements()) {
          GPGPEventListener listener = (GPGPEventListener)
              gpgpListenersEnum.nextElement();
          listener.gpgpEventReceived(ev);
        }
      }
      gpgpFiring = false;
    } //synchronized
  } //gpgpEventSent
}
