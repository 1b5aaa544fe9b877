/*
 * Tests Planner. One test plans configs/plan.ttaems under the precondition Power 2 with real
 * components, then schedules the plan; the other calls getBestPlans on bare tasks carrying
 * COM_minimum_qual.
 */
package agent.home;

import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import agent.base.AgentComponent;
import agent.mass.PreprocessTaemsReader;
import agent.mass.Scheduler;
import agent.mass.State;
import agent.simplest.Communicate;
import agent.simplest.Log;
import taems.Node;
import taems.Schedule;
import taems.Taems;
import taems.Task;

public class PlannerTest {

  /** The plan that meets the commitment and the preconditions is planned, then scheduled. */
  @Test
  public void plansTheBestValidTaskAndSchedulesIt() {
    System.setProperty("ConTaems", "configs/home.ttaems");
    Log log = new Log();
    State state = new State();
    new Communicate();
    PreprocessTaemsReader reader = new PreprocessTaemsReader();
    Scheduler scheduler = new Scheduler();
    // Every component is initialised before the Planner is given the state and reader.
    for (Enumeration e = State.components(); e.hasMoreElements(); ) ((AgentComponent) e.nextElement()).init();
    Planner planner = new Planner(log, 0, state, reader);
    Hashtable pre = new Hashtable();
    pre.put("Power", new Integer(2));
    // Power 2 is the precondition that rules Cool-AC out.
    planner.setPreConditions(pre);

    Taems plans = reader.readTTaems("configs/plan.ttaems");
    Taems plan = planner.planTaems(plans); // Cool-AC needs Power 3, Cool-Window 40 > 30: Cool-Fan
    assertEquals("Cool-Fan_1", plan.getNode().getLabel());
    // The plan carries the resource node with the same _1 suffix as its task.
    assertNotNull(plan.findNode(new Node("Power_1")));
    // Each planTaems call numbers its copy anew, so a second call on the same plans gives _2.
    assertEquals("Cool-Fan_2", planner.planTaems(plans).getNode().getLabel());

    plan.setScheduleVector(scheduler.scheduleTaems(plan, false));
    Schedule s = plan.getFirstSchedule();
    // The Scheduler orders Fan-On 0-2 before Fan-High 2-7, for quality 6.0.
    assertEquals("Schedule of Cool-Fan_1: [Fan-On_1] (S:0 F:2) [Fan-High_1] (S:2 F:7) quality 6.0", s.toString());
  }

  /** A fraction of quality counts: 2.9 beats 2.1, and 0.5 beats no plan. */
  @Test
  public void theBestPlanHasTheHighestQualityFractionsIncluded() {
    // getBestPlans uses neither state nor reader here, so both may be null.
    Planner planner = new Planner(new Log(), 0, null, null);
    Vector plans = new Vector();
    String[] labels = { "Low", "High", "Half" };
    float[] quality = { 2.1f, 2.9f, 0.5f };
    for (int i = 0; i < labels.length; i++) {
      plans.addElement(new Task(labels[i], null, null));
      ((Node) plans.lastElement()).setAttribute("COM_minimum_qual", new Float(quality[i]));
    }
    assertEquals("High", ((Node) planner.getBestPlans(plans).firstElement()).getLabel());
    // subList(2, 3) holds only Half, so a lone 0.5 is still returned.
    assertEquals("Half", ((Node) planner.getBestPlans(new Vector(plans.subList(2, 3))).firstElement()).getLabel());
  }
}
