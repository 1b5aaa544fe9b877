/*
 * Builds one agent's components once and shares them across all tests, together with the event
 * list and the outbox. Each test starts with both lists empty but inherits any machine still left
 * in fsmc.fsms. The helpers stand in for the outside world: send for the problem solver, receive
 * for a message from B, and pulse for the passing of agent time. The tests cover C# requests from
 * both sides, a D# broadcast that times out, the flag arithmetic of event ids, and a single-shot
 * enables negotiation whose responder runs beside fsmc and reports to a local list.
 */
package agent.coordinate;

import static org.junit.Assert.*;

import agent.base.AgentComponent;
import agent.mass.State;
import agent.simplest.Communicate;
import agent.simplest.Log;
import agent.simplest.MessageEvent;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import taems.Agent;
import taems.Commitment;
import taems.Taems;

import utilities.KQMLMessage;
import utilities.Message;

/**
 * The rules of the state machines and of FSMCoordination, in agent "A" whose Communicate keeps
 * what it is given to send.
 */
public class FSMCoordinationTest {

  /**
   * Nothing leaves the JVM. Each outgoing message is recorded in order and reported as sent, so
   * tests read what the machines said from sent.
   */
  public static class Outbox extends Communicate {
    Vector<KQMLMessage> sent = new Vector<>();
    public boolean sendMessage(Message m) {
      sent.add((KQMLMessage) m);
      return true;
    }
  }

  static Log log;
  static State state;
  static Outbox out;
  static FSMCoordination fsmc;
  /**
   * Collects, in arrival order, what FSMCoordination hands to the problem solver's listeners.
   */
  static Vector<CoordinateEvent> got = new Vector<>();

  @BeforeClass
  public static void setUp() {
    System.setProperty("Name", "A");
    // A list already given on the command line is kept; otherwise the machines these tests need
    // are named.
    if (System.getProperty(FSMCoordination.FSMCLASSES) == null) System.setProperty(FSMCoordination.FSMCLASSES, "agent.coordinate.CSharpInitiator, agent.coordinate.CSharpResponder, "
        + "agent.coordinate.DSharpInitiator, agent.coordinate.DSharpResponder, agent.coordinate.TSE_Mech4_Ini");
    log = new Log();
    state = new State();
    out = new Outbox();
    fsmc = new FSMCoordination();
    // Each component State lists is initialised before the listener is added and before any test
    // runs.
    for (Enumeration e = State.components(); e.hasMoreElements(); ) ((AgentComponent) e.nextElement()).init();
    fsmc.addCoordinateEventListener(new CoordinateEventListener() {
        public void coordinateEventReceived(CoordinateEvent e) { got.add(e); }
        public void coordinateEventSent(CoordinateEvent e) {}
      });
  }

  @Before
  public void clear() {
    // Only the lists are reset; machines are not, so a test that leaves one alive affects the
    // next.
    got.clear();
    out.sent.clear();
  }

  /**
   * Builds a commitment from B to the given agent for quantity 2. With est 10 and satisfied 20 the
   * Need request carries 10 10, which is start and length.
   */
  static Commitment commitment(long id, String resource, String to, int est, int deadline, int satisfied) {
    Commitment c = new Commitment("Resource", resource, new Agent("B"), new Agent(to), null, 0, 1f, est, deadline, satisfied);
    c.setID(id);
    c.setResource(resource);
    c.setQuantity(2);
    return c;
  }

  /** The problem solver sends an event of the type with the commitment. */
  static void send(String type, Commitment c) {
    Taems t = new Taems();
    t.addCommitment(c);
    // The commitment id becomes the coordinate id, and it comes back as the request's reply-with,
    // e.g. 7.
    CoordinateEvent ce = new CoordinateEvent(fsmc, type, CoordinateEvent.POSED, t);
    ce.setCoordinateID(c.getID());
    fsmc.coordinateEventSent(ce);
  }

  /** A message from B arrives. */
  static void receive(String performative, String content, String to) {
    KQMLMessage m = new KQMLMessage(performative, content, to);
    m.setSourceAddr("B");
    // The message arrives as if through the outbox, with B as its sender.
    fsmc.messageReceived(new MessageEvent(out, m, null, 1));
  }

  /**
   * Timeouts in these tests count these steps: with deadline 3, nothing happens for two pulses and
   * the initiator answers on the third.
   */
  static void pulse(int n) {
    for (int i = 0; i < n; i++) {
      state.pulse();
      fsmc.pulse();
    }
  }

  @Test
  public void labelsMatchBySourceAndTypeAndAQueuedEventIsTakenOnce() {
    FSMEvent e = new FSMEvent(this, "CSharp", 0, 1);
    assertTrue(e.matchLabel("event:CSharp") && e.matchLabel("*:CSharp"));
    assertFalse(e.matchLabel("msg:CSharp") || e.matchLabel("event:Need"));
    KQMLFSMEvent m = new KQMLFSMEvent(this, new KQMLMessage("ask", "(Priority 3 7)", "A"));
    assertTrue(m.matchLabel("msg:Priority") && m.matchLabel("*:Priority"));
    assertFalse(m.matchLabel("event:Priority"));

    FSM fsm = new CSharpResponder(log, state, fsmc);
    fsm.fsmEventReceived(e);
    fsm.fsmEventReceived(m);
    // The responder queues only the message; the bare CSharp event is dropped.
    assertEquals(1, fsm.recvEvents.size()); // a responder queues no CSharp
    assertFalse(fsm.Event("event:Priority"));
    // A label without a source matches the queued message and makes it current; the content after
    // its first word is "3 7".
    assertTrue(fsm.Event("Priority"));
    assertEquals("3 7", fsm.currentmsg.contentData());
    // The event was taken by the previous call, so the same label no longer matches.
    assertFalse(fsm.Event("Priority"));
  }

  @Test
  public void initiatorAsksAndReportsARefusalAsRejectedThenIsDropped() {
    send("CSharp", commitment(7, "R", "B", 10, 50, 20));
    assertEquals(1, fsmc.fsms.size());
    KQMLMessage need = out.sent.get(0);
    assertEquals("B", need.getDestAddr());
    assertEquals("(Need R 0 2.0 2.0 10 10 7)", need.getContent());
    assertEquals("7", need.getField("reply-with"));

    receive("reply", "(NotAccept R 7)", "A");
    // The refusal only reaches the listeners on the next pulse.
    assertTrue(got.isEmpty());
    pulse(1);
    CoordinateEvent r = got.get(0);
    assertEquals("Rejected", r.getType());
    assertEquals(CoordinateEvent.REJECTED, r.getID());
    assertTrue(r.wasReceived());
    assertEquals(new Long(7), r.getCoordinateID());
    // The fsm id tells which kind of machine produced the event.
    assertEquals(CSharpInitiator.getFsmID(), r.getFsmID());
    assertTrue(fsmc.fsms.isEmpty());
  }

  @Test
  public void initiatorTimesOutAtTheEndOfItsWindow() {
    send("CSharp", commitment(8, "R", "B", 10, 3, 20));
    pulse(2);
    assertTrue(got.isEmpty());
    pulse(1);
    assertEquals("Rejected", got.get(0).getType());
    assertTrue(fsmc.fsms.isEmpty());
  }

  @Test
  public void anAcceptedCommitmentEndsAtItsSatisfiedTimeAndItsIDCanBeAskedAgain() {
    int now = ((Integer) state.getProperty("Time")).intValue();
    // Satisfied at now + 2, so three pulses take the machine past it. After the machine is
    // dropped, id 9 can start a fresh request, which becomes the second message sent.
    send("CSharp", commitment(9, "R", "B", 10, 50, now + 2));
    receive("reply", "(Accept R 9)", "A");
    pulse(3);
    assertEquals("Accepted", got.get(0).getType());
    assertTrue(fsmc.fsms.isEmpty());
    send("CSharp", commitment(9, "R", "B", 10, 50, now + 20));
    assertEquals(2, out.sent.size());
    // Refusing the second request drops that machine too, so no machine is left for later tests.
    receive("reply", "(NotAccept R 9)", "A");
    pulse(1);
  }

  @Test
  public void responderPosesOnlyRequestsToThisAgentAndSendsTheAnswer() {
    // A request to another agent and an error bounce of our own request both start no machine and
    // pose nothing.
    receive("ask", "(Need R 0 2.0 2.0 10 5 9)", "C");
    receive("error", "(Need R 0 2.0 2.0 10 5 9)", "A"); // our own request, bounced
    assertTrue(got.isEmpty() && fsmc.fsms.isEmpty());

    // The reply-with 9 comes back as in-reply-to on the answer.
    KQMLMessage need = new KQMLMessage("ask", "(Need R 0 2.0 2.0 10 5 9)", "A");
    need.addField("reply-with", "9");
    need.setSourceAddr("B");
    fsmc.messageReceived(new MessageEvent(out, need, null, 1));
    CoordinateEvent posed = got.get(0);
    assertEquals(CoordinateEvent.POSED, posed.getID());
    assertEquals(CSharpResponder.getFsmID(), posed.getFsmID());
    Commitment c = (Commitment) posed.getTaems().getCommitments().nextElement();
    assertEquals("B", c.getFromAgent().getLabel());
    // The time satisfied is rebuilt as start 10 plus length 5.
    assertEquals(15, c.getTimeSatisfied());

    // This answer carries no coordinate id and no structure, yet it still reaches the one
    // responder alive; its message goes out on the next pulse.
    fsmc.coordinateEventSent(new CoordinateEvent(this, "PSNotAccepted", 0, null));
    pulse(1);
    KQMLMessage answer = out.sent.get(0);
    assertEquals("(NotAccept R 9)", answer.getContent());
    assertEquals("B", answer.getDestAddr());
    assertEquals("9", answer.getField("in-reply-to"));
    assertTrue(fsmc.fsms.isEmpty());
  }

  @Test
  public void idsKeepTheOutcomeFlagsAndTellTheDirection() {
    // getID keeps the OR of the flags as given, and wasSent and wasReceived read the direction
    // from them.
    CoordinateEvent e = new CoordinateEvent(this, "CSharp", CoordinateEvent.POSED | CoordinateEvent.ACCEPTED, null);
    assertEquals(17, e.getID());
    assertTrue(e.wasSent());
    e.setID(CoordinateEvent.TIMEOUT | CoordinateEvent.RECEIVED);
    assertEquals(65536, e.getID());
    assertTrue(e.wasReceived());
    assertEquals(CoordinateEvent.CANCELED, FSMCoordination.idOf("Canceled", 1));
    // For Release, idOf yields the id that was passed in.
    assertEquals(1, FSMCoordination.idOf("Release", 1));
  }

  @Test
  public void dsharpTimeoutHoldsTheOverlappingCommitmentsOnTheResource() {
    // A D# request goes to every agent ("*") as a DNeed.
    send("DSharp", commitment(11, "R", "*", 10, 3, 20));
    KQMLMessage request = out.sent.get(0);
    assertEquals("*", request.getDestAddr());
    assertEquals("DNeed", request.contentWord());
    // Each incoming DNeed is posed to the problem solver by a responder of its own, so there are
    // three Posed events.
    receive("ask", "(DNeed " + commitment(12, "R", "*", 15, 3, 25) + ")", "*");
    receive("ask", "(DNeed " + commitment(13, "R", "*", 20, 3, 30) + ")", "*"); // after ours
    receive("ask", "(DNeed " + commitment(14, "S", "*", 10, 3, 20) + ")", "*"); // another resource
    assertEquals(3, got.size());
    for (CoordinateEvent p : got) {
      assertEquals(CoordinateEvent.POSED, p.getID());
      assertEquals(DSharpResponder.getFsmID(), p.getFsmID());
    }

    // After the deadline, the timeout carries our commitment (10 to 20) and 12 (15 to 25) on the
    // same resource. It leaves out 13, which starts at 20 as ours ends, and 14, which is on S.
    pulse(5);
    CoordinateEvent t = got.get(3);
    assertEquals(CoordinateEvent.TIMEOUT, t.getID());
    assertEquals(DSharpInitiator.getFsmID(), t.getFsmID());
    assertEquals(new Long(11), t.getCoordinateID());
    Enumeration e = t.getTaems().getCommitments();
    assertEquals(11, ((Commitment) e.nextElement()).getID());
    assertEquals(12, ((Commitment) e.nextElement()).getID());
    assertFalse(e.hasMoreElements());
    assertTrue(fsmc.fsms.isEmpty());
  }

  /**
   * Single-shot enables: this agent's initiator asks A (itself: the responder is driven by hand)
   * for the commitment; the responder reads it from the request and hands its problem solver
   * EvalComm, then sends the answer the solver gives (Lead: a Leader message).
   */
  static FSM requestEnables(long id, Vector<FSMEvent> resp) {
    // An SSE commitment from A to B, tagged with its source method. The request goes to A itself,
    // so the responder can be run by hand on it.
    Commitment c = new Commitment("SSE", "deadline", new Agent("A"), new Agent("B"), null, 1, 10f, -1, 35, -1);
    c.setID(id);
    c.setAttribute("sourceMethodName", "BuildWall");
    send("SSEnablesIni", c);
    KQMLMessage request = out.sent.lastElement();
    assertEquals("A", request.getDestAddr());
    assertEquals("" + id, request.getField("reply-with"));
    // The responder reports to resp instead of fsmc; one step hands its problem solver EvalComm.
    FSM tse = (FSM) TSE_Mech4_Resp.initiate(new KQMLFSMEvent(fsmc, request), log, state, resp::add);
    tse.step();
    assertEquals("EvalComm", resp.get(0).getType());
    assertEquals(c.toString(), resp.get(0).getTaems().getCommitment().toString());
    return tse;
  }

  static FSMEvent answer(FSM tse, String type, Vector<FSMEvent> resp) {
    // The problem solver answers with the structure it was given, marked with utility -1 so the
    // tests can see that same structure come back.
    FSMEvent e = new FSMEvent(fsmc, type, 0, 0);
    e.setTaems(resp.get(0).getTaems());
    e.getTaems().getCommitment().setAttribute("commRespUtility", new Float(-1));
    tse.fsmEventReceived(e);
    tse.step();
    FSMEvent m = resp.lastElement();
    // The responder's last event is the message it sends; it is fed to fsmc as if received, and
    // one pulse lets the initiator act on it.
    fsmc.messageReceived(new MessageEvent(out, ((KQMLFSMEvent) m).getMessage(), null, 1));
    pulse(1);
    return m;
  }

  @Test
  public void aLeaderIsAnsweredAndItsCommitmentAccepted() {
    Vector<FSMEvent> resp = new Vector<>();
    FSM tse = requestEnables(21, resp);
    // Lead produces a Leader message. The initiator then reports Accepted with the marked
    // structure and sends (Accept) in reply to 21.
    assertEquals("Leader", ((KQMLFSMEvent) answer(tse, "Lead", resp)).getMessage().contentWord());
    CoordinateEvent accepted = got.get(0);
    assertEquals("Accepted", accepted.getType());
    assertEquals(CoordinateEvent.ACCEPTED, accepted.getID());
    assertEquals(new Long(21), accepted.getCoordinateID());
    assertEquals(-1f, accepted.getTaems().getCommitment().getAttribute("commRespUtility"));
    KQMLMessage accept = out.sent.lastElement();
    assertEquals("(Accept)", accept.getContent());
    assertEquals("21", accept.getField("in-reply-to"));
    // Handing the Accept to the responder yields AcceptedFrmIni and brings it to its final state.
    tse.fsmEventReceived(new KQMLFSMEvent(fsmc, accept));
    tse.step();
    assertEquals("AcceptedFrmIni", resp.lastElement().getType());
    assertTrue(tse.final_state() && fsmc.fsms.isEmpty());
  }

  @Test
  public void theResponderRejectionReachesTheProblemSolverAsRejectedFrmResp() {
    Vector<FSMEvent> resp = new Vector<>();
    FSM tse = requestEnables(22, resp);
    // A responder's Rejected goes out as Reject, and the initiator reports it as RejectedFrmResp.
    assertEquals("Reject", ((KQMLFSMEvent) answer(tse, "Rejected", resp)).getMessage().contentWord());
    CoordinateEvent rejected = got.get(0);
    assertEquals("RejectedFrmResp", rejected.getType());
    assertEquals(CoordinateEvent.REJECTED, rejected.getID());
    assertEquals(-1f, rejected.getTaems().getCommitment().getAttribute("commRespUtility"));
    assertTrue(tse.final_state() && fsmc.fsms.isEmpty());
  }

  @Test
  public void theInitiatorsRejectionOfALeaderReachesTheProblemSolverWithItsCommitment() {
    Vector<FSMEvent> resp = new Vector<>();
    FSM tse = requestEnables(23, resp);
    answer(tse, "Lead", resp);
    // The initiator's refusal is written by hand, in reply to 23, and sent to the responder after
    // it has led.
    KQMLMessage reject = new KQMLMessage("tell", "(Reject)", "A");
    reject.addField("in-reply-to", "23");
    tse.fsmEventReceived(new KQMLFSMEvent(fsmc, reject));
    tse.step();
    FSMEvent rejected = resp.lastElement();
    assertEquals("Rejected", rejected.getType());
    assertEquals(23, rejected.getTaems().getCommitment().getID());
    tse.fsmEventReceived(rejected); // matched by its commitment
  }
}
