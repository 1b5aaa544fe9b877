/*
 * Writes a config file to a temporary directory and starts agent B from it as a child JVM. Then it
 * builds agent A in this JVM, connects A to B and poses one CSharp resource commitment from A. A
 * is pulsed until its machines end. The test then checks the one event A's problem solver received
 * and the state transitions that both agents wrote to their logs.
 */
package agent.coordinate;

import static org.junit.Assert.*;

import agent.base.AgentComponent;
import agent.simplest.Communicate;
import agent.simplest.Control;
import agent.simplest.FileLog;
import agent.simplest.State;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Test;

import taems.Agent;
import taems.Commitment;
import taems.Taems;

/**
 * A C# exchange between agent A (this JVM) and agent B (a JVM of its own, listening on 6601),
 * each with FSMCoordination over Communicate; B's problem solver accepts what is posed.
 */
public class CSharpExchangeTest {

  /**
   * Kept static so tearDown can destroy the child JVM after the class has run, even when an
   * assertion fails.
   */
  static Process b;

  /** On B: answers each Posed commitment with PSAccepted. */
  public static class Accepter extends AgentComponent implements CoordinateEventListener {
    FSMCoordination fsmc;
    public void init() {
      fsmc = (FSMCoordination) State.findComponent("FSMCoordination");
      fsmc.addCoordinateEventListener(this);
    }
    public void coordinateEventReceived(CoordinateEvent e) {
      // The answer keeps the coordinate id of the event it replies to, so it belongs to the same
      // negotiation; it is built on every call but sent only for Posed.
      CoordinateEvent a = new CoordinateEvent(this, "PSAccepted", CoordinateEvent.ACCEPTED, e.getTaems());
      a.setCoordinateID(e.getCoordinateID());
      if (e.getType().equals("Posed")) fsmc.coordinateEventSent(a);
    }
    public void coordinateEventSent(CoordinateEvent e) {}
  }

  @AfterClass
  public static void tearDown() {
    b.destroy();
  }

  @Test
  public void bothMachinesRunToTheirFinalStates() throws Exception {
    File dir = Files.createTempDirectory("agentB").toFile();
    File cfg = new File(dir, "B.cfg");
    FileWriter w = new FileWriter(cfg);
    // Accepter is named by its binary name with the $. ServerPort 6601 is the port that A's
    // RemoteHosts entry points at.
    w.write("Name: B\nComponents: agent.simplest.FileLog, agent.mass.State, agent.simplest.Control, "
        + "agent.simplest.Communicate, agent.coordinate.FSMCoordination, agent.coordinate.CSharpExchangeTest$Accepter\n"
        + "ServerPort: 6601\nQuitTime: 5000\nLogLevel: 3\n");
    w.close();
    // The child runs with this JVM's java binary and classpath so it can load the test's Accepter
    // class. Its working directory is the temp dir, which is where B's logfile-agent is read from
    // later.
    b = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "agent.simplest.Control", "--config", cfg.getPath())
      .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();

    // A takes its name and its route to B (localhost:6601) from these system properties.
    System.setProperty("Name", "A");
    System.setProperty("RemoteHosts", "B,localhost:6601");
    Control control = new Control(false);
    FileLog log = new FileLog();
    log.setFileName(new File(dir, "logA").getPath());
    new agent.mass.State();
    Communicate communicate = new Communicate();
    FSMCoordination fsmc = new FSMCoordination();
    control.setupComponents();
    final Vector<CoordinateEvent> got = new Vector<>();
    fsmc.addCoordinateEventListener(new CoordinateEventListener() {
        public void coordinateEventReceived(CoordinateEvent e) { got.add(e); }
        public void coordinateEventSent(CoordinateEvent e) {}
      });
    // B's JVM may not be listening yet, so A tries up to 100 times, 200 ms apart (about 20 s), and
    // stops once a connection named B exists.
    for (int i = 0; i < 100 && communicate.findConnection("B") == null; i++) {
      communicate.open("localhost", 6601, 1);
      Thread.sleep(200);
    }

    // A needs resource R of B from time 5 to 20; B has 40 ticks to answer
    Commitment c = new Commitment("Resource", "R", new Agent("A"), new Agent("B"), null, 0, 1f, 5, 40, 20);
    c.setID(42);
    Taems t = new Taems();
    t.addCommitment(c);
    CoordinateEvent ce = new CoordinateEvent(this, "CSharp", CoordinateEvent.POSED, t);
    ce.setCoordinateID(42);
    fsmc.coordinateEventSent(ce);
    // Gives up after 400 pulses; the emptiness check below then fails instead of hanging.
    for (int i = 0; i < 400 && !fsmc.fsms.isEmpty(); i++) control.pulseComponents();

    assertEquals(1, got.size());
    assertEquals("Accepted", got.get(0).getType());
    assertEquals(CoordinateEvent.ACCEPTED, got.get(0).getID());
    assertEquals(new Long(42), got.get(0).getCoordinateID());
    assertTrue(fsmc.fsms.isEmpty());
    String logA = new String(Files.readAllBytes(new File(dir, "logA").toPath()));
    // The transition numbers and state names are the ones A's initiator writes to logA.
    assertTrue(logA, logA.contains("Executing Transition 3. Moving to state RESERVED"));
    assertTrue(logA, logA.contains("Executing Transition 8. Moving to state FINISHED"));
    String logB = "";
    // B logs in its own process, so the file is polled up to 50 times, 100 ms apart, until it
    // shows that B finished.
    for (int i = 0; i < 50 && !logB.contains("] finished"); i++) {
      Thread.sleep(100);
      logB = new String(Files.readAllBytes(new File(dir, "logfile-agent").toPath()));
    }
    assertTrue(logB, logB.contains("Executing Transition 2. Moving to state RESERVED"));
    assertTrue(logB, logB.contains("Executing Transition 5. Moving to state FINISHED"));
    assertTrue(logB, logB.contains("] finished"));
  }
}
