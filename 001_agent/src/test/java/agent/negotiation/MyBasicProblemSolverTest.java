/*
 * Tests MyBasicProblemSolver's negotiation rounds and its reset in this JVM, then a Cook and Baker
 * run in separate JVMs. The in-JVM round test builds each component, initialises all of them, then
 * feeds coordinate events to the solver and pulses it by hand, reading its round counter, its
 * schedule-to-events table and what it printed. The process test runs a simulator thread on port
 * 6730 and two Control JVMs whose output goes to temp files, stripped of ANSI colour codes before
 * matching.
 */
package agent.negotiation;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import agent.base.AgentComponent;
import agent.coordinate.CSharpInitiator;
import agent.coordinate.CoordinateEvent;
import agent.coordinate.DSharpInitiator;
import agent.coordinate.DSharpResponder;
import agent.mass.Communicate;
import agent.mass.Execute;
import agent.mass.PreprocessTaemsReader;
import agent.mass.Scheduler;
import agent.mass.TaemsAction;
import agent.mass.State;
import agent.simplest.Action;
import agent.simplest.Log;
import simulator.Simulator;
import taems.Agent;
import taems.Commitment;
import taems.ScheduleElement;
import taems.Taems;
import taems.parser.ReadTTaems;

public class MyBasicProblemSolverTest {

  /**
   * Builds the answer another agent would send to a request of this agent: the sent event's
   * coordinate ID lets the solver match it to its open request, the RECEIVED bit marks it
   * incoming, and fsm names the protocol state machine handling it.
   */
  static CoordinateEvent notice(CoordinateEvent sent, String type, int id, int fsm, Taems t) {
    CoordinateEvent e = new CoordinateEvent(sent, type, id | CoordinateEvent.RECEIVED, t);
    e.setCoordinateID(sent.getCoordinateID());
    e.setFsmID(fsm);
    return e;
  }

  /** A round ends once each of its commitments has its answer; a D# timeout that overdraws the resource is a conflict. */
  @Test
  public void aRoundEndsWhenEachCommitmentIsAnsweredAndAnOverdrawnResourceIsAConflict() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Everything this test prints goes to out, where the conflict message is searched for later.
    System.setOut(new PrintStream(out, true));
    // The agent's name and task structure file are set before any component is built or
    // initialised.
    System.setProperty("Name", "Cook");
    System.setProperty("ConTaems", "configs/negotiation/cook.ttaems");
    new Log();
    new State();
    new Communicate();
    new Execute();
    new Scheduler();
    new PreprocessTaemsReader();
    MyBasicProblemSolver ps = new MyBasicProblemSolver();
    // Each registered component is initialised only after all of them exist.
    for (Enumeration e = State.components(); e.hasMoreElements(); ) ((AgentComponent) e.nextElement()).init();
    Taems early = new Taems(); // another agent's DNeed, heard before this agent's first round
    early.addCommitment(new Commitment("Resource", "Water", new Agent("Baker"), new Agent("*"), null, 0, 1.0f, 0, 21, 30));
    CoordinateEvent posed = new CoordinateEvent(ps, "DSharp", CoordinateEvent.POSED | CoordinateEvent.RECEIVED, early);
    posed.setFsmID(DSharpResponder.getFsmID());
    // Heard before the Cook has any request of its own, Baker's DNeed overlaps nothing, so no
    // conflict is queued.
    ps.coordinateEventReceived(posed);
    assertTrue(ps.coordinateQueue.isEmpty()); // no conflict
    ps.pulse(); // round 0: Boil uses the Water (D#), Roast Baker's Oven (C#)
    CoordinateEvent dsharp = null, csharp = null;
    ScheduleElement boil = null, roast = null;
    // Each schedule element maps to the vector of coordinate events sent for it; the type of the
    // first tells the D# element from the C# one.
    for (Enumeration e = ps.coordinationOverSchedule.keys(); e.hasMoreElements(); ) {
      ScheduleElement se = (ScheduleElement) e.nextElement();
      CoordinateEvent ce = (CoordinateEvent) ((Vector) ps.coordinationOverSchedule.get(se)).firstElement();
      if (ce.getType().equals("DSharp")) { dsharp = ce; boil = se; } else { csharp = ce; roast = se; }
    }
    assertEquals("CSharp", csharp.getType());

    // Baker rejects the Oven request: that element has its answer, but it is not coordinated.
    ps.coordinateEventReceived(notice(csharp, "Rejected", CoordinateEvent.REJECTED, CSharpInitiator.getFsmID(), csharp.getTaems()));
    CoordinateEvent stray = new CoordinateEvent(ps, "Rejected", CoordinateEvent.REJECTED | CoordinateEvent.RECEIVED, null);
    stray.setCoordinateID(new Long(-1)); // no request of this agent's: ignored
    ps.coordinateEventReceived(stray);
    // round counts the rounds begun; this pulse begins none, since not every commitment of round 0
    // has an answer.
    ps.pulse();
    assertEquals(1, ps.round); // the D# request is still open
    assertFalse(ps.checkCoordinationOk(roast));

    Commitment mine = dsharp.getTaems().getCommitment();
    // Baker's Water commitment shares the Cook's earliest start and time satisfied, so both draw
    // the Water in the same window.
    Commitment bakers = new Commitment("Resource", "Water", new Agent("Baker"), new Agent("*"), null, 0, 1.0f,
        mine.getEarliestStartTime(), 21, mine.getTimeSatisfied());
    bakers.setQuantity(-6); // with the Cook's -6: 10 - 12 < 0
    Taems both = new Taems();
    both.addCommitment(mine);
    both.addCommitment(bakers);
    // The D# timeout carries every DNeed heard; the overdrawn Water is reported as a conflict, yet
    // the element counts as coordinated.
    ps.coordinateEventReceived(notice(dsharp, "Timeout", CoordinateEvent.TIMEOUT, DSharpInitiator.getFsmID(), both));
    assertTrue(out.toString(), out.toString().contains("-----------> CONFLICT !!!"));
    assertTrue(ps.checkCoordinationOk(boil));
    // With both requests answered, this pulse begins round 2.
    ps.pulse();
    assertEquals(2, ps.round);

    File none = File.createTempFile("none", ".ttaems"); // no task: nothing to schedule
    none.deleteOnExit();
    Files.write(none.toPath(), "(Taems Nothing (agent PRIMARY))".getBytes());
    ((State) State.findComponent("State")).setProperty("ConTaems", none.getPath());
    // Cleared by hand; a round with no requests must leave it false.
    ps.isNegotiating = false;
    ps.pulse(); // the round ends without requests
    assertEquals(3, ps.round);
    assertFalse(ps.isNegotiating);
  }

  /** A reset while an action runs cancels the action of the schedule's first method. */
  @Test
  public void aResetCancelsTheRunningAction() {
    Vector<Action> canceled = new Vector<>();
    // Each anonymous subclass removes itself from the component registry once built, so this
    // solver, its State and its Execute stay out of the shared component list.
    TATestProblemSolver ps = new TATestProblemSolver() {{
      getRegistry().removeElement(this);
      state = new State() {{ getRegistry().removeElement(this); }};
      execute = new Execute() {
        { getRegistry().removeElement(this); }
        // This Execute claims an action is always running and records each cancel instead of
        // acting on it.
        public boolean isExecuting() { return true; }
        public boolean cancelAction(Action a, String reason) { return canceled.add(a); }
      };
    }};
    ps.conditioned = new ReadTTaems(utilities.Log.getDefault()).readTTaems("configs/negotiation/cook.ttaems");
    // The schedule holds method labels; reset looks the first up in the conditioned structure and
    // cancels its action.
    ps.schedule = new Vector(Collections.singleton("Roast"));
    ps.reset();
    assertEquals("Roast", ((TaemsAction) canceled.get(0)).getMethod().getLabel());
  }

  /**
   * Starts a Control JVM with this test's classpath in configs/negotiation using the named config,
   * pointed at port 6730; stderr is merged into stdout, which goes to out.
   */
  static Process agent(String name, File out) throws Exception {
    return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-DPort=6730", "agent.simplest.Control", "--config", name + ".cfg")
      .directory(new File("configs/negotiation")).redirectErrorStream(true).redirectOutput(out).start();
  }

  /** Cook and Baker (configs/negotiation, round.txt: rounds 0 to 2) against the simulator. */
  @Test
  public void cookAsksBakerForTheOvenAndTheWaterTheyShareIsAConflict() throws Exception {
    // The simulator runs on its own thread at the port the agents are given.
    new Thread(new Simulator(6730, 150)).start();
    File c = File.createTempFile("cook", ".out"), b = File.createTempFile("baker", ".out");
    c.deleteOnExit();
    b.deleteOnExit();
    Process baker = agent("baker", b), cook = agent("cook", c);
    // Using & waits for Baker even when the Cook does not end within 60 seconds; a timeout on
    // either fails.
    assertTrue(cook.waitFor(60, TimeUnit.SECONDS) & baker.waitFor(10, TimeUnit.SECONDS));
    // Removes the ANSI colour escape codes the agents print.
    String co = new String(Files.readAllBytes(c.toPath())).replaceAll("\033\\[\\d*m", "");
    String ba = new String(Files.readAllBytes(b.toPath())).replaceAll("\033\\[\\d*m", "");
    assertTrue(co, co.contains("Using CSharp for Oven (Baker)"));
    assertTrue(ba, ba.matches("(?s).*Message Received: \\(from Cook\\) \\(to Baker\\) \"\\(ask .*:content \\(Need Oven .*"));
    assertTrue(ba, ba.contains("commitmentEventReceived POSED"));
    assertTrue(co, co.contains("commitmentEventReceived REJECTED")); // Baker never answers: the deadline passes
    assertTrue(co + ba, (co + ba).contains("-----------> CONFLICT !!!")); // whoever heard the other's DNeed in its window
    for (String s : new String[] { co, ba }) {
      // Each agent evaluates its structure once per round, three times for rounds 0 to 2, and then
      // quits.
      assertEquals(s, 3, s.split("EvaluateTaems:").length - 1);
      assertTrue(s, s.contains("All my work is Done, I am quitting"));
    }
  }
}
