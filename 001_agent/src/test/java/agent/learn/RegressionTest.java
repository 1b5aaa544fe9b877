/*
 * Checks the regression code on fixed data: the Hald stepwise fit, an occurrence matrix with log
 * qualities, an exact SVD solve, a rank-deficient SVD solve, and two boolean stepwise fits that
 * drop columns. For the program runs, output is captured through Output and cut into sections at
 * the labels the program prints, and numbers parses the name=value lines of each section.
 */
package agent.learn;

import static org.junit.Assert.*;

import org.junit.Test;

public class RegressionTest {

  /** Hald's cement data; least squares on x1 and x4 gives 103.097 + 1.440 x1 - 0.614 x4. */
  @Test public void haldStepwiseRegression() throws Exception {
    String out = Output.of(() -> StepwiseRegressSVDHaldTest.main(new String[] {"data/learn/hald.dat", "13", "4"}));
    assertTrue(out.contains("[12][4]=12.0\n"));
    assertTrue(out.contains("q[12]=109.4\n"));
    assertTrue(out.contains("Converged=true\n"));
    // The coefficient section runs from the Coefficients= label to ChiSquare=; its five values are
    // the constant and x1 to x4, with x2 and x3 left out at zero.
    String coef = out.substring(out.indexOf("Coefficients="), out.indexOf("ChiSquare="));
    assertArrayEquals(new double[] {103.09738, 1.43996, 0, 0, -0.61395}, numbers(coef), 1e-5);
    // Adding 10 skips the ten characters of "ChiSquare=", so only the number before "Fvalues=" is
    // parsed.
    String chi = out.substring(out.indexOf("ChiSquare=") + 10, out.indexOf("Fvalues="));
    assertEquals(74.76211, Double.parseDouble(chi.trim()), 1e-5);
    // The F section runs to the end of the output; columns left out of the fit show F of zero.
    String f = out.substring(out.indexOf("Fvalues="));
    assertArrayEquals(new double[] {2356.0958, 108.2239, 0, 0, 159.2952}, numbers(f), 1e-4);
  }

  /**
   * Drops the first line, the label, and parses what follows the first '=' on each remaining line;
   * a one-line section gives an empty array.
   */
  private static double[] numbers(String lines) {
    String[] l = lines.trim().split("\n");
    double[] r = new double[l.length - 1];
    for (int i = 1; i < l.length; i++)
      r[i - 1] = Double.parseDouble(l[i].substring(l[i].indexOf('=') + 1));
    return r;
  }

  @Test public void occurrenceMatrixAndLogQualitiesAreRead() throws Exception {
    String out = Output.of(() -> StepwiseRegressSVDTest.main(new String[] {"data/learn/occurrence.dat", "6", "2"}));
    // The matrix prints cell by cell as [row][column]=value, so this pins rows 1 and 2 of the
    // parsed table.
    assertTrue(out.contains("[1][0]=true\n[1][1]=true\n[1][2]=true\n[2][0]=true\n[2][1]=false\n"));
    // The text must match Double's full printing of Math.log(10), so the quality is reported as
    // its natural log.
    assertTrue(out.contains("q[0]=" + Math.log(10) + "\n"));
  }

  @Test public void svdSolvesAnExactSystem() {
    double[][] x = {{1, 0}, {1, 1}, {1, 2}};
    // Three points on y = 1 + 2x with all-one third array: the columns are the constant and x, so
    // the fit is exact with coefficients 1 and 2.
    MultiRegressSVD r = new MultiRegressSVD(x, 2, new double[] {1, 1, 1}, new double[] {1, 3, 5}, 1e-5);
    assertTrue(r.isConverged());
    assertEquals(1, r.getCoef(0), 1e-12);
    assertEquals(2, r.getCoef(1), 1e-12);
    assertEquals(0, r.getChiSquare(), 1e-20);
  }

  /** The repeated column adds a zero singular value: it is dropped and the two share the slope. */
  @Test public void singularColumnIsDroppedByTheTolerance() {
    // Columns 1 and 2 are equal, so only their sum, the slope 2, is fixed by the data; the SVD's
    // minimum-norm answer splits it evenly as 1 and 1.
    double[][] x = {{1, 0, 0}, {1, 1, 1}, {1, 2, 2}, {1, 3, 3}};
    MultiRegressSVD r = new MultiRegressSVD(x, 3, new double[] {1, 1, 1, 1}, new double[] {1, 3, 5, 7}, 1e-5);
    assertEquals(1, r.getCoef(0), 1e-12);
    assertEquals(1, r.getCoef(1), 1e-12);
    assertEquals(1, r.getCoef(2), 1e-12);
    assertEquals(0, r.getChiSquare(), 1e-20);
  }

  /** A column that never varies is left out; the slope enters with F = t^2 far above F_enter. */
  @Test public void booleanStepwiseDropsConstantColumn() {
    // Column 0 is the constant; rows with column 1 true average (2.1 + 1.9) / 2 = 2, the others 1,
    // giving intercept 1 and slope 1; residuals 0.1, 0.1, 0.05, 0.05 square and sum to 0.025.
    boolean[][] m = {{true, true, false}, {true, true, false}, {true, false, false}, {true, false, false}};
    StepwiseRegressSVD r = new StepwiseRegressSVD(m, 3, new double[] {1, 1, 1, 1},
        new double[] {2.1, 1.9, 1.05, 0.95}, 1e-5, 0.95, 0.9);
    assertArrayEquals(new double[] {1, 1, 0}, r.getCoefs(), 1e-12);
    assertEquals(2, r.getCoefNum());
    assertEquals(0.025, r.getChiSquare(), 1e-12);
  }

  /** Columns 1 (= 1 - column 3) and 2 both fall below F_remove once 3 enters; 3 alone stays. */
  @Test public void booleanStepwiseDropsTwoColumnsInOnePass() {
    boolean T = true, F = false;
    // With only the constant and column 3 kept, the intercept is the mean where column 3 is false,
    // (0.5 + 2.5 + 1) / 3 = 4/3, and column 3's coefficient is the mean where it is true, (8.5 +
    // 6) / 2 = 7.25, less that.
    boolean[][] m = {{T, F, F, T}, {T, F, T, T}, {T, T, T, F}, {T, T, F, F}, {T, T, T, F}};
    StepwiseRegressSVD r = new StepwiseRegressSVD(m, 4, new double[] {1, 1, 1, 1, 1},
        new double[] {8.5, 6, 0.5, 2.5, 1}, 1e-5, 0.95, 0.9);
    assertArrayEquals(new double[] {4.0 / 3, 0, 0, 7.25 - 4.0 / 3}, r.getCoefs(), 1e-12);
    assertEquals(2, r.getCoefNum());
  }
}
