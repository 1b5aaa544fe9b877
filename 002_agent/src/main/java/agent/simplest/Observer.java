/*
 * Counts occurrences under one description, either as a running total or over a ring of window
 * periods. Double.MIN_VALUE marks a slot that has never held data, and every total skips it.
 * updateCount adds to the slot at index, newTime moves index one slot on with wraparound and
 * zeroes that slot, and the sums and averages read across the filled slots. addEvent counts an
 * event only when checkEvent accepts it, which never happens in this class.
 */
package agent.simplest;

import agent.base.AgentEvent;

import java.util.Hashtable;

public class Observer {
  public static final int NO_WINDOW = 0;

  protected int count;
  /**
   * Number of periods kept; NO_WINDOW (0) means one running total.
   */
  protected int window;
  /**
   * Slot of the current period in data.
   */
  protected int index;
  protected String description;
  /**
   * Returned by getData; nothing here fills it.
   */
  protected Hashtable exdata;
  protected double[] data;
  /**
   * Whether Observe includes this counter in its histogram.
   */
  protected boolean display;

  public Observer(String d) { this(d, NO_WINDOW, true); }
  public Observer(String d, boolean display) { this(d, NO_WINDOW, display); }
  public Observer(String d, int w) { this(d, w, true); }
  public Observer(String d, int w, boolean dis) {
    exdata = new Hashtable(5);
    description = "Data";
    display = dis;
    description = d;
    window = w;
    index = 0;
    // Only a positive window gets one slot per period; any other window gets a single slot.
    if (window > 0)
      data = new double[window];
    else
      data = new double[1];
    for (int i=0; i<data.length; i++)
      data[i] = Double.MIN_VALUE;
  }

  public void reset() {
    for (int i=0; i<data.length; i++) data[i] = Double.MIN_VALUE;
  }

  public void addEvent(AgentEvent e) {
    // base observers don't look at events
    if (checkEvent(e)) updateCount(1);
  }

  public boolean checkEvent(AgentEvent e) { return false; }

  public double updateCount(double c) {
    // With a window, the current slot is added to as well: updateCount(2) then updateCount(3)
    // leaves 5.
    if (usesWindow()) data[index] = (data[index] == Double.MIN_VALUE ? c : data[index] + c);
    else {
      if (data[index] == Double.MIN_VALUE) data[index] = 0;
      data[index] += c;
    }
    return data[index];
  }

  public void newTime(int time) {
    // Without a window nothing changes, so the single total keeps growing. With window 3 the index
    // runs 0, 1, 2, 0 and the slot entered is zeroed, dropping that oldest period's count.
    if (usesWindow()) {
      index++;
      if (index >= window) index = 0;
      data[index] = 0;
    }
  }

  public boolean usesEvents() { return true; }

  public String getDescription() { return description; } 
  public double getCount() { return getSum(); }
  public double getSum() {
    double count = 0;
    for (int i=0; i<data.length; i++)
      if (data[i] != Double.MIN_VALUE) count += data[i];
    return count; 
  }
  /**
   * Divides by the number of filled slots, not the window size; with none filled this is 0/0,
   * which is NaN.
   */
  public double getAverage() { return getSum()/getCountTotal(); }
  public double getAverageDifference() {
    double count = 0;
    double last = Double.MIN_VALUE;
    int stop = (index != 0 ? index-1 : data.length-1);

    if (getCountTotal() <= 1) return 0;
    // Walks every slot from index forward with wraparound, and the differences telescope, e.g.
    // slots [2, 5, 9] from index 0 give (5-2)+(9-5) = 7, divided by 3-1 filled slots = 3.5.
    for (int i=index ; ; i++) {
      if (i >= data.length) i=0;
      if (data[i] != Double.MIN_VALUE) {
        if (last != Double.MIN_VALUE)
          count += data[i] - last;
        last = data[i];
      }
      if (i == stop) break;
    }
    return count / (getCountTotal()-1);
  } 
  public double getCount(int w) {
    double count = 0;
    if (w > data.length) count = getCount();
    else {
      // Sums the w most recent slots backwards from index, wrapping, e.g. window 4, index 1, w 3
      // reads slots 1, 0, 3; w beyond the array gives the full total.
      for (int j=0, i=index; j<w; j++, i--) {
        if (i < 0) i=data.length-1;
        if (data[i] != Double.MIN_VALUE) count += data[i];
      }
    }
    return count;
  }
  public Hashtable getData() { return exdata; }
  public boolean usesWindow() { return window != NO_WINDOW; }
  public int getWindowSize() { return window; }

  /**
   * Counts filled slots; a slot zeroed by newTime counts as filled.
   */
  public int getCountTotal() {
    int count = 0;
    for (int i=0; i<data.length;i++)
      if (data[i] != Double.MIN_VALUE) count++;
    return count;
  }

  public boolean getDisplay() { return display; }
  public void toggleDisplay() {
    if (display) display = false;
    else display = true;
  }

  public String dumpData() {
    StringBuffer buf = new StringBuffer(toString()+"\n");
    int stop = (index != 0 ? index-1 : data.length-1);
    // Lists each slot as "i:value" starting at index and wrapping, with "-" for never-filled
    // slots.
    for (int i=index ; ; i++) {
      if (i >= data.length) i=0;
      buf.append(String.valueOf(i) + ":");
      if (data[i] == Double.MIN_VALUE) buf.append("-");
      else buf.append(String.valueOf(data[i]));
      if (i == stop) break;
      buf.append(", ");
    }
    return buf.toString();
  }

  public String toString() {
    if (usesWindow())
      return getDescription() + ": " + getCount() + " [" + getWindowSize() + "]";
    else
      return getDescription() + ": " + getCount();
  }
}
