package agent.coordinate;

import agent.mass.State;
import agent.simplest.Log;

import taems.Commitment;
import taems.Taems;

/**
 * The task-assignment protocol, initiator side (the agent that offers a task; see TaskAssign).
 * It starts on its problem solver's TaskAssignRequest: the commitment's to-agent is sent
 * "TaskAssignRequest" (there: EvalPCoffer).  Then, problem solver event -&gt; message to the
 * responder (the event it gives there) and notice here:
 *   NextPC      -&gt; EvalPCoffer
 *   Redo        -&gt; RefinePC
 *   PCReject    -&gt; RefinePC; once the iterations are over -&gt; Reject, and TAFail here
 *   PCAccept    -&gt; Accepted, and TASuccess here
 *   DoneReEval  -&gt; with AddACS true: Accepted, and TASuccess here; else Reject, and TAFail here
 *   ItsOver     -&gt; Reject, and TAFail here
 * The responder's messages give their event here: ReEval (it accepted the offer), ImprovePC (it
 * rejected it), EvalCounteroffer (its counter-offer), RedoImprovePC (it could not refine),
 * TAFail (it gave up).  A counter-offer's commitment gets the attribute ItersOver, true from the
 * ITERS-th counter-offer on: the iterations are over.
 */
public class TaskAssignInitiator extends TaskAssign {

    static final int ITERS = 5;
    // the counter-offers received
    int _counters = 0;

    public TaskAssignInitiator(Log logger, State state, FSMEventListener listener, Long id, String other) {
        super(logger, state, listener, id, other);
    }

    public static Object initiate(FSMEvent event, Log logger, State state, FSMEventListener listener) {
        if (event == null || !event.matchLabel("event:TaskAssignRequest")) return null;
        Commitment c = event.getTaems().getCommitment();
        TaskAssignInitiator newfsm = new TaskAssignInitiator(logger, state, listener, new Long(c.getID()),
                                                             c.getToAgent().getLabel());
        // event.getType() is "TaskAssignRequest"; its structure is kept for a FailEnd before any
        // reply.
        newfsm.send(event.getType(), newfsm._taems = event.getTaems());
        return newfsm;
    }

    String idField() {
        return "in-reply-to";
    }

    void received(String type, Taems t) {
        // The count rises before the test, so counter-offers 1 to 4 get false and the 5th and
        // later get true.
        if (type.equals("EvalCounteroffer")) t.getCommitment().setAttribute("ItersOver", Boolean.valueOf(++_counters >= ITERS));
        super.received(type, t);
    }

    void answer(String type, Taems t) {
        if (type.equals("NextPC")) send("EvalPCoffer", t);
        else if (type.equals("Redo") || type.equals("PCReject") && _counters < ITERS) send("RefinePC", t);
        else if (type.equals("PCAccept") || type.equals("DoneReEval") && Boolean.TRUE.equals(t.getCommitment().getAttribute("AddACS"))) {
            send("Accepted", t);
            notice("TASuccess", t);
        } else {
            send("Reject", t);
            notice("TAFail", t);
        }
    }
}
