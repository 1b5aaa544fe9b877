package agent.coordinate;

import utilities.KQMLMessage;

/**
 * A KQML message as a state machine's event: one received (label "msg:&lt;content word&gt;"), or
 * one a machine fires for sending.
 */
public class KQMLFSMEvent extends FSMEvent {

  protected KQMLMessage message;

  public KQMLFSMEvent(Object source, KQMLMessage msg) {
    // The content word becomes the type, so "(DNeed ...)" is labelled "msg:DNeed". A message has
    // no time, hence -1, and no ID, hence 0.
    super(source, msg.contentWord(), -1, 0);
    message = msg;
  }

  public KQMLMessage getMessage() {
    return message;
  }

  protected String origin() {
    return "msg";
  }
}
