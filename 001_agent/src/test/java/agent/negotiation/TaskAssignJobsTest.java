package agent.negotiation;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import simulator.Simulator;

/**
 * The task-assignment jobs (configs/ta, copied to a directory of their own): TA1_Agent offers
 * TA2_Agent its method Analyse, each agent a JVM against the simulator.
 */
public class TaskAssignJobsTest {

  static Path dir;

  static Process agent(String cfg, int port) throws Exception {
    return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-DPort=" + port, "agent.simplest.Control", "--config", cfg + ".cfg")
      .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve(cfg + ".out").toFile()).start();
  }

  static String read(String file) throws Exception {
    return new String(Files.readAllBytes(dir.resolve(file))).replaceAll("\033\\[\\d*m", "");
  }

  /** Starts the simulator and both agents of the job (the initiator once the responder has scheduled). */
  static Process[] start(String job, int port) throws Exception {
    dir = Files.createTempDirectory("ta");
    Path from = Paths.get("configs/ta");
    for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
      if (Files.isDirectory(p)) Files.createDirectories(dir.resolve(from.relativize(p).toString()));
      else Files.copy(p, dir.resolve(from.relativize(p).toString()));
    }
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
    assertTrue(p[1].waitFor(120, TimeUnit.SECONDS) & p[0].waitFor(10, TimeUnit.SECONDS));
    String ta1 = read("ta1.out"), ta2 = read("ta2.out"), newta = read("newta");
    assertTrue(ta2, ta2.contains("type EvalPCoffer") && ta2.contains("type RefinePC"));
    assertTrue(ta1, ta1.contains("type ImprovePC") && ta1.contains("type EvalCounteroffer"));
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
    for (String f : new String[] { "auxT_taems.txt", "t_taems.txt", "tclone_taems.txt", "sched1" })
      assertTrue(f, Files.size(dir.resolve(f)) > 0);
  }
}
