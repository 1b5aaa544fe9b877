/*
 * Tests LDist's windowed statistics and the distances and tests built on them. It also checks
 * LNle's printed form and how SoftRelationLearning updates a soft relation from schedules in a
 * ScheduleTimeDB. Distributions come from dist(); schedules come from LearnersTest's run and
 * schedule. ChiTest, KolmoSmirDistanceTest and IntegralDistanceTest are run through main, and
 * their printed output is captured with Output.of.
 */
package agent.learn;

import static agent.learn.LearnersTest.run;
import static agent.learn.LearnersTest.schedule;
import static org.junit.Assert.*;

import agent.simplest.GenericPointer;
import agent.simplest.Log;
import java.util.Vector;
import org.junit.Test;

public class LDistTest {

  static LDist dist(int window, double... values) {
    // The same value goes into all three dimensions, so QUALITY, COST and DURATION give equal
    // statistics.
    LDist d = new LDist("m", window);
    for (double v : values)
      d.addElement(v, v, v);
    return d;
  }

  @Test public void statistics() {
    // Window 3 keeps 1, 3, 3. The mean is 7/3; deviations squared are 16/9, 4/9 and 4/9, so the
    // variance over n is 8/9; median 3, mode 3, range 2.
    LDist d = dist(3, 7, 1, 3, 3);
    assertEquals(3, d.getStatNum());
    assertEquals(7.0 / 3, d.getMean(LDist.QUALITY), 1e-12);
    assertEquals(8.0 / 9, d.getVar(LDist.COST), 1e-12);
    assertEquals(3, d.getMedian(LDist.DURATION), 0);
    assertEquals(3, d.getMode(LDist.QUALITY), 0);
    assertEquals(2, d.getRange(LDist.QUALITY), 0);
    // The maximum of -2 and -1 is -1, so a max does not start from zero.
    assertEquals(-1, dist(5, -2, -1).getMax(LDist.QUALITY), 0);
    assertEquals(5, dist(5, 0, 5).getRange(LDist.QUALITY), 0);
    // A single value has interquartile range 0.
    assertEquals(0, dist(5, 4).getInterQuart(LDist.QUALITY), 0);
    // After reset only the new element counts.
    d.reset();
    d.addElement(3.0, 3.0, 3.0);
    assertEquals(1, d.getStatNum());
    assertEquals(3, d.getMean(LDist.QUALITY), 0);
  }

  @Test public void kolmogorovSmirnovDistanceTest() throws Exception {
    String out = Output.of(() -> KolmoSmirDistanceTest.main(new String[0]));
    assertTrue(out.endsWith("KMD = " + 11.0 / 15 + "\n"));
  }

  @Test public void integralDistanceTest() throws Exception {
    String out = Output.of(() -> IntegralDistanceTest.main(new String[0]));
    assertTrue(out.contains("]\nIntegralDistance = 1.0\na = "));
  }

  @Test public void distancesOfIdenticalAndDisjointData() {
    // The same values in another order give distance 0.
    LDist[] same = {dist(10, 1, 2, 2, 5), dist(10, 5, 2, 1, 2)};
    assertEquals(0, new KolmoSmirDistance(same, 0).getValue(), 0);
    assertEquals(0, new IntegralDistance(same, 0).getValue(), 0);
    // Data shifted by 10 gives a KS distance of 1 and an integral distance of 10.
    LDist[] apart = {dist(10, 0, 1), dist(10, 10, 11)};
    assertEquals(1, new KolmoSmirDistance(apart, 0).getValue(), 0);
    assertEquals(10, new IntegralDistance(apart, 0).getValue(), 1e-12);
  }

  /** chi^2 of the 2x2 table {71,29; 1,99} and of the 2x4 table {10,20,30,40; 11,19,31,39}. */
  @Test public void chiTest() throws Exception {
    String out = Output.of(() -> ChiTest.main(new String[0]));
    assertTrue(out.contains("ChiSquare = 106.33680555555556 df=1 sign=6.2210260281"));
    assertTrue(out.contains("ChiSquare = 0.102311" ) && out.contains(" df=3 sign=0.991558"));
  }

  @Test public void lnleTakesTargetFirst() {
    // The target comes first in the constructor: ("to", "from") prints from=from, to=to.
    LNle n = new LNle("to", "from", LNle.Disables, LNle.Exists);
    assertEquals("[LNle: from=from, to=to, rel=disables, stat=X, conf=1.0, pow=null]", n.toString());
  }

  /**
   * B's log quality is ln 5 +- 0.1 alone and ln 10 +- 0.1 after A: the regression finds the
   * factor 2 for A, t = ln 2 / sqrt(0.015 * 0.75) = 6.535 (5 df) and chi^2 = 0.06 (4 df).
   */
  @Test public void softRelationLearning() {
    new Log();
    double up = Math.exp(0.1), down = Math.exp(-0.1);
    // Window 10 holds all six schedules.
    ScheduleTimeDB db = new ScheduleTimeDB(10, 10, 1);
    // B after A scores 10 times e^0.1 or e^-0.1; B alone scores 5 times either, so the factor is
    // 2.
    db.addEntry(schedule(run("A", 1), run("B", 10 * up)));
    db.addEntry(schedule(run("A", 2), run("B", 10 * down)));
    db.addEntry(schedule(run("B", 5 * up)));
    db.addEntry(schedule(run("A", 1), run("B", 10 * up)));
    db.addEntry(schedule(run("B", 5 * down)));
    db.addEntry(schedule(run("A", 2), run("B", 10 * down)));
    ThreeHash nles = new ThreeHash();
    LDist old = dist(3, 1, 0.5);
    // The entry's vector holds "X", 0.5 and the old LDist; update overwrites positions 1 and 2.
    nles.putEntry("B", "A", "softrel", schedule("X", 0.5, old));
    Vector methods = schedule("A", "B");
    SoftRelationLearning s = new SoftRelationLearning();
    s.Instantiate(nles, new Dists(), db, db, 1e-5, new GenericPointer(0.95), false, new ToolsLearning(),
        new LearnControl(), new LearnPropertyEventHandler(methods, methods));
    s.update(null);
    // Position 1, from 0.5 to 0.998744432.
    assertEquals(0.998744432, (Double) nles.getVectorPos("B", "A", "softrel", 1), 1e-8);
    Vector power = ((LDist) nles.getVectorPos("B", "A", "softrel", 2)).getDataDist(LDist.QUALITY);
    // Position 2's distribution begins with the factor 2.0 = 10/5.
    assertEquals(2.0, (Double) power.elementAt(0), 1e-12);
    assertEquals(1.03 * Math.exp(-0.03), (Double) power.elementAt(2), 1e-12);
  }

  /**
   * Source dependent: B's qualities above times A's, which learning divides out again, and C,
   * another agent's method, run after B; A's factor and confidence are those above.
   */
  @Test public void sourceDependentSoftRelationLearningWithNonLocalMethod() {
    new Log();
    double up = Math.exp(0.1), down = Math.exp(-0.1);
    ScheduleTimeDB db = new ScheduleTimeDB(10, 10, 1);
    // Both noise signs are used, for six schedules in all.
    for (double e : new double[] {up, down}) {
      db.addEntry(schedule(run("A", 1), run("B", 10 * up)));
      db.addEntry(schedule(run("A", 2), run("B", 20 * down)));
      db.addEntry(schedule(run("B", 5 * e)));
    }
    ((Vector) db.firstElement()).addElement(run("C", 1));
    ThreeHash nles = new ThreeHash();
    nles.putEntry("B", "A", "softrel", schedule("X", 0.5, dist(3, 1, 0.5)));
    SoftRelationLearning s = new SoftRelationLearning();
    // The flag here is true where the test above passes false.
    s.Instantiate(nles, new Dists(), db, db, 1e-5, new GenericPointer(0.95), true, new ToolsLearning(),
        new LearnControl(), new LearnPropertyEventHandler(schedule("A", "B", "C"), schedule("A", "B")));
    s.update(null);
    assertEquals(0.998744432, (Double) nles.getVectorPos("B", "A", "softrel", 1), 1e-8);
    LDist power = (LDist) nles.getVectorPos("B", "A", "softrel", 2);
    assertEquals(2.0, (Double) power.getDataDist(LDist.QUALITY).elementAt(0), 1e-12);
  }
}
