/*
 * Runs the task-assignment jobs as two agent JVMs against a simulator thread, each job in a fresh
 * temp copy of configs/ta, and checks the message types and records in their output; a third test
 * drives an M4TestProblemSolver in this JVM. dir is shared static state: start sets it, and agent
 * and read resolve against it, so start must run before either. The responder, config job + "2",
 * runs first, and the initiator, job + "1", starts once the responder's output shows
 * EvaluateTaems: or 60 seconds have passed.
 */
package agent.negotiation;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import agent.base.AgentComponent;
import agent.coordinate.CoordinateEvent;
import agent.coordinate.CoordinateEventListener;
import agent.gpgp2.M4TestProblemSolver;
import agent.mass.Communicate;
import agent.mass.Execute;
import agent.mass.PreprocessTaemsReader;
import agent.mass.Scheduler;
import agent.mass.State;
import agent.simplest.Action;
import agent.simplest.Log;
import simulator.Simulator;
import taems.Commitment;
import taems.Taems;

/**
 * The task-assignment jobs (configs/ta, copied to a directory of their own): TA1_Agent offers
 * TA2_Agent its method Analyse, each agent a JVM against the simulator.
 */
public class TaskAssignJobsTest {

  /**
   * Working directory of the current job's agents; set by start, used by agent and read.
   */
  static Path dir;

  /**
   * Starts a Control JVM in dir with the named config and simulator port; its output, stderr
   * included, goes to cfg.out in dir, where read finds it.
   */
  static Process agent(String cfg, int port) throws Exception {
    return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-DPort=" + port, "agent.simplest.Control", "--config", cfg + ".cfg")
      .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve(cfg + ".out").toFile()).start();
  }

  /**
   * Reads a file of dir as text with ANSI colour codes removed; a file not yet written makes it
   * throw.
   */
  static String read(String file) throws Exception {
    return new String(Files.readAllBytes(dir.resolve(file))).replaceAll("\033\\[\\d*m", "");
  }

  /** Starts the simulator and both agents of the job (the initiator once the responder has scheduled). */
  static Process[] start(String job, int port) throws Exception {
    dir = Files.createTempDirectory("ta");
    Path from = Paths.get("configs/ta");
    // Files.walk gives each directory before its contents, so a directory is created before files
    // are copied into it; the cast lets the stream's iterator drive a for loop.
    for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
      if (Files.isDirectory(p)) Files.createDirectories(dir.resolve(from.relativize(p).toString()));
      else Files.copy(p, dir.resolve(from.relativize(p).toString()));
    }
    // Each test passes its own port, so simulators of earlier tests in this JVM do not clash.
    new Thread(new Simulator(port, 150)).start();
    Process responder = agent(job + "2", port);
    long end = System.currentTimeMillis() + 60000;
    while (!read(job + "2.out").contains("EvaluateTaems:") && System.currentTimeMillis() < end) Thread.sleep(200);
    return new Process[] { responder, agent(job + "1", port) };
  }

  /** TATestProblemSolvers (round.txt: rounds 0 to 2): each round ends in TASuccess or TAFail, recorded in newta. */
  @Test
  public void offersAndCounterOffersUntilSuccessOrFailEachRoundInNewta() throws Exception {
    Process[] p = start("ta", 6940);
    // Using & waits for the responder even when the initiator does not end within 120 seconds.
    assertTrue(p[1].waitFor(120, TimeUnit.SECONDS) & p[0].waitFor(10, TimeUnit.SECONDS));
    String ta1 = read("ta1.out"), ta2 = read("ta2.out"), newta = read("newta");
    assertTrue(ta2, ta2.contains("type EvalPCoffer") && ta2.contains("type RefinePC"));
    assertTrue(ta1, ta1.contains("type ImprovePC") && ta1.contains("type EvalCounteroffer"));
    // newta must hold groups labelled 1 and 2 only, each a null line, a Total: line and a Success
    // or Fail line, ended by a blank line.
    assertTrue(newta, newta.matches("(?s)1 null .*\n1 Total: .*\n1 (Success|Fail) .*\n\n2 null .*\n2 Total: .*\n2 (Success|Fail) [^\n]*\n\n"));
    for (String s : new String[] { ta1, ta2 }) assertTrue(s, s.contains("All my work is Done, I am quitting"));
  }

  /** M4TestProblemSolvers: the responder accepts the offer; the initiator does not re-evaluate, so both time out. */
  @Test
  public void mechanism4OfferIsEvaluatedThenBothSidesTimeOut() throws Exception {
    Process[] p = start("m4ta", 6941);
    long end = System.currentTimeMillis() + 60000;
    while (!read("m4ta1.out").contains("commitmentEventReceived: event:FailEnd") && System.currentTimeMillis() < end) Thread.sleep(500);
    Thread.sleep(1000);
    p[0].destroy();
    p[1].destroy();
    String ta1 = read("m4ta1.out"), ta2 = read("m4ta2.out");
    assertTrue(ta2, ta2.contains("type EvalPCoffer") && ta2.contains("event:FailEnd"));
    assertTrue(ta1, ta1.contains("commitmentEventReceived: event:ReEval") && ta1.contains("event:FailEnd"));
    // The agents must leave these four files non-empty in dir.
    for (String f : new String[] { "auxT_taems.txt", "t_taems.txt", "tclone_taems.txt", "sched1" })
      assertTrue(f, Files.size(dir.resolve(f)) > 0);
  }

  /**
   * An M4TestProblemSolver in this JVM offers Analyse, which Gather enables, which enables Write
   * and which Guess follows; the scheduler picks Skim, Analyse and Skip instead of them.
   */
  @Test
  public void mechanism4CommitmentWindowCounterofferCountAndReset() throws Exception {
    Path taems = Files.createTempFile("m4", ".ttaems");
    Files.write(taems, ("(Taems Report (agent TA1_Agent) (Criteria 10.0 20.0 100.0 1.0 1.0 1.0)\n"
        + " (Task Make-Report (agent TA1_Agent) (qaf SumQAF) (subtasks Prep Study Post))\n"
        + " (Task Prep (agent TA1_Agent) (qaf SeqMaxQAF) (subtasks Skim Gather))\n"
        + " (Task Study (agent TA1_Agent) (qaf SeqMaxQAF) (subtasks Analyse Guess))\n"
        + " (Task Post (agent TA1_Agent) (qaf SeqMaxQAF) (subtasks Skip Write))\n"
        + " (Method Skim (agent TA1_Agent) (outcome Done 1.0 (quality 3.0 1.0) (duration 5.0 1.0) (cost 1.0 1.0)))\n"
        + " (Method Gather (agent TA1_Agent) (outcome Done 1.0 (quality 3.0 1.0) (duration 10.0 1.0) (cost 2.0 1.0)))\n"
        + " (Method Analyse (agent TA2_Agent) (nonlocal) (outcome Done 1.0 (quality 8.0 1.0) (duration 30.0 1.0) (cost 4.0 1.0)))\n"
        + " (Method Guess (agent TA1_Agent) (outcome Done 1.0 (quality 1.0 1.0) (duration 10.0 1.0) (cost 1.0 1.0)))\n"
        + " (Method Skip (agent TA1_Agent) (outcome Done 1.0 (quality 3.0 1.0) (duration 1.0 1.0) (cost 0.0 1.0)))\n"
        + " (Method Write (agent TA1_Agent) (outcome Done 1.0 (quality 3.0 1.0) (duration 10.0 1.0) (cost 2.0 1.0)))\n"
        + " (EnablesInterrelationship g (agent TA1_Agent) (from Gather) (to Analyse))\n"
        + " (EnablesInterrelationship w (agent TA1_Agent) (from Analyse) (to Write)))\n").getBytes());
    // Components are built and registered here; this Execute stays registered so the solver's
    // reset reaches it.
    System.setProperty("Name", "TA1_Agent");
    new Log();
    new State();
    new Communicate();
    final Vector<Action> cancelled = new Vector<>();
    // Claims an action is always running and records each cancel.
    new Execute() {
      public boolean isExecuting() { return true; }
      public boolean cancelAction(Action a, String reason) { return cancelled.add(a); }
    };
    new Scheduler();
    PreprocessTaemsReader reader = new PreprocessTaemsReader();
    M4TestProblemSolver ps = new M4TestProblemSolver();
    for (Enumeration e = State.components(); e.hasMoreElements(); ) ((AgentComponent) e.nextElement()).init();
    final Vector<CoordinateEvent> sent = new Vector<>();
    // Records every coordinate event the solver sends, so the answer to the last counteroffer can
    // be read.
    ps.addCoordinateEventListener(new CoordinateEventListener() {
        public void coordinateEventReceived(CoordinateEvent e) {}
        public void coordinateEventSent(CoordinateEvent e) { sent.add(e); }
      });
    try {
      ps.conditioned = reader.readTTaems(taems.toString());
      // none of Gather, Write and Guess is scheduled, so none bounds the window: it stays at 100
      Commitment c = ((CoordinateEvent) ps.generateCommitment(ps.conditioned).firstElement()).getTaems().getCommitment();
      assertEquals(100, c.getEarliestStartTime());
      assertEquals(100, c.getDeadline());

      // eleven counteroffers worth less than they cost, then a new round's first
      c.setAttribute("ItersOver", Boolean.FALSE);
      c.setAttribute("marginalUtilityCost", new Float(100));
      for (int i = 0; i < 11; i++) ps.processEvalCounteroffer(new CoordinateEvent(ps, "EvalCounteroffer", 16, wrap(c)));
      ps.generateCommitment(ps.conditioned);
      ps.processEvalCounteroffer(new CoordinateEvent(ps, "EvalCounteroffer", 16, wrap(c)));
      // The last event sent answers the new round's first counteroffer.
      assertEquals("PCReject", sent.lastElement().getType());

      // a reset while Skim runs stops it
      ps.schedule = new Vector();
      ps.schedule.addElement("Skim");
      // Skim heads the schedule, so reset cancels one action through the recording Execute.
      ps.reset();
      assertEquals(1, cancelled.size());
    } finally {
      // Removes the structure files the run leaves in the working directory, whether or not the
      // checks pass.
      for (String f : new String[] { "auxT_taems.txt", "t_taems.txt", "tclone_taems.txt" }) Files.deleteIfExists(Paths.get(f));
    }
  }

  /**
   * Puts one commitment in a fresh Taems, the form the counteroffer events carry.
   */
  static Taems wrap(Commitment c) {
    Taems t = new Taems();
    t.addCommitment(c);
    return t;
  }
}
