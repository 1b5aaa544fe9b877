package agent.coordinate;

import agent.mass.State;
import agent.simplest.Log;

import taems.Taems;

import utilities.KQMLMessage;

/**
 * The task-assignment protocol, responder side (the agent a task is offered to; see TaskAssign).
 * It starts on a "TaskAssignRequest" message and gives its problem solver EvalPCoffer.  Then,
 * problem solver event -&gt; message to the initiator (the event it gives there):
 *   PCAccept  -&gt; ReEval
 *   PCReject  -&gt; ImprovePC
 *   Counter   -&gt; EvalCounteroffer
 *   Redo      -&gt; RedoImprovePC
 *   RedoFail  -&gt; TAFail, and FailEnd here
 * The initiator's messages give their event here: EvalPCoffer (a new offer), RefinePC (refine
 * the counter-offer), Accepted and Reject (the end).
 */
public class TaskAssignResponder extends TaskAssign {

    /**
     * Read in pairs: an even entry is a problem solver event and the next entry is the message
     * type answer sends for it. The array must keep an even length.
     */
    static final String[] ANSWERS = { "PCAccept", "ReEval", "PCReject", "ImprovePC", "Counter", "EvalCounteroffer",
                                      "Redo", "RedoImprovePC", "RedoFail", "TAFail" };

    public TaskAssignResponder(Log logger, State state, FSMEventListener listener, Long id, String other) {
        super(logger, state, listener, id, other);
    }

    public static Object initiate(FSMEvent event, Log logger, State state, FSMEventListener listener) {
        if (event == null || !event.matchLabel("msg:TaskAssignRequest")) return null;
        KQMLMessage m = ((KQMLFSMEvent) event).getMessage();
        // The request's reply-with becomes this negotiation's id, so it must hold a decimal
        // number; Long.valueOf throws otherwise.
        TaskAssignResponder newfsm = new TaskAssignResponder(logger, state, listener, Long.valueOf(m.getField("reply-with")),
                                                             m.getSourceAddr());
        newfsm.notice("EvalPCoffer", newfsm.read(m));
        return newfsm;
    }

    String idField() {
        return "reply-with";
    }

    void answer(String type, Taems t) {
        for (int i = 0; i < ANSWERS.length; i += 2) {
            // A type that only appears at an odd position, or not at all, sends nothing.
            if (ANSWERS[i].equals(type)) send(ANSWERS[i + 1], t);
        }
        // RedoFail both tells the initiator (TAFail) and ends this machine locally.
        if (type.equals("RedoFail")) notice("FailEnd", t);
    }
}
