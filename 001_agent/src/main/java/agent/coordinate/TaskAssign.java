package agent.coordinate;

import agent.mass.State;
import agent.simplest.Log;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Vector;

import taems.Taems;
import taems.parser.ReadTTaems;

import utilities.KQMLMessage;

/**
 * The task-assignment protocol between the problem solver of an agent that offers a task
 * (TaskAssignInitiator) and that of the agent the task is offered to (TaskAssignResponder); their
 * top comments give which event answers which.  One machine a negotiation, named by the
 * commitment's ID: it takes its problem solver's events of that coordinate ID and the other
 * agent's messages of that ID (the initiator's carry it as reply-with, the responder's as
 * in-reply-to).  A message's content is the event it gives at the other side followed by the
 * structure (text) of the event it answers: "(EvalPCoffer (Taems ...))".  Notices to the problem
 * solver carry the structure and the coordinate ID, with ID ACCEPTED for TASuccess and Accepted,
 * REJECTED for the other end notices (TAFail, Reject, FailEnd) and POSED for the rest; an end
 * notice ends the machine.  When neither an event nor a message has come for TIMEOUT ticks (the
 * State property), the machine tells its problem solver FailEnd and ends.
 */
abstract class TaskAssign extends FSM implements Serializable {

    static final int WAIT = 0;
    static final int FINISHED = 1;
    /**
     * Padded with spaces so notice matches whole names only: " Accept " is not found, though
     * "Accepted" is listed.
     */
    static final String ENDS = " TASuccess TAFail Accepted Reject FailEnd ";

    Long _lID;
    // the other agent
    String _other;
    // the structure of the last event or message
    Taems _taems;

    TaskAssign(Log logger, State state, FSMEventListener listener, Long id, String other) {
        super(logger, state, listener);
        _lID = id;
        _other = other;
        // The timeout counts from construction; every handled event or message restarts it.
        restart();
    }

    void restart() {
        // TIMEOUT must hold an Integer; the timer counts from the last step's time.
        startOffsetTimer(((Integer) state.getProperty("TIMEOUT")).intValue());
    }

    /** @return the field of the other agent's messages that holds the ID */
    abstract String idField();

    /** Answers an event of the own problem solver. */
    abstract void answer(String type, Taems t);

    /** Hands a message of the other agent on as the event it names. */
    void received(String type, Taems t) {
        notice(type, t);
    }

    public void fsmEventReceived(FSMEvent event) {
        // The other agent's messages are matched on idField, and the own problem solver's events
        // on the coordinate ID.
        if (event instanceof KQMLFSMEvent ? _lID.toString().equals(((KQMLFSMEvent) event).getMessage().getField(idField()))
            : _lID.equals(event.getCoordinateID())) recvEvents.addElement(event);
    }

    public boolean final_state() {
        return current_state == FINISHED;
    }

    public Vector enabledTransitions() {
        Vector enabled = new Vector();
        if (current_state == WAIT) {
            // One queued item is handled per step; the timeout is checked only once the queue is
            // empty.
            if (!recvEvents.isEmpty()) enabled.addElement("0");
            else if (timeout()) enabled.addElement("1");
        }
        return enabled;
    }

    public void fireTransition(String trans) {
        log.log("[FSM" + ID + "] Executing Transition " + trans, 2, FAC_FSM);
        if (trans.equals("1")) {
            // FailEnd is an end notice, so the machine finishes. It carries the last structure
            // seen.
            notice("FailEnd", _taems);
            return;
        }
        // The oldest item goes first, and the quiet period restarts from here.
        FSMEvent e = (FSMEvent) recvEvents.remove(0);
        restart();
        if (e instanceof KQMLFSMEvent) received(e.getType(), read(((KQMLFSMEvent) e).getMessage()));
        else answer(e.getType(), _taems = e.getTaems());
    }

    /** Sends the other agent the event it is to give there, with the structure. */
    void send(String type, Taems t) {
        // The responder, whose idField is "reply-with", answers with reply and in-reply-to. The
        // initiator asks with reply-with. For ID 42: ask …, reply-with 42, answered by reply …,
        // in-reply-to 42.
        KQMLMessage msg = new KQMLMessage(idField().equals("reply-with") ? "reply" : "ask", "(" + type + " " + t + ")", _other);
        msg.addField(idField().equals("reply-with") ? "in-reply-to" : "reply-with", _lID.toString());
        startFireEvent(new KQMLFSMEvent(this, msg));
    }

    /** Tells the problem solver; an end notice ends the machine. */
    void notice(String type, Taems t) {
        boolean end = ENDS.indexOf(" " + type + " ") >= 0;
        // For example, "Accepted" gives ACCEPTED, "Reject" gives REJECTED, and "ReEval" gives
        // POSED.
        FSMEvent evt = new FSMEvent(this, type, time, !end ? CoordinateEvent.POSED
            : type.equals("TASuccess") || type.equals("Accepted") ? CoordinateEvent.ACCEPTED : CoordinateEvent.REJECTED);
        evt.setTaems(t);
        evt.setCoordinateID(_lID);
        startFireEvent(evt);
        // The machine is ended after firing so the end notice still goes out.
        if (end) setCurrentState(FINISHED);
    }

    /** @return the structure a message carries */
    Taems read(KQMLMessage m) {
        // Also kept in _taems for a later FailEnd.
        return _taems = new ReadTTaems(utilities.Log.getDefault()).readTTaems(new StringReader(m.contentData()));
    }
}
