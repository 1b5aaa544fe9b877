/*
 * Tests the responder side of an SSE commitment. One test builds Mason's components in this JVM
 * and feeds EvalComm events straight to SEnableProblemSolver, reading each answer from a listener.
 * The other runs Mason and Painter as separate JVMs against one simulator on port 6961, then
 * checks their logs and the SEresults file. That round is run twice: once with Mason's structure
 * as configured, and once with BuildWall made too slow to meet the deadline.
 */
package agent.gpgp2;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import agent.base.AgentComponent;
import agent.coordinate.CoordinateEvent;
import agent.coordinate.CoordinateEventListener;
import agent.mass.Communicate;
import agent.mass.Execute;
import agent.mass.PreprocessTaemsReader;
import agent.mass.Scheduler;
import agent.mass.State;
import agent.simplest.Log;
import simulator.Simulator;
import taems.Agent;
import taems.Commitment;
import taems.Taems;

public class SEnableProblemSolverTest {

  /**
   * Filled synchronously by the listener's coordinateEventSent, so the answer to an evaluation is
   * its last element.
   */
  static Vector<CoordinateEvent> sent = new Vector<>();

  /** The responder's problem solver evaluates a commitment on the source method and answers. */
  static CoordinateEvent evaluate(SEnableProblemSolver ps, String source, int deadline) {
    // The commitment with id 5 runs from Mason to Painter with the given deadline; only its
    // sourceMethodName changes between calls.
    Commitment c = new Commitment("SSE", "deadline", new Agent("Mason"), new Agent("Painter"), null, 1, 10f, -1, deadline, -1);
    c.setID(5);
    // A null source leaves the attribute unset, which the solver rejects.
    if (source != null) c.setAttribute("sourceMethodName", source);
    Taems t = new Taems();
    t.addCommitment(c);
    // An EvalComm event flagged both ACCEPTED and RECEIVED, as the solver's own state machine
    // would pass it on.
    ps.coordinateEventReceived(new CoordinateEvent(ps, "EvalComm", CoordinateEvent.ACCEPTED | CoordinateEvent.RECEIVED, t));
    return sent.lastElement();
  }

  /** Mason (configs/sse) schedules BuildWall and Sweep, the better of its two ways to tidy up. */
  @Test
  public void theEnablerAcceptsWhatItsScheduleKeepsAtNoLossAndRejectsTheRest() {
    System.setProperty("Name", "Mason");
    System.setProperty("ConTaems", "configs/sse/mason.ttaems");
    new Log();
    new State();
    new Communicate();
    new Execute();
    new Scheduler();
    new PreprocessTaemsReader();
    SEnableProblemSolver ps = new SEnableProblemSolver();
    // Every component is initialised before the listener is added and before the first pulse.
    for (Enumeration e = State.components(); e.hasMoreElements(); ) ((AgentComponent) e.nextElement()).init();
    ps.addCoordinateEventListener(new CoordinateEventListener() {
        public void coordinateEventReceived(CoordinateEvent e) {}
        public void coordinateEventSent(CoordinateEvent e) { sent.add(e); }
      });
    ps.pulse();

    CoordinateEvent vacuum = evaluate(ps, "Vacuum", 20); // the schedule sweeps instead
    assertEquals("Rejected", vacuum.getType());
    assertEquals(CoordinateEvent.REJECTED, vacuum.getID());
    // Each rejection above sets commRespUtility to -1.
    assertEquals(-1f, vacuum.getTaems().getCommitment().getAttribute("commRespUtility"));
    CoordinateEvent none = evaluate(ps, null, 20);
    assertEquals("Rejected", none.getType()); // the state machine hears event:Rejected
    assertEquals(CoordinateEvent.REJECTED, none.getID());
    CoordinateEvent late = evaluate(ps, "BuildWall", 5); // BuildWall takes 10 ticks from Time 0
    assertEquals("Rejected", late.getType());
    assertEquals(-1f, late.getTaems().getCommitment().getAttribute("commRespUtility"));

    // Origin and commitment utility are equal, 2 each, so accepting costs Mason nothing.
    Commitment wall = evaluate(ps, "BuildWall", 20).getTaems().getCommitment(); // CommMeth costs nothing
    assertEquals("Accepted", sent.lastElement().getType());
    assertEquals(2f, wall.getAttribute("origRespUtility"));
    assertEquals(2f, wall.getAttribute("commRespUtility"));
  }

  static Process agent(String name, File out, String conTaems) throws Exception {
    // The new JVM uses this one's java and class path, runs from configs/sse and writes stdout and
    // stderr into one file.
    return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-DPort=6961", "-DConTaems=" + conTaems, "agent.simplest.Control", "--config", name + ".cfg")
      .directory(new File("configs/sse")).redirectErrorStream(true).redirectOutput(out).start();
  }

  static String read(File f) throws Exception {
    // Strips ANSI colour escapes, ESC [ digits m, so log text can be matched plainly.
    return new String(Files.readAllBytes(f.toPath())).replaceAll("\033\\[\\d*m", "");
  }

  /** Mason (its conditioned structure from the file) and Painter, one round; @return their logs and SEresults */
  static String[] job(String masonTaems) throws Exception {
    File m = File.createTempFile("mason", ".out"), p = File.createTempFile("painter", ".out");
    File results = new File("configs/sse/SEresults");
    m.deleteOnExit();
    p.deleteOnExit();
    try {
      Process mason = agent("mason", m, masonTaems);
      // Polls every 100 ms, up to 30 s, until Mason logs that it is coordinating before Painter
      // starts.
      for (int i = 0; i < 300 && !read(m).contains("Coordinating over 0 NLEs"); i++) Thread.sleep(100);
      Process painter = agent("painter", p, "painter.ttaems");
      // Uses & rather than &&, so Mason is waited for even if Painter did not finish.
      assertTrue(painter.waitFor(60, TimeUnit.SECONDS) & mason.waitFor(10, TimeUnit.SECONDS));
      return new String[] {read(m), read(p), read(results)};
    } finally {
      // SEresults is deleted in finally, so each round reads only the line it wrote.
      results.delete();
    }
  }

  /** Mason and Painter (configs/sse, round.txt: one round) against the simulator. */
  @Test
  public void thePainterAsksTheMasonForTheEnablementWhichAcceptsOrRejectsAndTheResultIsWritten() throws Exception {
    // One simulator serves both rounds on the port agent() passes as Port.
    new Thread(new Simulator(6961, 150)).start();
    String[] r = job("mason.ttaems");
    String ma = r[0], pa = r[1];
    assertTrue(pa, pa.matches("(?s).*Message Sent: \\(from Painter\\) \\(to Mason\\) \"\\(ask .*:content \\(RequestTSE \\(Commitment SSE .*"));
    assertTrue(ma, ma.contains("EvaluateTaems: [") && ma.contains(" - CommMethSSE - "));
    assertTrue(ma, ma.contains("processEvalComm: commitment accepted"));
    assertTrue(pa, pa.contains("processAccepted: combCommUtility = 4.0"));
    // One line per round; its 3.9 and 4.0 follow the accept above.
    assertTrue(r[2], r[2].matches("0 0 0 Acc 3\\.9 4\\.0 0\\.09\\d* \\d+\n"));

    // BuildWall taking 40 ticks cannot end before PaintWall's start, the commitment's deadline
    File slow = File.createTempFile("mason", ".ttaems");
    slow.deleteOnExit();
    // String.replace changes every occurrence of the text, so each method of quality 5.0 1.0 with
    // duration 10.0 now takes 40.0.
    Files.write(slow.toPath(), read(new File("configs/sse/mason.ttaems")).replace("(quality 5.0 1.0) (duration 10.0", "(quality 5.0 1.0) (duration 40.0").getBytes());
    r = job(slow.getPath());
    assertTrue(r[0], r[0].contains("processEvalTSE: commitment rejected - no schedule possible"));
    // The backreference requires the two values after Rej to be the same, with 0.0 after them.
    assertTrue(r[2], r[2].matches("0 0 0 Rej (\\S+) \\1 0\\.0 \\d+\n"));
  }
}
