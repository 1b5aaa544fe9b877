/*
 * Runs GPGP mechanisms under agent A's controller. The setup builds A's components once, with a
 * Communicate that keeps outgoing messages and a controller that records each GPGP event. It then
 * builds A's conditioned structures and schedules Dinner. Each test builds an Example over
 * Buy_Bread; constructing it starts the negotiation. The test then drives it with Baker's replies
 * or with abort events, and checks what ends up in sent, seen and got. Those three static vectors
 * are shared by every test and emptied before each one.
 */
package agent.gpgp2;

import static org.junit.Assert.*;

import agent.base.AgentComponent;
import agent.coordinate.CoordinateEvent;
import agent.coordinate.FSMCoordination;
import agent.coordinate.FSMEvent;
import agent.coordinate.FSMEventListener;
import agent.mass.Scheduler;
import agent.mass.SimpleTaemsReader;
import agent.mass.State;
import agent.simplest.Communicate;
import agent.simplest.Log;
import agent.simplest.MessageEvent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import taems.Agent;
import taems.Commitment;
import taems.Method;
import taems.Node;
import taems.Schedule;
import taems.ScheduleElement;
import taems.Taems;
import taems.TaskBase;

import utilities.KQMLMessage;
import utilities.Message;

/**
 * GPGP mechanisms under the controller of agent "A", whose conditioned structure "Dinner" (read
 * with MultiTaems on) holds Buy_Bread, a method of agent Baker.  A's Communicate keeps what it is
 * given to send; Baker's replies are handed to FSMCoordination.
 */
public class GPGPMechTest {

  /** An example mechanism: asks the method's agent for it over C#, and tells what it is worth. */
  static class Example extends GPGPMech {
    Example(GPGPController c, TaskBase nlm, CoordinateEvent ce, String condKey) {
      super(c, nlm, ce, condKey);
      // A responder arrives with the commitment it was asked for, so the first commitment of its
      // event becomes initComm; a leader builds its own in getInitCoordEvt.
      if (ce.getType().equals("StartedResp")) initComm = (Commitment) ce.getTaems().getCommitments().nextElement();
    }
    protected void assignName() { name = "Example"; }
    public Taems enforceModAccept(Taems t) { return t; }
    /**
     * The commitment takes its start and finish from where the current schedule puts the method.
     * With Buy_Bread at 30-40 and negotiation 5, the first message is "(Need Buy_Bread 1 0.0 0.0
     * 30 10 5)".
     */
    protected CoordinateEvent getInitCoordEvt() {
      // Baker is to run it when it is scheduled, and has 10 ticks to answer
      ScheduleElement se = findSchedEl((Method) nlm, currSchedule);
      initComm = new Commitment(negMethName, negMethName, localAgent, nlm.getAgent(), null, 1, 0, se.getStart(), 10, se.getFinish());
      initComm.setID(cid);
      Taems t = new Taems();
      t.addCommitment(initComm);
      CoordinateEvent ce = new CoordinateEvent(this, "CSharp", CoordinateEvent.POSED, t);
      // The event carries cid; later events for this negotiation, such as fsmAbort(cid), are
      // matched by that id, so fsmAbort(99) reaches no mechanism.
      ce.setCoordinateID(cid);
      return ce;
    }
    /**
     * Returns null while noWoComm is set. Otherwise it cuts the method's node out of the structure
     * it is given, reschedules that structure and scores the first schedule. The structure is
     * changed in place and returned in the pair.
     */
    protected UtilQualPair getUtilQualWoComm(Taems withComm, Method m) {
      if (noWoComm) return null;
      TaskBase x = (TaskBase) withComm.findNode(m);
      x.excise();
      withComm.removeNode(x);
      Schedule s = evaluateTaems(withComm, true).getFirstSchedule();
      float q = getSimpleQuality(s);
      return new UtilQualPair(calcUtility(q, s), q, withComm);
    }
    protected void processAccepted(CoordinateEvent ce) {
      // Marginal utility is the current schedule's utility minus that of the conditioned structure
      // without the method: 2.2917 - 2.125 = 0.1667 for Dinner.
      combMargUtility = calcUtility(getSimpleQuality(currSchedule), currSchedule)
          - getUtilQualWoComm(getCondTaems(condKey), (Method) nlm).getUtility();
      negAccept(ce, false, getName() + ",Accept, marginal util = " + combMargUtility);
    }
    protected void processRejectedFrmResp(CoordinateEvent ce) { negReject(ce, true, getName() + ",Reject"); }
    protected void processEventReceived(CoordinateEvent ce) {}
  }

  /** Sees the events offered to the state machines. */
  public static class Seen {
    /**
     * Named in FSMClasses, so it is offered the same events as CSharpInitiator; it records each in
     * seen, in order.
     */
    public static Object initiate(FSMEvent e, Log l, State s, FSMEventListener x) {
      seen.add(e);
      return null;
    }
  }

  /**
   * Static, so a test that sets it must reset it, as the last test does in finally.
   */
  static boolean noWoComm = false;
  static State state;
  static FSMCoordination fsmc;
  static GPGPController controller;
  /**
   * Filled by the Communicate built in setUp; sendMessage always answers true, the result of
   * Vector.add.
   */
  static Vector<KQMLMessage> sent = new Vector<>();
  static Vector<FSMEvent> seen = new Vector<>();
  /**
   * Filled by the controller subclass before the controller handles each event.
   */
  static Vector<GPGPEvent> got = new Vector<>();

  @BeforeClass
  public static void setUp() {
    // All properties are set before any component is built or initialised. FSMClasses names the
    // nested class by its binary name, with $.
    System.setProperty("Name", "A");
    System.setProperty("MultiTaems", "true");
    System.setProperty("DisplayTaems", "false");
    System.setProperty("ConTaems", "../002_agent/configs/dinner.ttaems");
    System.setProperty("FSMClasses", "agent.coordinate.CSharpInitiator, agent.gpgp2.GPGPMechTest$Seen");
    new Log();
    state = new State();
    new Communicate() {
      public boolean sendMessage(Message m) { return sent.add((KQMLMessage) m); }
    };
    SimpleTaemsReader reader = new SimpleTaemsReader();
    new Scheduler();
    fsmc = new FSMCoordination();
    controller = new GPGPController() {
      public void gpgpEventReceived(GPGPEvent e) {
        got.add(e);
        super.gpgpEventReceived(e);
      }
    };
    // Runs init once on each component State lists, after every component above exists.
    for (Enumeration e = State.components(); e.hasMoreElements(); ) ((AgentComponent) e.nextElement()).init();
    reader.makeConditionalStructure(true);
    // the problem solver schedules its conditioned view: Cook 0-25, Serve 25-30, Buy_Bread 30-40
    controller.evaluateTaems((Taems) ((Hashtable) state.getProperty(SimpleTaemsReader.CONTAEMS)).get("Dinner"), false);
  }

  @Before
  public void clear() {
    // The static vectors outlive each test, so they are emptied before each test for indices such
    // as got.get(0) to refer to that test alone.
    sent.clear();
    seen.clear();
    got.clear();
  }

  /** A mechanism over Buy_Bread for the negotiation cid, started by an event of the type. */
  static Example start(String type, long cid, Commitment c, String condKey) {
    // The label names the method under negotiation; the commitment is added only for a responder.
    Taems t = new Taems();
    t.setLabel("Buy_Bread");
    if (c != null) t.addCommitment(c);
    CoordinateEvent ce = new CoordinateEvent(controller, type, 0, t);
    ce.setCoordinateID(cid);
    // Buy_Bread belongs to agent Baker, so Baker is the destination of a leader's first message.
    return new Example(controller, new Method("Buy_Bread", new Agent("Baker")), ce, condKey);
  }

  static void fromBaker(String content) {
    // The reply is delivered as if from Baker. The two pulses after it let FSMCoordination act on
    // it before the test reads got.
    KQMLMessage m = new KQMLMessage("reply", content, "A");
    m.setSourceAddr("Baker");
    fsmc.messageReceived(new MessageEvent(fsmc, m, null, 1));
    state.pulse();
    fsmc.pulse();
  }

  /** A state machine gives up the negotiation cid. */
  static void fsmAbort(long cid) {
    // The event goes straight to FSMCoordination, as a state machine's own event would.
    FSMEvent abort = new FSMEvent(fsmc, "AbortGPGPMechFrmFSM", 0, 0);
    abort.setCoordinateID(cid);
    fsmc.fsmEventReceived(abort);
  }

  static void assertWithoutTheMethod(GPGPEvent e) {
    assertNull(e.getTaems().findNode(new Node("Buy_Bread")));
    assertNotNull(e.getTaems().findNode(new Node("Cook")));
  }

  /**
   * Negotiation 5 ends accepted with its marginal utility. Negotiation 6 is aborted by the
   * controller, which reports NegAborted without Buy_Bread; Baker's later accept for 6 adds
   * nothing.
   */
  @Test
  public void theLeaderAsksForTheMethodAndReportsAcceptanceThenTheControllerAbortsTheNext() {
    start("StartInit", 5, null, "Dinner");
    assertEquals("Baker", sent.get(0).getDestAddr());
    assertEquals("(Need Buy_Bread 1 0.0 0.0 30 10 5)", sent.get(0).getContent());
    fromBaker("(Accept Buy_Bread 5)");
    GPGPEvent e = got.get(0);
    assertEquals("NegAccepted", e.getType());
    assertEquals("Buy_Bread", e.getSourceName());
    assertEquals(new Long(5), e.getCoordinateID());
    // utility 1.8 + (20-7)/20*0.5 + (60-40)/60*0.5 with the bread, 1.5 + 0.375 + 0.25 without
    assertTrue(e.getResults(), e.getResults().startsWith("Example,Accept, marginal util = 0.1666"));

    Example m = start("StartInit", 6, null, "Dinner");
    controller.abort(m);
    assertEquals("NegAborted", got.get(1).getType());
    assertWithoutTheMethod(got.get(1));
    fromBaker("(Accept Buy_Bread 6)");
    assertEquals(2, got.size());
  }

  @Test
  public void anFSMAbortEndsTheLeaderWithItsResultsAndOtherNegotiationsAreIgnored() {
    // Only the matching id ends the leader; iters is 0 because Baker never answered.
    start("StartInit", 7, null, "Dinner");
    fsmAbort(99);
    assertTrue(got.isEmpty());
    fsmAbort(7);
    assertEquals(1, got.size());
    assertEquals("NegAborted", got.get(0).getType());
    assertTrue(got.get(0).getResults(), got.get(0).getResults().startsWith("Example,Abort, iters = 0,"));
    assertWithoutTheMethod(got.get(0));
  }

  @Test
  public void theControllerAbortsAResponderThroughItsStateMachine() {
    Commitment c = new Commitment("Buy_Bread", "Buy_Bread", new Agent("Baker"), new Agent("A"), null, 1, 0, 30, 10, 40);
    Example m = start("StartResp", 8, c, "Dinner");
    assertEquals("StartedResp", seen.get(0).getType());
    controller.abort(m);
    assertEquals("AbortFSM", seen.get(1).getType());
    assertEquals(CoordinateEvent.REJECTED, seen.get(1).getID());
    assertSame(c, seen.get(1).getTaems().getCommitments().nextElement());
    assertTrue(got.isEmpty());
  }

  @Test
  public void withoutTheConditionedStructureTheMechanismQuitsBeforeNegotiating() {
    // With no conditioned structure under Lunch, nothing reaches a state machine and no message is
    // sent.
    start("StartInit", 9, null, "Lunch");
    assertTrue(seen.isEmpty() && sent.isEmpty());
  }

  @Test
  public void aLeaderThatCannotTellTheStructureWithoutTheMethodStillReportsAbortsAndRejections() {
    noWoComm = true;
    try {
      controller.abort(start("StartInit", 10, null, "Dinner"));
      start("StartInit", 11, null, "Dinner");
      fsmAbort(11);
      start("StartInit", 12, null, "Dinner");
      FSMEvent reject = new FSMEvent(fsmc, "RejectedFrmResp", 0, 0);
      reject.setCoordinateID(12);
      fsmc.fsmEventReceived(reject);
      assertEquals(3, got.size());
      assertEquals("NegAborted NegAborted NegRejected", got.get(0).getType() + " " + got.get(1).getType() + " " + got.get(2).getType());
      for (GPGPEvent e : got) assertNotNull(e.getTaems().findNode(new Node("Buy_Bread")));
    } finally {
      noWoComm = false;
    }
  }
}
