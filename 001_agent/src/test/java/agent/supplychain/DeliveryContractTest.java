/*
 * Drives Delivery1's components in this JVM, pulsing them by hand, and hands its contract events
 * straight to FSMCoordination. Everything printed, the simulator's output included, is read back
 * from DeliveryJobsTest.sim. The configuration goes in as system properties before Control and the
 * components are built, and setupComponents runs once all of them exist. The agent first ends its
 * own round, then gets GetContract, whose bid is checked in the log, then ConfirmBid, after which
 * pulsing goes on until it reports the contract completed.
 */
package agent.supplychain;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import agent.coordinate.CoordinateEvent;
import agent.coordinate.FSMCoordination;
import agent.coordinate.FSMEvent;
import agent.mass.Communicate;
import agent.mass.Execute;
import agent.mass.Scheduler;
import agent.mass.Sensor;
import agent.mass.SimpleTaemsReader;
import agent.mass.State;
import agent.simplest.Control;
import agent.simplest.Log;
import taems.Agent;
import taems.Commitment;
import taems.Taems;
import taems.Task;

/**
 * Job 3: Delivery1 (delivery1.ttaems, in this JVM, pulsed here) takes a contract to ship widgets from the
 * Warehouse to the Market, against a simulator in this JVM (port 6851, a tick every 150 ms) that holds the
 * widgets (map.ttaems).  The contract's events come to it as FSMCoordination hands a state machine's events on.
 */
public class DeliveryContractTest {

  /**
   * Built by the test; pulseUntil pulses its components.
   */
  Control control;

  /**
   * All that this JVM has printed so far, with ANSI colour codes removed.
   */
  String said() {
    return DeliveryJobsTest.sim.toString().replaceAll("\033\\[\\d*m", "");
  }

  /**
   * Pulses every 50 ms, at most 600 times, until the text appears, then fails if it never did.
   */
  void pulseUntil(String said) throws InterruptedException {
    for (int i = 0; i < 600 && !said().contains(said); i++) {
      control.pulseComponents();
      Thread.sleep(50);
    }
    assertTrue(said(), said().contains(said));
  }

  /**
   * Wraps the commitment in a POSED FSMEvent whose Taems holds it and whose coordinate ID is the
   * commitment's ID, 7 here, which the logged replies end with.
   */
  static FSMEvent event(String type, Commitment c) {
    Taems t = new Taems();
    t.addCommitment(c);
    FSMEvent e = new FSMEvent(c, type, 0, CoordinateEvent.POSED);
    e.setTaems(t);
    e.setCoordinateID(c.getID());
    return e;
  }

  @Test
  public void delivery1BidsShipsTheWidgetsAndReportsTheContractCompleted() throws Exception {
    // Starts the simulator on a port of its own and sends this JVM's output to sim.
    DeliveryJobsTest.simulator("6851");
    String[] cfg = { "Name", "Delivery1", "Host", "localhost", "Port", "6851", "AutoPulse", "false", "DisplayTaems", "false",
                     "LogLevel", "3", "SubTaems", "configs/supplychain/delivery1.ttaems", "ConTaems", "configs/supplychain/delivery1.ttaems" };
    for (int i = 0; i < cfg.length; i += 2) System.setProperty(cfg[i], cfg[i + 1]);
    control = new Control(false);
    new Log();
    new State();
    new Communicate();
    new Execute();
    new Sensor();
    new Scheduler();
    new SimpleTaemsReader();
    FSMCoordination fsmc = new FSMCoordination();
    new DeliveryProblemSolver();
    control.setupComponents();
    pulseUntil("findNextMethod returned null"); // its round is over (job 1)

    Vector task = new Vector();
    task.addElement(new Task("Deliver-Widgets", null, null));
    // The contract asks Delivery1 to carry 5 Widgets from the Warehouse to the Market.
    Commitment c = new Commitment("Contract", "Deliver", new Agent("Shop"), new Agent("Delivery1"), task, 0, 1f, 0, 0, 0);
    c.setID(7);
    c.setAttribute("resource", "Widgets");
    c.setAttribute("from_locale", "Warehouse");
    c.setAttribute("to_locale", "Market");
    c.setAttribute("quantity", new Float(5));
    fsmc.fsmEventReceived(event("GetContract", c));
    // The accept must be logged for contract 7, then as a message to Shop; the two groups capture
    // its est and deadline.
    Matcher bid = Pattern.compile("Firing a CoordinateEvent, \\(CoordinateEvent\\) 16:AcceptContract:7 .*\n.*\\(type Accept\\) "
        + "\\(from Delivery1\\) \\(to Shop\\) .*\\(est (\\d+)\\) \\(deadline (\\d+)\\)").matcher(said());
    assertTrue(said(), bid.find());
    // nothing queued: from now, for Deliver-Widgets' 12 ticks
    assertEquals(12, Integer.parseInt(bid.group(2)) - Integer.parseInt(bid.group(1)));

    // Confirming the bid makes the agent carry out the task.
    fsmc.fsmEventReceived(event("ConfirmBid", c));
    pulseUntil("Sending out (CoordinateEvent) 16:ContractCompleted:7");
    // In order: the move to the Warehouse, 15 Widgets left there after loading, the move to the
    // Market, the ship, 5 Widgets at the Market and the unload.
    assertTrue(said(), said().matches("(?s).*Delivery1 moved to Warehouse.*Warehouse now \\{[^}]*Widgets=15\\.0.*"
        + "Delivery1 completed Delivery1-Load-Widgets.*Delivery1 moved to Market.*Delivery1 completed Delivery1-Ship-Widgets.*"
        + "Market now \\{[^}]*Widgets=5\\.0.*Delivery1 completed Delivery1-Unload-Widgets.*"));
  }
}
