package agent.coordinate;

import agent.mass.State;
import agent.simplest.Log;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Vector;

import taems.Commitment;
import taems.Taems;
import taems.parser.ReadTTaems;

import utilities.KQMLMessage;

/**
 * The single-shot enables protocol, initiator side: TSE_Mech4_Resp's counterpart.  An
 * "SSEnablesIni" event holding the commitment starts it; it asks the commitment's from-agent (the
 * enabler) with ask (RequestTSE &lt;commitment&gt;), reply-with the commitment ID.  The
 * responder's Accept gives the problem solver "Accepted", its Reject "RejectedFrmResp", each with
 * the commitment the reply carries (the responder's utilities in its attributes).  A Leader
 * proposal is answered with tell (Accept), in-reply-to the ID, and gives "Accepted" with the
 * leader's commitment.
 */
public class TSE_Mech4_Ini extends FSM implements Serializable {

  Commitment commitment;
  Long _lID;

  final int WAIT = 0;
  final int FINISH = 1;

  // Transitions, all WAIT -> FINISH:
  // 0: msg:Accept; sndEvt("Accepted")
  // 1: msg:Reject; sndEvt("RejectedFrmResp")
  // 2: msg:Leader; sndMsgAccept(), sndEvt("Accepted")

  public TSE_Mech4_Ini(Log l, State s, FSMEventListener listener) {
    super(l, s, listener);
    current_state = WAIT;
  }

  static public Object initiate(FSMEvent event, Log l, State s, FSMEventListener listener) {
    if (event == null || !event.matchLabel("event:SSEnablesIni")) return null;
    TSE_Mech4_Ini newfsm = new TSE_Mech4_Ini(l, s, listener);
    newfsm.initNegotiationEvent(event);
    return newfsm;
  }

  /** Queues the replies to this negotiation (reply-with or in-reply-to its ID). */
  public void fsmEventReceived(FSMEvent e) {
    // Only Accept, Reject or Leader replies carrying this commitment's ID, in either field, are
    // queued. The msg: labels match only KQMLFSMEvents, which is what the cast relies on.
    if ((e.matchLabel("msg:Accept") || e.matchLabel("msg:Reject") || e.matchLabel("msg:Leader"))
        && (_lID.toString().equals(((KQMLFSMEvent) e).getMessage().getField("reply-with"))
            || _lID.toString().equals(((KQMLFSMEvent) e).getMessage().getField("in-reply-to"))))
      recvEvents.addElement(e);
  }

  public boolean final_state() {
    return current_state == FINISH;
  }

  public Vector enabledTransitions() {
    Vector enabled = new Vector();
    if (current_state == WAIT) {
      // If several replies are queued, Accept wins over Reject, and Reject over Leader. Only one
      // fires, because the machine then finishes.
      if (Event("msg:Accept")) enabled.addElement("0");
      else if (Event("msg:Reject")) enabled.addElement("1");
      else if (Event("msg:Leader")) enabled.addElement("2");
    }
    return enabled;
  }

  public void fireTransition(String trans) {
    // Reads currentmsg, set by Event in enabledTransitions, and must run before sndEvt so the
    // event carries the reply's commitment. A reply without one leaves the requested commitment.
    takeCommitment();
    switch (Integer.parseInt(trans)) {
    case 0: sndEvt("Accepted", CoordinateEvent.ACCEPTED); break;
    case 1: sndEvt("RejectedFrmResp", CoordinateEvent.REJECTED); break;
    // After a Leader message, commitment is the leader's, so Accept goes to that commitment's
    // from-agent.
    case 2: sndMsgAccept(); sndEvt("Accepted", CoordinateEvent.ACCEPTED); break;
    }
    current_state = FINISH;
    log.log("[FSM" + ID + "] Executing Transition " + trans + ". Moving to state FINISH", 2, FAC_FSM);
  }

  /** Sends the request with the commitment as task-structure text. */
  public void initNegotiationEvent(FSMEvent event) {
    // Replies are matched on this ID, sent below as reply-with.
    commitment = event.getTaems().getCommitment();
    _lID = new Long(commitment.getID());
    KQMLMessage msg = new KQMLMessage("ask", "(RequestTSE " + commitment + ")", commitment.getFromAgent().getLabel());
    msg.addField("reply-with", "" + _lID);
    log.log("Starting initiating FSM: commitmentID = " + _lID, 2, FAC_FSM);
    startFireEvent(new KQMLFSMEvent(this, msg));
  }

  /** The commitment the last reply carries, if any, replaces this one. */
  void takeCommitment() {
    Taems t = new ReadTTaems(utilities.Log.getDefault()).readTTaems(new StringReader(currentmsg.contentData()));
    if (t != null && t.getCommitment() != null) commitment = t.getCommitment();
  }

  public void sndMsgAccept() {
    KQMLMessage msg = new KQMLMessage("tell", "(Accept)", commitment.getFromAgent().getLabel());
    msg.addField("in-reply-to", "" + _lID);
    startFireEvent(new KQMLFSMEvent(this, msg));
  }

  /** Tells the problem solver the outcome, with the commitment. */
  public void sndEvt(String type, int id) {
    Taems t = new Taems();
    t.addCommitment(commitment);
    FSMEvent evt = new FSMEvent(this, type, time, id);
    evt.setTaems(t);
    // The coordinate ID stays that of the requested commitment even when a reply has replaced it.
    evt.setCoordinateID(_lID);
    startFireEvent(evt);
  }
}
