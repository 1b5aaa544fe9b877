/*
 * Tests the home problem solvers: Fan, Random, and the Simple and LocaleTester agents from
 * simple.cfg and localetest.cfg. Process tests start a simulator with Simulator.main in a thread
 * of this JVM and an agent as a separate JVM run from configs. Their checks then read the agent's
 * output file and the simulator text gathered in sim. Two tests build a FanProblemSolver or
 * RandomProblemSolver in this JVM and call them directly. Each simulator takes its own port, and
 * waited-for text names that port or the agent.
 */
package agent.home;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import agent.base.AgentComponent;
import agent.mass.Communicate;
import agent.mass.Execute;
import agent.mass.Scheduler;
import agent.mass.SimpleTaemsReader;
import agent.mass.State;
import agent.mass.TaemsAction;
import agent.simplest.Action;
import agent.simplest.ActionEvent;
import agent.simplest.Log;
import agent.simplest.Sensor;
import simulator.Simulator;
import taems.Method;
import taems.Taems;
import utilities.Connection;
import utilities.KQMLMessage;

/**
 * The home problem solvers, each in an agent started from its config in
 * configs/ as the README starts them, against a simulator of its own (a tick
 * every 150 ms).
 */
public class HomeJobsTest {

  /**
   * Every simulator prints here through the redirected System.out and it is never cleared, so
   * later tests see earlier tests' text too.
   */
  static ByteArrayOutputStream sim = new ByteArrayOutputStream();

  @BeforeClass
  public static void captureTheSimulators() {
    // Autoflush is on, so printed text reaches sim as soon as a line is written.
    System.setOut(new PrintStream(sim, true));
  }

  static void waitFor(String simulatorSays) throws InterruptedException {
    // Polls every 50 ms for up to 10 s, then fails with all simulator output as the message.
    for (int i = 0; i < 200 && !sim.toString().contains(simulatorSays); i++) Thread.sleep(50);
    assertTrue(sim.toString(), sim.toString().contains(simulatorSays));
  }

  static void simulator(String... args) throws Exception {
    new Thread(() -> {
      try {
        // Checked exceptions are wrapped as unchecked ones and thrown in the simulator's thread,
        // not the test's.
        Simulator.main(args);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }).start();
    // Returns only once the simulator has said it is listening on args[0].
    waitFor("listening on port " + args[0]);
  }

  /** @return what the agent printed until it quit at the time given */
  static String agent(String cfg, String port, int quit, Runnable meanwhile) throws Exception {
    File out = File.createTempFile(cfg, ".out");
    out.deleteOnExit();
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-DPort=" + port, "-DQuitTime=" + quit, "agent.simplest.Control", "--config", cfg)
      .directory(new File("configs")).redirectErrorStream(true).redirectOutput(out).start();
    // meanwhile runs on the test thread while the agent runs; the agent's end is then awaited for
    // up to 60 s.
    meanwhile.run();
    assertTrue("agent did not quit", p.waitFor(60, TimeUnit.SECONDS));
    return new String(Files.readAllBytes(out.toPath())).replaceAll("\033\\[\\d*m", "");
  }

  @Test
  public void simpleProblemSolverLivesOnTheSimulatorsClock() throws Exception {
    simulator("6420", "150");
    // The agent quits at time 4, so the last pulse logged is at 4 and its end is logged at 5.
    String out = agent("simple.cfg", "6420", 4, () -> {
      try {
        waitFor("Simple connected");
        // A second client on the simulator's port, which sends a tell to Simple under the name X.
        Connection x = new Connection(new Socket("localhost", 6420), 1, false);
        KQMLMessage m = new KQMLMessage("tell", "(ExampleMessage hello)", "Simple");
        m.setSourceAddr("X");
        m.send(x.getOutput(), x.getDelim());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    assertTrue(out, out.contains("[0:Simple] Problem solver initialized"));
    // The agent may begin at time 0 or 1.
    assertTrue(out, out.matches("(?s).*\\[[01]:Simple\\] Problem solver beginning.*"));
    assertTrue(out, out.contains("[4:Simple] Problem solver got pulse"));
    assertTrue(out, out.matches("(?s).*Message Received: \\(from X\\) \\(to Simple\\) .*\\(ExampleMessage hello\\).*"));
    assertTrue(out, out.contains("[5:Simple] Problem solver ending"));
  }

  @Test
  public void localeTestTellsItsLocalesAndReadsTheTemperature() throws Exception {
    simulator("6421", "150");
    String out = agent("localetest.cfg", "6421", 3, () -> {});
    assertTrue(sim.toString(), sim.toString().contains("locale Attic {Temp=81.5}"));
    // The attic reads 81.5 in the simulator, but the agent's current locale gives 68.5.
    assertTrue(out, out.matches("(?s).*\\[\\d:LocaleTester\\] Getting temperature for the current locale: 68\\.5\n.*"));
  }

  @Test
  public void fanPicksASpeedRunsItAndShiftsDownWhenItFails() throws Exception {
    // The third argument gives the simulator the room structure.
    simulator("6422", "150", "configs/room.ttaems");
    String out = agent("fan.cfg", "6422", 40, () -> {});
    // 74 degrees: High, its duration 1 + (74-70)/1.2 rounded
    assertTrue(sim.toString(), sim.toString().matches("(?s).*Fan started Fan-Speed-High at \\d \\(quality 10\\.0, duration 4, cost 0\\.0\\).*"));
    assertTrue(sim.toString(), sim.toString().contains("Living-Room now {Electricity=3.0, Temp=68.0}"));
    // High and a first Medium run; the second Medium finds no electricity left
    String first = out.substring(0, out.indexOf("Action quality 0.0"));
    // Splitting on a phrase gives one more piece than it has occurrences, so exactly two
    // quality-10.0 actions come before the first quality 0.0.
    assertEquals(out, 2, first.split("Action quality 10.0").length - 1);
    assertTrue(out, out.contains("Downshift 1"));
    // After the downshift the fan starts at Medium again.
    assertTrue(out, out.substring(out.indexOf("Downshift 1")).contains("Action Start: [Action Fan-Speed-Medium]"));
  }

  /** A room cooled to 45 stops the fan; no speed failed, so High stays allowed (in this JVM). */
  @Test
  public void fanStoppedInACoolRoomHasNotShiftedDown() {
    new Log();
    new State();
    new Communicate();
    new Execute();
    FanProblemSolver fan = new FanProblemSolver();
    fan.init();
    // Replaced after init; every read returns 45.0.
    fan.sensor = new Sensor() { protected String read(String name) { return "45.0"; } };
    Action done = new Action("Fan-Speed-Low");
    done.setQuality(10);
    fan.actionCompleted(new ActionEvent(this, done, 0));
    assertFalse(fan.fan_start);
    assertEquals(0, fan.downshift);
  }

  /** An episode is written once although reading the structure again gives none (in this JVM). */
  @Test
  public void randomWritesAnEpisodeOnceWhenNoNewStructureComes() throws Exception {
    System.setProperty("Name", "RandomOnce");
    System.setProperty("ConTaems", "configs/random.ttaems");
    new Log();
    new State();
    new Communicate();
    new Execute();
    new Scheduler();
    SimpleTaemsReader reader = new SimpleTaemsReader();
    RandomProblemSolver ps = new RandomProblemSolver();
    // Components are constructed first, and init runs only after all of them exist.
    for (Enumeration e = State.components(); e.hasMoreElements(); ) ((AgentComponent) e.nextElement()).init();
    State state = (State) State.findComponent("State");
    File dat = new File("RandomOnce.dat");
    try {
      ps.begin();
      // The first structure is read before the first pulse, which schedules from it.
      reader.makeAllStructures();
      ps.pulse(); // schedules Wash, Dry and Fold
      Taems t = (Taems) state.getProperty("ConTaemsTask");
      for (String m : new String[] { "Wash", "Dry", "Fold" })
        ps.actionCompleted(new ActionEvent(this, new TaemsAction((Method) t.findNode(new Method(m, null))), 0));
      // From here on, reading the structure gives none.
      state.setProperty("ConTaems", "configs/gone.ttaems");
      ps.pulse();
      ps.pulse();
      // Two lines, a header and one episode, after both later pulses.
      assertEquals(2, Files.readAllLines(dat.toPath()).size());
    } finally {
      dat.delete();
    }
  }

  @Test
  public void randomSchedulesItsChoresExecuteRunsThemAndEachEpisodeIsWritten() throws Exception {
    simulator("6723", "150");
    // The agent runs in configs, so its Random.dat lands there; RandomOnce.dat above is in the
    // current directory.
    File dat = new File("configs/Random.dat");
    try {
      String out = agent("random.cfg", "6723", 60, () -> {});
      // Wash waits for its D# request on the Water, the others need nothing
      assertTrue(out, out.matches("(?s).*\\[\\d+ - Wash \\(NOT GOOD\\) - \\d+\\] \\[\\d+ - Dry \\(GREEN\\).*\\[\\d+ - Wash \\(GREEN\\).*"));
      assertTrue(out, out.contains("Next task : [Wash]"));
      assertTrue(sim.toString(), sim.toString().matches("(?s).*Random started Wash.*Random started Dry.*Random started Fold.*Random added structure Chores.*"));
      String[] lines = new String(Files.readAllBytes(dat.toPath())).split("\n");
      assertEquals(" Q Total\tWash\tDry\tFold\t", lines[0]);
      String[] q = lines[1].trim().split("\t");
      // The total column equals the sum of Wash, Dry and Fold exactly, with delta 0.
      assertEquals(lines[1], Float.parseFloat(q[0]), Float.parseFloat(q[1]) + Float.parseFloat(q[2]) + Float.parseFloat(q[3]), 0);
      // Split into more than two pieces means at least two schedule starts were logged.
      assertTrue(out, out.split("Setting schedule start time").length > 2); // the next episode
    } finally {
      dat.delete();
    }
  }
}
