/*
 * Tests the mass-layer Scheduler on small TTaems structures written as strings and on the dinner
 * file. A Log, a State and a Scheduler are built once, and init runs on each in the order
 * State.components gives. Each case sets the State's Time, since schedules start from it, and
 * compares the first schedule's labels and start-finish times, or its quality, cost and duration.
 * scheduleTaems yields no schedule when a deadline is missed or a method has no outcome, while
 * evaluateTaems still returns one.
 */
package agent.mass;

import static org.junit.Assert.*;

import java.io.FileReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import agent.base.AgentComponent;
import agent.simplest.Log;
import taems.Schedule;
import taems.ScheduleElement;
import taems.Taems;
import taems.parser.ReadTTaems;

public class SchedulerTest {

  static State state;
  static Scheduler scheduler;

  @BeforeClass
  public static void start() {
    new Log();
    state = new State();
    scheduler = new Scheduler();
    // init runs in the order State.components returns.
    for (Enumeration e = State.components(); e.hasMoreElements(); ) ((AgentComponent) e.nextElement()).init();
  }

  static Taems read(String items) {
    // The items are wrapped in a structure named T, so each test writes only tasks, methods and
    // relations.
    return new ReadTTaems(utilities.Log.getDefault()).readTTaems(new StringReader("(Taems T " + items + ")"));
  }

  static String m(String label, int quality, int duration) {
    // Each method gets a single outcome of probability 1.0, so quality and duration are fixed;
    // m("X", 1, 3) gives quality 1.0 and duration 3.0.
    return "(Method " + label + " (outcome o 1.0 (quality " + quality + ".0 1.0) (duration " + duration + ".0 1.0)))";
  }

  /** @return the labels and times of the first schedule from the Time on, "" for none */
  static String schedule(Taems t, int time, boolean strict) {
    // Time is set first because schedules start from it: at Time 2, Y runs 2-4.
    state.setProperty("Time", new Integer(time));
    Vector v = strict ? scheduler.scheduleTaems(t, false) : scheduler.evaluateTaems(t, false);
    // A null vector means no schedule could be made, which shows as "".
    if (v == null) return "";
    String s = "";
    for (Enumeration e = ((Schedule) v.firstElement()).getElements(); e.hasMoreElements(); ) {
      ScheduleElement el = (ScheduleElement) e.nextElement();
      s += el.getLabel() + " " + el.getStart() + "-" + el.getFinish() + " ";
    }
    return s.trim();
  }

  @Test
  public void schedulesAConditionedStructure() throws Exception {
    Taems t = new ReadTTaems(utilities.Log.getDefault()).readTTaems(new FileReader("configs/dinner.ttaems"));
    state.setProperty("Time", new Integer(0));
    t.setScheduleVector(scheduler.scheduleTaems(t, false));
    Schedule s = t.getFirstSchedule();
    // Make-Dinner is read from configs/dinner.ttaems; Cook takes 0-25, Serve 25-30 and Buy_Bread
    // 30-40, so the duration is 40.
    assertEquals("Schedule of Make-Dinner: [Cook] (S:0 F:25) [Serve] (S:25 F:30) [Buy_Bread] (S:30 F:40) quality 16.4", s.toString());
    assertEquals(16.4, s.getQuality().calculateAvg(), 1e-4); // 0.8*10+0.2*2 + 5 + 3
    assertEquals(7, s.getCost().calculateAvg(), 0);
    assertEquals(40, s.getDuration().calculateAvg(), 0);
  }

  @Test
  public void choosesMethodsByQAF() {
    String items = "(Task Root (qaf SumQAF) (subtasks Max Min Seq)) (Task Max (qaf SeqMaxQAF) (subtasks Low High))"
      + " (Task Min (qaf SeqMinQAF) (subtasks M2 M1)) (Task Seq (qaf SeqSumQAF) (subtasks S1 S2))"
      + m("Low", 2, 1) + m("High", 5, 9) + m("M1", 1, 1) + m("M2", 1, 1) + m("S1", 1, 1) + m("S2", 1, 1);
    // Under SeqMaxQAF only High, quality 5 over Low's 2, is kept, while both children of the min
    // and sum tasks run in listed order; High's 9 ticks are followed by four one-tick methods,
    // ending at 13.
    assertEquals("High 0-9 M2 9-10 M1 10-11 S1 11-12 S2 12-13", schedule(read(items), 0, true));
    // quality 5/10 - duration 9/10 rates High below Low's 2/10 - 1/10
    assertEquals("Low 0-1 M2 1-2 M1 2-3 S1 3-4 S2 4-5", schedule(read("(Criteria 10 10 10 1 0 1) " + items), 0, true));
  }

  @Test
  public void putsEnablersFirst() {
    // A enables B, so A's methods A1 and A2 run before B although Root lists B first.
    assertEquals("A1 0-1 A2 1-2 B 2-3", schedule(read("(Task Root (qaf SumQAF) (subtasks B A)) (Task A (qaf SumQAF) (subtasks A1 A2))"
      + m("B", 1, 1) + m("A1", 1, 1) + m("A2", 1, 1) + "(EnablesInterrelationship e (from A) (to B))"), 0, true));
  }

  @Test
  public void startsFromTimeAndEarliestStartTimes() {
    String items = "(Task Root (qaf SumQAF) (subtasks Y T)) (Task T (qaf SumQAF) (subtasks X) (est 5))" + m("Y", 1, 2) + m("X", 1, 3);
    // At Time 2, X waits for T's est of 5 after Y; at Time 6 the est has passed, so X simply
    // follows Y at 8.
    assertEquals("Y 2-4 X 5-8", schedule(read(items), 2, true));
    assertEquals("Y 6-8 X 8-11", schedule(read(items), 6, true));
  }

  @Test
  public void missedDeadlinesFailOnlyScheduleTaems() {
    String items = "(Task Root (qaf SumQAF) (subtasks X Y) (deadline 5))" + m("X", 1, 3) + m("Y", 1, 3);
    // Two 3-tick methods end at 6, past the deadline 5, so the strict call gives none and the
    // lenient one still returns X 0-3 Y 3-6.
    assertEquals("", schedule(read(items), 0, true));
    assertEquals("X 0-3 Y 3-6", schedule(read(items), 0, false));
    items = "(Task Root (qaf SumQAF) (subtasks X Y)) (Method Y)" + m("X", 1, 3);
    assertEquals("", schedule(read(items), 0, true));
    // Y has no outcome: strict scheduling fails, and evaluateTaems gives it zero duration, 3-3.
    assertEquals("X 0-3 Y 3-3", schedule(read(items), 0, false));
    items = "(Task Root (qaf SeqMaxQAF) (subtasks Slow Fast) (deadline 5))" + m("Slow", 5, 9) + m("Fast", 1, 1);
    // With deadline 5, strict scheduling picks Fast (ends at 1), while evaluateTaems picks Slow
    // for its quality 5 though it ends at 9.
    assertEquals("Fast 0-1", schedule(read(items), 0, true));
    assertEquals("Slow 0-9", schedule(read(items), 0, false));
  }

  @Test
  public void nextTaskAndStartTime() {
    Taems t = read("(Task Root (qaf SumQAF) (subtasks X Y))" + m("X", 1, 3) + m("Y", 1, 2));
    state.setProperty("Time", new Integer(0));
    Schedule s = (Schedule) scheduler.scheduleTaems(t, false).firstElement();
    // getNextTask returns the first element starting at or after the time: X starts at 0, so from
    // 1 up to 3 the next is Y, and past 3 nothing.
    assertEquals("Y", s.getNextTask(1).getLabel());
    assertEquals("Y", s.getNextTask(3).getLabel());
    assertNull(s.getNextTask(4));
    s.setStartTime(10);
    // setStartTime(10) moves every element by 10, X to 10-13 and Y to 13-15.
    assertEquals("[X] (S:10 F:13)", s.getNextTask(10).toString());
    assertEquals("[Y] (S:13 F:15)", s.getNextTask(11).toString());
  }
}
