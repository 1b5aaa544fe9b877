package agent.coordinate;

/**
 * An event to or from a state machine.  Its label is "event:&lt;type&gt;" (a KQMLFSMEvent's is
 * "msg:&lt;type&gt;"); matchLabel takes "event:X", "msg:X" or "*:X", where "*" stands for either.
 */
public class FSMEvent extends CoordinateEvent {

  public FSMEvent(Object source, String type, int time, int id) {
    super(source, type, id, null);
    setTime(time);
  }

  /** @return the source part of the label */
  protected String origin() {
    return "event";
  }

  public boolean matchLabel(String pattern) {
    // The pattern needs a colon; without one, substring(0, -1) throws.
    int i = pattern.indexOf(':');
    String from = pattern.substring(0, i);
    // The type must match exactly, including case.
    return (from.equals("*") || from.equals(origin())) && pattern.substring(i + 1).equals(getType());
  }

  public String toString() {
    return origin() + ":" + getType() + " " + super.toString();
  }
}
