package agent.mass;

import java.util.Comparator;

/**
 * Orders Doubles by value, for a SortVector of Doubles.
 */
public class DoubleCompare implements Comparator {
  public int compare(Object a, Object b) {
    // Both arguments must be Doubles. Double.compareTo puts NaN above every value and -0.0 below
    // 0.0.
    return ((Double) a).compareTo((Double) b);
  }
}
