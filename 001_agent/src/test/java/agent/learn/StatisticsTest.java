/*
 * Checks the statistics functions against table values: the incomplete beta, the two-sided Student
 * t tail and its inverse, and the upper incomplete gamma Q, plus BetaTest's printed table.
 */
package agent.learn;

import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class StatisticsTest {

  @Test public void betaTestPrintsAlphaAndItsInverseGivesTBack() throws Exception {
    String out = Output.of(() -> BetaTest.main(new String[0]));
    // Each line gives t, degrees of freedom v, the tail alpha, F and the t recovered from alpha; F
    // must equal t squared.
    Matcher m = Pattern.compile("\\[t=(\\S+)\\]\\[v=(\\d+)\\] -> alpha=(\\S+) F=(\\S+) inverse=(\\S+)").matcher(out);
    int lines = 0;
    while (m.find()) {
      double t = Double.parseDouble(m.group(1));
      assertEquals(t, Double.parseDouble(m.group(5)), 0.001);
      assertEquals(t * t, Double.parseDouble(m.group(4)), 1e-9);
      if (Math.abs(t - 2) < 1e-9 && m.group(2).equals("30"))
        assertEquals(0.0546250450, Double.parseDouble(m.group(3)), 1e-9);
      lines++;
    }
    // The table must hold 70 * 66 = 4620 lines, one per pair of t and v the program loops over.
    assertEquals(70 * 66, lines);
  }

  @Test public void incompleteBetaAndStudentAgainstKnownValues() {
    // I_0.4(2,3) sums C(4,j) 0.4^j 0.6^(4-j) for j = 2..4: 0.3456 + 0.1536 + 0.0256.
    assertEquals(0.5248, BetaFunct.incBeta(2, 3, 0.4), 1e-12); // sum of binomial terms
    assertEquals(0.05, BetaFunct.Student(2.042272456, 30), 1e-9); // t-table, 30 df
    // At t = 0 the two-sided tail covers the whole distribution.
    assertEquals(1.0, BetaFunct.Student(0, 10), 1e-12);
    assertEquals(2.0423, BetaFunct.InverseStudent(0.05, 1e-8, 1e-6, 30), 1e-4);
  }

  @Test public void upperIncompleteGammaAgainstKnownValues() {
    // Q(0.5, x/2) is the one-degree chi-square tail; 3.841458821 is its 5% point.
    assertEquals(0.05, GammaFunct.getGammaQ(0.5, 3.841458821 / 2), 1e-9); // chi^2 table, 1 df
    // For integer a, Q(a, x) = e^-x times the sum of x^k/k! for k < a: here e^-0.5 (1 + 0.5).
    assertEquals(1.5 * Math.exp(-0.5), GammaFunct.getGammaQ(2, 0.5), 1e-12); // series
    // Likewise e^-10 (1 + 10 + 50) = 61 e^-10.
    assertEquals(61 * Math.exp(-10), GammaFunct.getGammaQ(3, 10), 1e-14); // continued fraction
    assertEquals(1.0, GammaFunct.getGammaQ(3, 0), 0);
  }
}
