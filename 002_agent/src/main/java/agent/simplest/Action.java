package agent.simplest;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * An action an agent carries out through Execute.  Execute starts it,
 * calls execute() each pulse while it runs, and completes or cancels it;
 * start and finish are agent times, -1 while not set.  Data holds what
 * Execute records about it (Status, State, Update, AbortReason).
 * This base action does nothing by itself: it runs until it is completed
 * or cancelled.
 */
public class Action implements Serializable {

  /**
   * The counter is shared by all actions and guarded by the class lock, so ids are unique across
   * threads and follow construction order.
   */
  private static long nextid = 0;

  private String name;
  private long id;
  private Hashtable data = new Hashtable();
  private int start = -1;
  private int finish = -1;
  private int time = 0;
  protected float quality = 0;

  public Action(String name) {
    this.name = name;
    synchronized (Action.class) {
      id = nextid++;
    }
  }

  public String getName() { return name; }
  public long getID() { return id; }

  public void setData(String key, Object value) {
    // A Hashtable holds no null values, so null removes the key.
    if (value == null) data.remove(key);
    else data.put(key, value);
  }
  public Object getData(String key) { return data.get(key); }

  public int getStart() { return start; }
  /**
   * null clears the time back to -1.
   */
  public void setStart(Integer t) { start = t == null ? -1 : t.intValue(); }
  public int getFinish() { return finish; }
  public void setFinish(Integer t) { finish = t == null ? -1 : t.intValue(); }

  /**
   * @return finish less start once both are set, else 0
   */
  public int getDuration() {
    // For example, start 5 and finish 12 give 7; either time left at -1 gives 0.
    return (start < 0 || finish < 0) ? 0 : finish - start;
  }

  /** The time the action took, as Execute records it when it ends. */
  public void setTime(int t) { time = t; }

  public float getQuality() { return quality; }
  public void setQuality(float q) { quality = q; }

  public void start() {}
  public void execute() {}
  public void complete() {}
  public void cancel() {}

  /**
   * The form the log viewer's Actions filter reads: [Action name] (S:start F:finish)
   */
  public String toString() {
    // The log viewer's Actions filter parses this exact form, so it must keep this shape.
    return "[Action " + name + "] (S:" + start + " F:" + finish + ")";
  }
}
