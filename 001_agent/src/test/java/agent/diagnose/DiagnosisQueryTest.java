/*
 * This test runs two agents for diagnosis queries. It writes a config to a temporary directory and
 * starts agent B in a child JVM with it; B's component list includes Source, which posts an
 * Overload diagnosis as soon as B begins. Agent A is built in this JVM, opens a connection to B
 * and records every received message in got. Each test sends a query through A's board and polls
 * got for the replies whose in-reply-to matches the query's id.
 */
package agent.diagnose;

import static org.junit.Assert.*;

import agent.base.AgentComponent;
import agent.diagnose.causal.Diagnostics;
import agent.diagnose.diagnosis.*;
import agent.simplest.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import utilities.KQMLMessage;

/**
 * Agent A (this JVM) queries agent B (a JVM of its own, listening on 6311) for diagnoses.  A runs
 * with -Dfile.encoding=ISO-8859-1 (the pom's argLine), B with UTF-8.
 */
public class DiagnosisQueryTest {

  static Process b;
  static DiagnosticsBoard board;
  static Communicate communicate;
  static Vector<KQMLMessage> got = new Vector<>();

  /** On B: Diagnostics reports a diagnosis when the agent starts. */
  public static class Source extends AgentComponent {
    public void begin() {
      Diagnostics d = (Diagnostics) State.findComponent("Diagnostics");
      // The time is 0, so the diagnosis later prints as "at 0".
      d.startFireEvent(new DiagnosisEvent(d, new Diagnosis("Overload", "Too many tasks", d), 0));
    }
  }

  @BeforeClass
  public static void setUp() throws Exception {
    File dir = Files.createTempDirectory("agentB").toFile();
    File cfg = new File(dir, "B.cfg");
    FileWriter w = new FileWriter(cfg);
    // Source is listed by its binary name with $, which is how B's config names a nested test
    // class.
    w.write("Name: B\nComponents: agent.simplest.FileLog, agent.simplest.State, agent.simplest.Control, "
        + "agent.simplest.Communicate, agent.simplest.Observe, agent.diagnose.causal.Diagnostics, "
        + "agent.diagnose.DiagnosticsBoard, agent.diagnose.DiagnosisQueryTest$Source\n"
        + "ServerPort: 6311\nQuitTime: 2000\n");
    w.close();
    // B runs on this JVM's class path so that it can load Source. Its output goes to a file in the
    // temporary directory.
    b = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
        "-cp", System.getProperty("java.class.path"), "agent.simplest.Control", "--config", cfg.getPath())
      .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();

    System.setProperty("Name", "A");
    // These properties give A its name and map the name B to the port the child listens on.
    System.setProperty("RemoteHosts", "B,localhost:6311");
    Control control = new Control(false);
    FileLog log = new FileLog();
    log.setFileName(new File(dir, "logA").getPath());
    new State();
    new Observe();
    new Diagnostics();
    communicate = new Communicate();
    board = new DiagnosticsBoard();
    control.setupComponents();
    communicate.addMessageEventListener(new MessageEventListener() {
        public void messageSent(MessageEvent e) {}
        public void messageReceived(MessageEvent e) { got.add((KQMLMessage) e.getMessage()); }
      });
    // Opening is retried up to 100 times at 200 ms (about 20 s), because B's JVM may not be
    // listening yet.
    for (int i = 0; i < 100 && communicate.findConnection("B") == null; i++) {
      communicate.open("localhost", 6311, 1);
      Thread.sleep(200);
    }
  }

  @AfterClass
  public static void tearDown() {
    b.destroy();
  }

  static Vector<KQMLMessage> replies(long id, int n) throws InterruptedException {
    Vector<KQMLMessage> r = new Vector<>();
    // Each round sleeps, pulses communicate so pending messages reach the listener, and rescans
    // got. It stops after 100 rounds or once n matches are found.
    for (int i = 0; i < 100 && r.size() < n; i++) {
      Thread.sleep(100);
      communicate.pulse();
      for (KQMLMessage m : got) if (String.valueOf(id).equals(m.getField("in-reply-to"))) r.add(m);
    }
    assertEquals(n, r.size());
    return r;
  }

  @Test
  public void queryIsAnsweredWithTheSerializedDiagnosis() throws Exception {
    KQMLMessage r = replies(board.sendDiagnosisQuery("B", "Overload"), 1).get(0);
    Diagnosis d = board.decodeDiagnosisMessage(r);
    // The reply decodes back to the same diagnosis, including its time of 0.
    assertEquals("Overload (Too many tasks) at 0", d.toString());
  }

  @Test
  public void noMatchIsAnsweredNone() throws Exception {
    KQMLMessage r = replies(board.sendDiagnosisQuery("B", "Unknown"), 1).get(0);
    // When nothing matches, the reply content is "(DiagnosisQuery None)", which decodes to null.
    assertEquals("(DiagnosisQuery None)", r.getContent());
    assertNull(board.decodeDiagnosisMessage(r));
  }

  @Test
  public void replyThatDoesNotDecodeGivesNull() {
    // Content that does not decode gives null rather than an exception.
    assertNull(board.decodeDiagnosisMessage(new KQMLMessage("reply", "(DiagnosisQuery x)", "A")));
  }
}
