/*
 * Builds one DeliveryProblemSolver and its components in this JVM, shared by every test through
 * static fields, and checks its path finding on small maps, map learning from sensor readings and
 * from a map reply, wandering, and bid timing. The Sensor subclass returns whatever links holds on
 * each read, so a test sets links before each orientPosition to say what the agent sees at that
 * locale. Tests set the solver's fields directly before calling the method under test.
 */
package agent.supplychain;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import agent.base.AgentComponent;
import agent.coordinate.CoordinateEvent;
import agent.coordinate.FSMCoordination;
import agent.mass.Communicate;
import agent.mass.Execute;
import agent.mass.Sensor;
import agent.mass.SimpleTaemsReader;
import agent.mass.State;
import agent.simplest.Log;
import agent.simplest.MessageEvent;
import taems.Agent;
import taems.Commitment;
import taems.Node;
import taems.Taems;
import taems.Task;
import taems.parser.ReadTTaems;
import utilities.Connection;
import utilities.KQMLMessage;

/** The rules the Delivery agent's moves and bids rest on, on maps and structures made here. */
public class DeliveryRulesTest {

  static DeliveryProblemSolver dps;
  /**
   * Text the Sensor returns on every read; set before each orientPosition call.
   */
  static String links;

  @BeforeClass
  public static void agent() {
    System.setProperty("Name", "D");
    new Log();
    new State();
    new Communicate();
    new Execute();
    new Sensor() { protected String read(String name) { return links; } };
    new SimpleTaemsReader();
    new FSMCoordination();
    dps = new DeliveryProblemSolver();
    for (Enumeration e = State.components(); e.hasMoreElements(); ) ((AgentComponent) e.nextElement()).init();
    // Set by hand; the bid's from agent is taken from it.
    dps.me = new Agent("D");
  }

  /** @return locales of the names, each linked both ways to those of the links "AB" */
  static DeliveryProblemSolver.LocaleMap[] map(String names, String... links) {
    DeliveryProblemSolver.LocaleMap[] m = new DeliveryProblemSolver.LocaleMap[names.length()];
    for (int i = 0; i < m.length; i++) m[i] = dps.new LocaleMap(names.substring(i, i + 1));
    for (String l : links) {
      // A link letter not in names gives index -1 and throws.
      int a = names.indexOf(l.charAt(0)), b = names.indexOf(l.charAt(1));
      m[a].addLink(m[b]);
      m[b].addLink(m[a]);
    }
    return m;
  }

  /**
   * Renders a task tree as label{child@location ...}, recursing into subtasks, so a plan's order
   * and where each step runs compare as one string.
   */
  static String text(Task t) {
    String s = t.getLabel() + "{";
    for (Enumeration e = t.getSubtasks(); e.hasMoreElements(); ) {
      Node n = (Node) e.nextElement();
      s += (n instanceof Task ? text((Task) n) : n.getLabel()) + "@" + n.getAttribute("location") + " ";
    }
    return s + "}";
  }

  @Test
  public void aMoveGoesAlongTheShortestPathOfTheMap() {
    // From A, C is reached by A-B-C in two steps or A-D-E-C in three; the plan takes the first, a
    // nested move to B run at A, then the move to C run at B.
    DeliveryProblemSolver.LocaleMap[] m = map("ABCDE", "AD", "DE", "EC", "AB", "BC");
    assertEquals("move-to-C{move-to-B{really-move-to-B@A }@A really-move-to-C@B }", text(dps.moveTo(m[0], "C")));
  }

  @Test
  public void aMapLearntOnARingGivesTheOneStepPath() {
    // Home sees North and East, North sees Far, and Far sees East, closing the ring Home, North,
    // Far, East.
    links = "(Home,North) (Home,East)";
    DeliveryProblemSolver.LocaleMap home = dps.new LocaleMap("Home");
    home.orientPosition();
    links = "(North,Home) (North,Far)";
    home.lookup("North").orientPosition();
    links = "(Far,North) (Far,East)";
    DeliveryProblemSolver.LocaleMap far = home.lookup("Far");
    far.orientPosition();
    // From Far, East is one step away, shorter than going back through North and Home.
    assertEquals("move-to-East{really-move-to-East@Far }", text(dps.moveTo(far, "East")));
  }

  @Test
  public void aMapReplyJoinsTheMap() throws Exception {
    DeliveryProblemSolver.LocaleMap[] m = map("AB", "AB");
    dps.currentlocation = m[0];
    // A Connection over a socket stub with no input and a discarded output, so handling the reply
    // needs no network.
    Connection c = new Connection(new Socket() {
        public InputStream getInputStream() { return new ByteArrayInputStream(new byte[0]); }
        public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
      }, 1, false);
    // D is not on the map yet.
    assertNull(dps.lookforPath(m[0], "D"));
    // The reply lists each locale followed by its neighbours: B links A, C and E, E links B and D,
    // so D joins through B and E.
    dps.messageReceived(new MessageEvent(this, new KQMLMessage("tell", "(map (B A C E) (C B) (E B D) (D E) )", "D"), c, 0));
    String path = "";
    for (Object l : dps.lookforPath(m[0], "D")) path += ((DeliveryProblemSolver.LocaleMap) l).getName();
    assertEquals("ABED", path);
  }

  @Test
  public void aWandererGoesToAnUnvisitedNeighbourElseBackWhereItCameFrom() {
    DeliveryProblemSolver.LocaleMap[] m = map("AB", "AB");
    // From a visited A with the unknown target Z, the agent goes to its unvisited neighbour B;
    // from B, with both visited, it goes back to A, and no step is left on the wander stack.
    m[0].visited = true;
    assertEquals("move-to-B", dps.moveTo(m[0], "Z").getLabel());
    m[1].visited = true;
    assertEquals("move-to-A", dps.moveTo(m[1], "Z").getLabel());
    assertTrue(dps.wanderstack.isEmpty());
  }

  @Test
  public void aBidStartsAfterTheQueuedWorkAndItsMovesAndEndsAfterTheTask() {
    // cond-base holds X, which runs at locale B for 2 ticks; Carry holds Y, which takes 4.
    Taems t = new ReadTTaems(null).readTTaems(new StringReader("(Taems T (Task cond-base (subtasks X)) (Task Carry (subtasks Y))"
        + " (Method X (attr location String B) (outcome o 1.0 (quality 10.0 1.0) (duration 2.0 1.0) (cost 0.0 1.0)))"
        + " (Method Y (outcome o 1.0 (quality 10.0 1.0) (duration 4.0 1.0) (cost 0.0 1.0))))"));
    dps.substruct = dps.condstruct = t;
    dps.current_task = dps.condbase = (Task) t.findNode(new Task("cond-base", null, null));
    // The agent stands at A, linked to B.
    dps.currentlocation = map("AB", "AB")[0];
    Vector task = new Vector();
    task.addElement(t.findNode(new Task("Carry", null, null)));
    Commitment c = new Commitment("Contract", "Deliver", new Agent("Shop"), new Agent("D"), task, 0, 1f, 0, 0, 0);
    Taems g = new Taems();
    g.addCommitment(c);
    // GetContract makes the solver build its bid as the AcceptContract event in coordev.
    dps.commitmentReceived(new CoordinateEvent(this, "GetContract", CoordinateEvent.RECEIVED, g));
    Commitment bid = dps.coordev.getTaems().getCommitment();
    assertEquals("AcceptContract", dps.coordev.getType());
    // at time 0: the move to B (3) and X (2), then Carry (Y: 4)
    assertEquals(5, bid.getEarliestStartTime());
    assertEquals(9, bid.getDeadline());
    // The bid goes back to the contract's sender and comes from this agent.
    assertEquals("Shop", bid.getToAgent().getLabel());
    assertEquals("D", bid.getFromAgent().getLabel());
  }
}
