package agent.mass;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * A Vector that sort() puts in ascending order of its comparator.
 */
public class SortVector extends Vector {
  protected Comparator comparator;

  public SortVector(Comparator c) {
    comparator = c;
  }

  public void sort() {
    // Collections.sort is stable, so equal elements keep their order; a null comparator falls back
    // to natural ordering.
    Collections.sort(this, comparator);
  }
}
