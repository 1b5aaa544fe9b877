/*
 * These tests drive the task-assignment initiator and responder machines in the shared agent "A"
 * of FSMCoordinationTest, one tick at a time. fire posts a problem-solver event and then pulses
 * the state and the coordination once. receive delivers a KQML message from B and pulses the same
 * way. Each test then checks the single outgoing message and the CoordinateEvent left in got. The
 * tests share one fsmc, so each negotiation uses its own ids (100s, 200s, 300s, 400) and checks
 * that fsmc.fsms is empty once its machines end.
 */
package agent.coordinate;

import static org.junit.Assert.*;

import agent.mass.State;
import agent.simplest.MessageEvent;

import java.io.StringReader;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import taems.Agent;
import taems.Commitment;
import taems.Taems;
import taems.parser.ReadTTaems;

import utilities.KQMLMessage;

/**
 * The rules of the task-assignment pair in agent "A" (FSMCoordinationTest's Outbox keeps what it
 * is to send): each side's events and messages mapped, the ends, the iterations, a timeout.
 */
public class TaskAssignTest {

  static State state;
  static FSMCoordinationTest.Outbox out;
  static FSMCoordination fsmc;
  static Vector<CoordinateEvent> got = FSMCoordinationTest.got;

  /** FSMCoordinationTest's agent "A", with this pair. */
  @BeforeClass
  public static void setUp() {
    // The property is set before the shared setup runs, because that setup builds the agent whose
    // state, outbox and coordination are copied below.
    System.setProperty("FSMClasses", "agent.coordinate.TaskAssignInitiator, agent.coordinate.TaskAssignResponder");
    FSMCoordinationTest.setUp();
    state = FSMCoordinationTest.state;
    out = FSMCoordinationTest.out;
    fsmc = FSMCoordinationTest.fsmc;
    // The timeout test depends on this value: a machine that gets no answer ends on the third tick
    // counted from its start.
    state.setProperty("TIMEOUT", new Integer(3));
  }

  @Before
  public void clear() {
    new FSMCoordinationTest().clear();
  }

  static Taems offer(long id) {
    // This is a commitment from A to B. setID gives it the negotiation's id so that tests can read
    // the id back out of the structure a message carries.
    Commitment c = new Commitment("Analyse", "est_and_dl_and_do", new Agent("A"), new Agent("B"), null, 1, 8f, 10, 20, 20);
    c.setID(id);
    Taems t = new Taems();
    t.addCommitment(c);
    return t;
  }

  /** The problem solver fires the event; one pulse; @return the message sent, or null. */
  static KQMLMessage fire(String type, Taems t, long id) {
    // The event is POSED and carries the coordinate id, which is how a running machine recognises
    // it as its own.
    CoordinateEvent ce = new CoordinateEvent(fsmc, type, CoordinateEvent.POSED, t);
    ce.setCoordinateID(id);
    fsmc.coordinateEventSent(ce);
    state.pulse();
    fsmc.pulse();
    // Removing the first sent message means a later call sees only messages produced by its own
    // tick.
    return out.sent.isEmpty() ? null : out.sent.remove(0);
  }

  /** B's message with the structure arrives; one pulse. */
  static void receive(String perf, String type, Taems t, String field, long id) {
    // The content is "(type structure)", so contentWord on the receiving side yields the type.
    // Callers pass reply-with for an ask and in-reply-to for a reply.
    KQMLMessage m = new KQMLMessage(perf, "(" + type + " " + t + ")", "A");
    m.addField(field, "" + id);
    m.setSourceAddr("B");
    fsmc.messageReceived(new MessageEvent(out, m, null, 1));
    state.pulse();
    fsmc.pulse();
  }

  /** @return the commitment of the structure a message carries */
  static Commitment carried(KQMLMessage m) {
    // The content text is parsed back into a Taems, so tests can check that the commitment id
    // survived the round trip.
    return new ReadTTaems(utilities.Log.getDefault()).readTTaems(new StringReader(m.contentData())).getCommitment();
  }

  static CoordinateEvent last() {
    // The newest notice is removed, so a later isEmpty check shows whether any other notice
    // arrived.
    return got.remove(got.size() - 1);
  }

  /** Starts an initiator with B over the offer: its request goes out. */
  static void start(long id) {
    KQMLMessage m = fire("TaskAssignRequest", offer(id), id);
    assertEquals("B", m.getDestAddr());
    assertEquals("TaskAssignRequest", m.contentWord());
    assertEquals("" + id, m.getField("reply-with"));
  }

  @Test
  public void initiatorPassesTheOffersOnAndEndsOnTheProblemSolversVerdict() {
    // Each row gives the event, the AddACS attribute (null leaves it unset), the message to B and
    // the notice. For example, DoneReEval with AddACS false sends Reject and notices TAFail.
    String[][] rules = { // problem solver event, AddACS, message to B, notice here
      { "PCAccept", null, "Accepted", "TASuccess" }, { "DoneReEval", "true", "Accepted", "TASuccess" },
      { "DoneReEval", "false", "Reject", "TAFail" }, { "ItsOver", null, "Reject", "TAFail" } };
    long id = 100;
    for (String[] r : rules) {
      start(++id);
      // Mid-negotiation events are passed on as mapped messages: NextPC becomes EvalPCoffer, and
      // both Redo and PCReject become RefinePC.
      assertEquals("EvalPCoffer", fire("NextPC", offer(id), id).contentWord());
      assertEquals("RefinePC", fire("Redo", offer(id), id).contentWord());
      assertEquals("RefinePC", fire("PCReject", offer(id), id).contentWord());
      // The id id+50 belongs to no running machine, so the event sends nothing.
      assertNull(fire("NextPC", offer(id), id + 50)); // another negotiation's
      Taems t = offer(id);
      if (r[1] != null) t.getCommitment().setAttribute("AddACS", Boolean.valueOf(r[1]));
      KQMLMessage m = fire(r[0], t, id);
      assertEquals(r[2], m.contentWord());
      assertEquals(id, carried(m).getID());
      CoordinateEvent n = last();
      assertEquals(r[3], n.getType());
      // The notice's id is ACCEPTED after TASuccess and REJECTED after TAFail, and it carries the
      // negotiation id.
      assertEquals(r[3].equals("TASuccess") ? CoordinateEvent.ACCEPTED : CoordinateEvent.REJECTED, n.getID());
      assertEquals(new Long(id), n.getCoordinateID());
      // Reaching an end removes the machine, so the next row starts from an empty set.
      assertTrue(fsmc.fsms.isEmpty());
    }
  }

  @Test
  public void initiatorHandsTheRespondersMessagesOnAndEndsRefiningAfterTheLastIteration() {
    start(200);
    for (String type : new String[] { "ReEval", "ImprovePC", "RedoImprovePC" }) {
      receive("reply", type, offer(200), "in-reply-to", 200);
      assertEquals(type, last().getType());
    }
    // The id 201 matches no machine at this point, so no notice is recorded.
    receive("reply", "ImprovePC", offer(200), "in-reply-to", 201); // not ours
    assertTrue(got.isEmpty());
    // Each counteroffer is posed with ItersOver true only on round ITERS. PCReject then sends
    // RefinePC on earlier rounds and Reject on that last round, which also ends the machine with
    // TAFail.
    for (int i = 1; i <= TaskAssignInitiator.ITERS; i++) {
      receive("reply", "EvalCounteroffer", offer(200), "in-reply-to", 200);
      CoordinateEvent c = last();
      assertEquals(CoordinateEvent.POSED, c.getID());
      assertEquals(i == TaskAssignInitiator.ITERS, c.getTaems().getCommitment().getAttribute("ItersOver"));
      assertEquals(i < TaskAssignInitiator.ITERS ? "RefinePC" : "Reject", fire("PCReject", c.getTaems(), 200).contentWord());
    }
    assertEquals("TAFail", last().getType());
    assertTrue(fsmc.fsms.isEmpty());

    start(201);
    // A TAFail from B ends the initiator at once, with no problem-solver step.
    receive("reply", "TAFail", offer(201), "in-reply-to", 201);
    assertEquals("TAFail", last().getType());
    assertTrue(fsmc.fsms.isEmpty());
  }

  @Test
  public void responderPosesTheOfferAndPassesTheProblemSolversAnswersOn() {
    // An ask with reply-with 300 starts a responder, which poses EvalPCoffer carrying commitment
    // 300.
    receive("ask", "TaskAssignRequest", offer(300), "reply-with", 300);
    CoordinateEvent e = last();
    assertEquals("EvalPCoffer", e.getType());
    assertEquals(300, e.getTaems().getCommitment().getID());
    String[][] rules = { { "PCAccept", "ReEval" }, { "PCReject", "ImprovePC" }, { "Counter", "EvalCounteroffer" },
                         { "Redo", "RedoImprovePC" } };
    for (String[] r : rules) {
      KQMLMessage m = fire(r[0], offer(300), 300);
      assertEquals(r[1], m.contentWord());
      assertEquals("B", m.getDestAddr());
      assertEquals("300", m.getField("in-reply-to"));
      assertEquals(300, carried(m).getID());
    }
    // Further asks for the same id are posed as events of the same type rather than starting new
    // machines; the size check below confirms this.
    for (String type : new String[] { "EvalPCoffer", "RefinePC" }) {
      receive("ask", type, offer(300), "reply-with", 300);
      assertEquals(type, last().getType());
    }
    assertEquals(1, fsmc.fsms.size());
    // RedoFail sends TAFail to B and ends the responder locally with FailEnd.
    assertEquals("TAFail", fire("RedoFail", offer(300), 300).contentWord());
    assertEquals("FailEnd", last().getType());
    assertTrue(fsmc.fsms.isEmpty());

    // After a fresh request, either an Accepted or a Reject from B ends the responder, and the end
    // is posted under that type.
    for (String end : new String[] { "Accepted", "Reject" }) {
      receive("ask", "TaskAssignRequest", offer(301), "reply-with", 301);
      receive("ask", end, offer(301), "reply-with", 301);
      assertEquals(end, last().getType());
      assertTrue(fsmc.fsms.isEmpty());
    }
  }

  @Test
  public void aMachineLeftWithoutAnswerEndsWithFailEnd() {
    // start used one tick, so after one more pulse nothing has happened, and the second pulse
    // reaches the third tick and ends the machine.
    start(400); // times out 3 ticks after its start, one of them gone
    state.pulse();
    fsmc.pulse();
    assertTrue(got.isEmpty());
    state.pulse();
    fsmc.pulse();
    CoordinateEvent e = last();
    assertEquals("FailEnd", e.getType());
    assertEquals(new Long(400), e.getCoordinateID());
    assertTrue(fsmc.fsms.isEmpty());
  }
}
