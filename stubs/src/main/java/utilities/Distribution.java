/*
 * Replacement for the outside library's discrete distribution, written from
 * its callers: flat (value, probability) pairs of Float, values at even
 * indexes and probabilities at odd ones.
 */
package utilities;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class Distribution extends Vector {

  public Distribution() {
  }

  public Distribution(double value, double prob) {
    appendTerm((float) value, (float) prob);
  }

  public void appendTerm(float value, float prob) {
    addElement(new Float(value));
    addElement(new Float(prob));
  }

  private float at(int i) {
    return ((Float) elementAt(i)).floatValue();
  }

  /** @return the expected value, the sum of value times probability (0 if empty) */
  public float calculateAvg() {
    float s = 0;
    for (int i = 0; i + 1 < size(); i += 2) s += at(i) * at(i + 1);
    return s;
  }

  /** @return the largest value (0 if empty) */
  public float calculateMax() {
    float m = size() > 0 ? at(0) : 0;
    for (int i = 2; i < size(); i += 2) m = Math.max(m, at(i));
    return m;
  }

  /**
   * @return the area between the cumulative distributions of the two
   * (0 for equal ones; the same either way round)
   */
  public float compare(Distribution d) {
    TreeSet xs = new TreeSet();
    for (int i = 0; i < size(); i += 2) xs.add(elementAt(i));
    for (int i = 0; i < d.size(); i += 2) xs.add(d.elementAt(i));
    float area = 0;
    Iterator it = xs.iterator();
    float x = it.hasNext() ? ((Float) it.next()).floatValue() : 0;
    while (it.hasNext()) {
      float next = ((Float) it.next()).floatValue();
      area += Math.abs(cumulative(x) - d.cumulative(x)) * (next - x);
      x = next;
    }
    return area;
  }

  /** @return the probability of a value up to x */
  private float cumulative(float x) {
    float p = 0;
    for (int i = 0; i + 1 < size(); i += 2) if (at(i) <= x) p += at(i + 1);
    return p;
  }

  /** The pairs as "value prob value prob ...". */
  public String toString() {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < size(); i++) b.append(i > 0 ? " " : "").append(elementAt(i));
    return b.toString();
  }
}
