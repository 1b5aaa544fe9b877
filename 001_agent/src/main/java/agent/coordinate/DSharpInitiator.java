package agent.coordinate;

import agent.mass.State;
import agent.simplest.Log;

import java.io.Serializable;
import java.util.Vector;

import taems.Commitment;
import taems.Taems;

import utilities.KQMLMessage;

/**
 * The D# protocol, initiator side, for a resource that no agent owns.  It tells every agent
 * ("*", the commitment's to-agent) of the commitment it is started with, in a DNeed request;
 * while it waits it collects the commitments the other agents' initiators tell of for the same
 * resource at overlapping times, and when its deadline has passed it fires a "Timeout" event
 * whose structure holds its own commitment and all those collected.
 */
public class DSharpInitiator extends FSM implements Serializable {
    Commitment _commitment;
    Long _lID;
    // its own commitment and those collected
    Taems _taems = new Taems();

    final int S0 = 0;
    final int WAIT = 1;
    final int FINISHED = 2;

    /**
     * Taken from the shared counter on the first call. The class ID therefore comes from the same
     * sequence as the machine numbers and depends on call order.
     */
    private static int FSMID = -1;
    public static int getFsmID() {
        if (FSMID < 0) {
            FSMID = DSharpInitiator.getFsmCount();
        }
        return FSMID;
    }

    public DSharpInitiator(Log logger, State state, FSMEventListener listener) {
        super(logger, state, listener);
        current_state = S0;
    }

    public static Object initiate(FSMEvent event, Log logger, State state,
                                  FSMEventListener listener) {
        if (event == null || !event.matchLabel("event:DSharp")) {
            return null;
        }
        DSharpInitiator newfsm = new DSharpInitiator(logger, state, listener);
        newfsm.initNegotiationEvent(event);
        return newfsm;
    }

    public void fsmEventReceived(FSMEvent event) {
        // Every DNeed is queued, whatever its resource; collect does the filtering.
        if (event.matchLabel("msg:DNeed")) recvEvents.addElement(event);
    }

    public boolean final_state() {
        return current_state == FINISHED;
    }

    public Vector enabledTransitions() {
        Vector enabled = new Vector();
        if (current_state == WAIT) {
            // A queued DNeed is taken before the timeout is checked, so requests still queued at
            // expiry are collected first. Each step handles one request or the timeout, never
            // both.
            if (Event("msg:DNeed")) enabled.addElement("0");
            else if (timeout()) enabled.addElement("1");
        }
        return enabled;
    }

    public void fireTransition(String trans) {
        // Any transition but "0" ends the machine.
        if (trans.equals("0")) {
            collect();
        } else {
            endTimeOut();
            current_state = FINISHED;
        }
        log.log("[FSM" + ID + "] Executing Transition " + trans, 2, FAC_FSM);
    }

    /**
     * Sends the request for the event's first commitment to its to-agent and waits for the
     * commitment's deadline (a window relative to now, as in C#).
     */
    public void initNegotiationEvent(FSMEvent event) {
        // Only the first commitment of the event's structure is used.
        _commitment = (Commitment) event.getTaems().getCommitments().nextElement();
        _lID = new Long(_commitment.getID());
        _taems.addCommitment(_commitment);
        KQMLMessage msg = new KQMLMessage("ask", "(DNeed " + _commitment + ")",
                                          _commitment.getToAgent().getLabel());
        msg.addField("reply-with", _lID.toString());
        // The deadline is used as an offset. With time 100 and deadline 30, the timeout comes at
        // time 130 or later.
        startOffsetTimer(_commitment.getDeadline());
        startFireEvent(new KQMLFSMEvent(this, msg));
        setCurrentState(WAIT);
    }

    /** Keeps the requested commitment if it is another one for this resource at an overlapping time. */
    void collect() {
        Commitment c = DSharpResponder.commitment(currentmsg);
        // Same type means the same resource; its own request is skipped by ID. The times overlap
        // when each starts before the other is satisfied. Own 10–20 against 15–25 overlaps;
        // against 20–30 it does not, because of the strict <.
        if (c.getID() != _commitment.getID() && c.getType().equals(_commitment.getType())
            && c.getEarliestStartTime() < _commitment.getTimeSatisfied()
            && c.getTimeSatisfied() > _commitment.getEarliestStartTime()) {
            _taems.addCommitment(c);
        }
    }

    void endTimeOut() {
        // The coordinate ID is that of its own commitment, while the structure holds all collected
        // commitments.
        FSMEvent evt = new FSMEvent(this, "Timeout", time, CoordinateEvent.TIMEOUT);
        evt.setTaems(_taems);
        evt.setFsmID(getFsmID());
        evt.setCoordinateID(_lID);
        startFireEvent(evt);
    }
}
