/*
 * Supplies the run and schedule helpers LDistTest also uses, and tests DisablesExclusionLearning,
 * ToolsLearning, ScheduleTimeDB's window and TwoHash's padding of vector positions.
 */
package agent.learn;

import static org.junit.Assert.*;

import agent.simplest.Log;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

public class LearnersTest {

  static ScheduleObj run(String name, double q) {
    // Only name and quality vary; the other fields are fixed at 1.0, 1.0, 0, 1 and true.
    return new ScheduleObj(name, q, 1.0, 1.0, 0, 1, true);
  }

  static Vector schedule(Object... objs) {
    // Builds schedules and expected vectors alike; Vector.equals compares elements in order.
    return new Vector(Arrays.asList(objs));
  }

  /** Methods run before one that achieved quality are learnt not to disable it. */
  @Test public void disablesExclusionLearning() {
    new Log();
    ThreeHash nles = new ThreeHash();
    // C starts with one disables entry from A, "X" 0.3.
    nles.putEntry("C", "A", "disables", schedule("X", 0.3));
    DisablesExclusionLearning l = new DisablesExclusionLearning();
    l.Instantiate(nles, new LearnControl());
    Vector sched = schedule(run("A", 1), run("B", 1), run("C", 2), run("D", 1));
    // C got quality 2.0, so A and B, run before it, become "N" 1.0; D ran after C and gets no
    // entry.
    l.update("C", 2.0, sched);
    assertEquals(schedule("N", 1.0), nles.getEntry("C", "A", "disables"));
    assertEquals(schedule("N", 1.0), nles.getEntry("C", "B", "disables"));
    assertNull(nles.getEntry("C", "D", "disables"));
    // Quality 0.0 adds nothing, so no entry is keyed by D.
    l.update("D", 0.0, sched);
    assertNull(nles.get2ndkeys("D"));
  }

  @Test public void toolsLearningCleansSchedules() {
    ToolsLearning t = new ToolsLearning();
    t.Instantiate(new LearnPropertyEventHandler(schedule("A", "B", "C"), schedule("A")));
    ScheduleObj a = run("A", 1), b = run("B", 0), c = run("C", 3);
    Vector clean = new Vector();
    // For a, null, b the result is {1, 0, 0}, and only a is kept in clean.
    assertArrayEquals(new int[] {1, 0, 0}, t.cleanScheduleGetZero(schedule(a, null, b), clean));
    assertEquals(schedule(a), clean);
    Vector rest = new Vector();
    // From index 2 of a, b, c the rest is just "B".
    t.restSchedule(schedule(a, b, c), 2, rest);
    assertEquals(schedule("B"), rest);
  }

  /** Inserting at the end of a full window drops the oldest entry and appends. */
  @Test public void scheduleTimeDBInsertsAtTheEndOfAFullWindow() {
    ScheduleTimeDB db = new ScheduleTimeDB(2, 2, 1);
    db.addEntry("a");
    db.addEntry("b");
    // Inserting at 2 into a full window of 2 drops "a", leaving "b", "c".
    db.insertEntryAt("c", 2);
    assertEquals(schedule("b", "c"), db);
  }

  @Test public void twoHashPadsVectorPositions() {
    TwoHash h = new TwoHash();
    // Setting position 2 of a missing entry pads positions 0 and 1 with null.
    h.setVectorPos("x", "y", 2, "v");
    h.putEntry("x", "z", schedule("w"));
    assertEquals(Arrays.asList(null, null, "v"), h.getEntry("x", "y"));
    assertEquals("w", h.getVectorPos("x", "z", 0));
    // Reading past the end of an entry gives null.
    assertNull(h.getVectorPos("x", "z", 1));
  }
}
