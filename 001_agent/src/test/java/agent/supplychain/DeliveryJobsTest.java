package agent.supplychain;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import simulator.Simulator;

/**
 * Delivery1 and Delivery2 (configs/supplychain, each a JVM of its own) on
 * the map of map.ttaems, against a simulator in this JVM (port 6850, a
 * tick every 150 ms), as the README starts them.  Delivery2 starts once
 * Delivery1 is back in the Depot, on the way of Delivery2.
 */
public class DeliveryJobsTest {

  /**
   * Static and shared: DeliveryContractTest reads the same buffer.
   */
  static ByteArrayOutputStream sim = new ByteArrayOutputStream();
  static String d1, d2;

  static void waitFor(String simulatorSays) throws InterruptedException {
    // Polls every 50 ms, up to 600 times (about 30 s). On failure the message is the whole output.
    for (int i = 0; i < 600 && !sim.toString().contains(simulatorSays); i++) Thread.sleep(50);
    assertTrue(sim.toString(), sim.toString().contains(simulatorSays));
  }

  static Process agent(String name, File out) throws Exception {
    return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-DPort=6850", "agent.simplest.Control", "--config", name + ".cfg")
      .directory(new File("configs/supplychain")).redirectErrorStream(true).redirectOutput(out).start();
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath())).replaceAll("\033\\[\\d*m", "");
  }

  /** Starts a simulator on the map; it prints to sim, as all else in this JVM does. */
  static void simulator(String port) throws InterruptedException {
    // Never restored, so everything later printed in this JVM also lands in sim.
    System.setOut(new PrintStream(sim, true));
    new Thread(() -> {
      try {
        Simulator.main(new String[] { port, "150", "configs/supplychain/map.ttaems" });
      } catch (Exception e) {
        // Runnable cannot throw checked exceptions, so they are wrapped.
        throw new RuntimeException(e);
      }
    }).start();
    // Agents are started only once the simulator accepts connections.
    waitFor("listening on port " + port);
  }

  @BeforeClass
  public static void bothAgentsDoTheirRounds() throws Exception {
    simulator("6850");
    File o1 = File.createTempFile("delivery1", ".out"), o2 = File.createTempFile("delivery2", ".out");
    o1.deleteOnExit();
    o2.deleteOnExit();
    // p2 stays null until started, so finally destroys only what ran.
    Process p1 = agent("delivery1", o1), p2 = null;
    try {
      waitFor("Delivery1 moved to Depot");
      p2 = agent("delivery2", o2);
      // Buy is Delivery2's last step. Both agents are then destroyed and their files read.
      waitFor("Delivery2 completed Buy");
    } finally {
      p1.destroy();
      if (p2 != null) p2.destroy();
    }
    d1 = read(o1);
    d2 = read(o2);
  }

  /** Job 1: the methods run in order, each where its location says, the agent moving there over the map it learns. */
  @Test
  public void delivery1MovesToEachMethodsLocationAlongTheShortestKnownPath() {
    assertTrue(sim.toString(), sim.toString().matches("(?s).*Delivery1 moved to Warehouse.*Delivery1 started Fetch.*"
        + "Delivery1 moved to Market.*Delivery1 started Sell.*Delivery1 moved to Warehouse.*Delivery1 moved to Depot.*Delivery1 started Report.*"));
    // back from the Market: two moves, learnt at the Warehouse and the Market
    assertTrue(d1, d1.matches("(?s).*Trying to move to Depot\n[^\n]*Added path to Warehouse\n[^\n]*Added path to Depot\n.*"));
    assertTrue(d1, d1.contains("Message Sent: (from Delivery1) (to simulator) \"(tell :sender Delivery1 :receiver simulator"));
    assertTrue(d1, d1.matches("(?s).*:content \\(AddTaems \\(Taems Objective-Taems-Structure\n[^\"]*\\(Method Report .*"));
  }

  /** Job 2: the Farm is not on its map: it wanders, asks Delivery1 for its map on the way, and takes the path over it. */
  @Test
  public void delivery2WandersAsksForTheMapAndGoesOn() {
    assertTrue(d2, d2.contains("Don't have destination on map, wandering..."));
    assertTrue(d2, d2.matches("(?s).*Message Sent: \\(from Delivery2\\) \\(to Delivery1\\) \"\\(ask [^\n]*\\(for_map\\).*"));
    // Delivery1's reply lists each locale followed by its neighbours.
    assertTrue(d1, d1.matches("(?s).*Message Sent: \\(from Delivery1\\) \\(to Delivery2\\) \"\\(tell [^\n]*\\(map \\(Depot [^\n]*\\(Market Warehouse Farm\\).*"));
    assertTrue(d2, d2.matches("(?s).*\\(map \\(Depot.*Trying to move to Farm\n([^\n]*Added path to \\w+\n)*[^\n]*Added path to Market\n[^\n]*Added path to Farm\n.*"));
    assertTrue(sim.toString(), sim.toString().matches("(?s).*Delivery2 moved to Farm.*Delivery2 completed Buy.*"));
  }
}
