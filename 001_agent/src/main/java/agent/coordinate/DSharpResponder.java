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
 * The D# protocol, responder side: the commitment of another agent's DNeed request is posed to
 * this agent's problem solver in a "Posed" event, for it to check against its own use of the
 * resource; nothing is answered, so the machine ends at once.
 */
public class DSharpResponder extends FSM implements Serializable {

    final int S0 = 0;
    final int FINISHED = 1;

    private static int FSMID = -1;
    public static int getFsmID() {
        if (FSMID < 0) {
            FSMID = DSharpResponder.getFsmCount();
        }
        return FSMID;
    }

    public DSharpResponder(Log logger, State state, FSMEventListener listener) {
        super(logger, state, listener);
        current_state = S0;
    }

    public static Object initiate(FSMEvent event, Log logger, State state,
                                  FSMEventListener listener) {
        if (event == null || !event.matchLabel("msg:DNeed")) {
            return null;
        }
        DSharpResponder newfsm = new DSharpResponder(logger, state, listener);
        // Posed is fired from inside initiate, so the machine is already FINISHED when it is
        // added; the next pulse drops it.
        newfsm.pose(commitment(((KQMLFSMEvent) event).getMessage()));
        return newfsm;
    }

    public void fsmEventReceived(FSMEvent event) {
    }

    public boolean final_state() {
        return current_state == FINISHED;
    }

    /**
     * No transitions: pose alone ends the machine.
     */
    public Vector enabledTransitions() {
        return new Vector();
    }

    public void fireTransition(String trans) {
    }

    void pose(Commitment c) {
        Taems taems = new Taems();
        taems.addCommitment(c);
        FSMEvent evt = new FSMEvent(this, "Posed", time, CoordinateEvent.POSED);
        evt.setTaems(taems);
        evt.setCoordinateID(c.getID());
        evt.setFsmID(getFsmID());
        startFireEvent(evt);
        setCurrentState(FINISHED);
    }

    /** @return the commitment a DNeed request carries (its text) */
    static Commitment commitment(KQMLMessage m) {
        // The content is read as task-structure text, and only its first commitment is returned.
        Taems t = new ReadTTaems(utilities.Log.getDefault()).readTTaems(new StringReader(m.contentData()));
        return (Commitment) t.getCommitments().nextElement();
    }
}
