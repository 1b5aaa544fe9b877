package agent.coordinate;

import agent.mass.State;
import agent.simplest.Log;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import taems.Commitment;
import taems.Taems;

import utilities.KQMLMessage;

/**
 * This class implements the C# Negotiation Protocol, Initiator (or
 * asker) side. It sends a Need request for a commitment to the
 * receiving agent and reports acceptance, rejection, cancellation or
 * timeout back as FSM events.
 */
public class CSharpInitiator extends FSM implements Serializable {
    /**
     * _lID boxes the commitment ID so it can key the shared _allCommitments table; it stays null
     * if reading the commitment fails.
     */
    Commitment _commitment;
    Long _lID;

    /**
     * These codes are only compared with super.current_state. WAIT and RESERVED have different
     * values from the same names in CSharpResponder.
     */
    final int S0 = 0;
    final int WAIT = 1;
    final int RESERVED = 2;
    final int FINISHED = 3;

    /**
     Returns the unique ID discriminating this class. This ID is
     assigned by super.getFsmCount() method.
     @return unique id
     */
    private static int FSMID = -1;
    /**
     * Takes one number from getFsmCount on the first call and caches it, so every instance of this
     * class tags its events with the same ID.
     */
    public static int getFsmID() {
	if (FSMID < 0) {
	    FSMID = CSharpInitiator.getFsmCount();
	}
	return FSMID;
    }

    public CSharpInitiator(Log logger, State state, FSMEventListener listener) {
        super(logger, state, listener);
        super.current_state = S0;
    }
    public static Object initiate(FSMEvent event, Log logger, State state, 
				  FSMEventListener listener) {
	
        if ( event == null) {
            return null;

	}

        CSharpInitiator newfsm = null;

        // Only an event labelled CSharp starts a negotiation; any other label yields null.
        if ( event.matchLabel("event:CSharp") ) {
	    newfsm = new CSharpInitiator(logger, state, listener);
	    newfsm.initNegotiationEvent(event);
	}

        return newfsm;
    }
    
    public void fsmEventReceived(FSMEvent event) {
        // Events are only queued here; enabledTransitions inspects the queue later.
        if (event.matchLabel("*:CSharp")) super.recvEvents.addElement(event);
        if (event.matchLabel("msg:NotAccept")) super.recvEvents.addElement(event);
        if (event.matchLabel("msg:Accept")) super.recvEvents.addElement(event);
        if (event.matchLabel("*:ChangePriority")) super.recvEvents.addElement(event);
        if (event.matchLabel("*:TaskCompleted")) super.recvEvents.addElement(event);
        if (event.matchLabel("*:ReleaseRequest")) super.recvEvents.addElement(event);
        if (event.matchLabel("*:Cancel")) super.recvEvents.addElement(event);
    }

    public boolean final_state() {
        if ( super.current_state == FINISHED )
            return true;
        else
            return false;
    }
    
    public Vector enabledTransitions() {
        Vector enabled = new Vector();

        switch ( super.current_state ) {
        // Transition numbers are strings that fireTransition parses back, so each number here must
        // keep its matching case there.
        case S0: if ( Event("CSharp")) enabled.addElement("0"); break;
        case WAIT: 
            // The else-if chain enables at most one transition per call: a NotAccept beats a
            // timeout, and a timeout beats an Accept queued in the same round.
            if ( Event("msg:NotAccept")) enabled.addElement("1");
            else if ( timeout()) enabled.addElement("2");
            else if ( Event("msg:Accept")) enabled.addElement("3");
            break;
        case RESERVED:
            // Same ordering rule: a priority change comes before completion, release, cancellation
            // or the satisfied-time timer.
            if ( Event("ChangePriority")) enabled.addElement("4");
            else if ( Event("TaskCompleted")) enabled.addElement("5");
            else if ( Event("ReleaseRequest")) enabled.addElement("6");
            else if ( Event("Cancel")) enabled.addElement("7");
            else if ( timeout()) enabled.addElement("8");
            break;
        default:
        }
        
        return enabled;
    }

    public void fireTransition(String trans) {
        int tindex = Integer.parseInt(trans);

        switch ( tindex ) {
        // Reached only from S0; initNegotiationEvent normally moves straight to WAIT with its own
        // timer.
        case 0: startTimeOut(); 
            super.current_state = WAIT;
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state WAIT", 2, super.FAC_FSM);
            break; 

        case 1: handleRejection(); 
        super.current_state = FINISHED;
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state FINISHED", 2, super.FAC_FSM);
            break;

        case 2: endTimeOut(); 
            super.current_state = FINISHED;
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state FINISHED", 2, super.FAC_FSM);
            break;

        case 3: handleAcceptance(); 
            super.current_state = RESERVED;
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state RESERVED", 2, super.FAC_FSM);
            break;

        case 4: handleChangePriority(); super.current_state = RESERVED;
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state RESERVED", 2, super.FAC_FSM);
            break;

        case 5: handleTaskCompleted(); super.current_state = FINISHED; 
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state FINISHED", 2, super.FAC_FSM);
            break;

        case 6: handleReleaseRequest(); super.current_state = FINISHED; 
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state FINISHED", 2, super.FAC_FSM);
            break;

        case 7: handleRequestCanceled(); super.current_state = FINISHED; 
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state FINISHED", 2, super.FAC_FSM);
            break;

        case 8: end(); super.current_state = FINISHED; 
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state FINISHED", 2, super.FAC_FSM);
            break;

        default:
        }
    }

    static boolean initialized = false;
    static Hashtable _allCommitments; 

    /**
     * Starts up the CSharpInitiator FSM class, initializing the
     * static hash table that contains all of the ongoing requests
     * to detect multiple requests for the same negotiation.
     */
    public void init() {
        // The table is static and shared by every initiator in the JVM; it is created once and
        // never cleared here.
        if (! initialized) {
            initialized = true;
            _allCommitments = new Hashtable();
        }
    }

    /**
     * Starts a timer that expires at the commitment's deadline.
     */
    public void startTimeOut() {
        startTimer(_commitment.getDeadline());
    }

    /**
     * After the init function, the commitment to be negotiated is
     * assigned and checked.  If a commitment does not already exist
     * for this request, then an ask is sent to the assigned
     * receiver.
     * @param event FSMEvent containing the taems network
     */
    public void initNegotiationEvent(FSMEvent event) {
        super.log.log("initNegotiationEvent: " + event, 
		   4, super.FAC_FSM);
        init(); 

        Enumeration commitments;
        try {
            // Only the first commitment is negotiated. A null taems or a non-Commitment element
            // ends the FSM in FINISHED before anything is sent.
            commitments = event.getTaems().getCommitments();
            _commitment = (Commitment) commitments.nextElement();
            _lID = new Long(_commitment.getID());
        } catch (ClassCastException cce) {
            super.log.log(cce, 1, super.FAC_FSM);
            setCurrentState(FINISHED);
            return;
        } catch (NullPointerException npe) {
            super.log.log(npe, 1, super.FAC_FSM);
            setCurrentState(FINISHED);
            return;
        }
        
        // A second request for an ID already in the table is dropped without a message, so the
        // first FSM stays the only owner of the entry.
        if (_allCommitments.containsKey(_lID)) {
            super.log.log("Attempt to negotiate a Commitment already " +
				    "under negotiation: ID=" + 
				    _commitment.getID(), 
				    1, super.FAC_FSM);
            setCurrentState(FINISHED);
            return;
        }
        // From here this FSM owns the entry; rejection, timeout, cancellation, completion,
        // release or the satisfied time passing remove it.
        _allCommitments.put(_lID, _commitment);
        
        // Prefer the named resource, falling back to the commitment type
        String resource = _commitment.getType();
        if (_commitment.getResource() != null) {
            resource = _commitment.getResource();
        }
        
        // Content order is resource importance quantity quantity start duration id, the order
        // CSharpResponder parses. Duration is derived: earliest start 10 and satisfied time 25
        // send 15, and the responder adds it back to get 25.
        KQMLMessage msg = 
            new KQMLMessage("ask", 
                            "(Need " + resource + 
                            " " +_commitment.getImportance() +
                            " " +_commitment.getQuantity() +
                            " " +_commitment.getQuantity() +
                            " " +_commitment.getEarliestStartTime() +
                            " " +(_commitment.getTimeSatisfied() -
                                  _commitment.getEarliestStartTime()) +
                            " " +_commitment.getID() + ")",
                            _commitment.getToAgent().getLabel());
        
        startOffsetTimer(_commitment.getDeadline());
        
        // the correlation ID
        msg.addField("reply-with", _commitment.getID() + "");
        startFireEvent(new KQMLFSMEvent(this, msg));
        // The state is set directly rather than through fireTransition, so transition 0 is not
        // taken on this path.
        setCurrentState(WAIT);
    }
    
    /**
     * The request timed out; the commitment is reported as rejected
     * and the FSM is finalized.
     */
    public void endTimeOut() {
        super.log.log("endTimeOut",
                4, super.FAC_FSM);
        
        // The event carries a fresh Taems holding only this commitment, tagged with the class FSM
        // ID and the commitment ID so the listener can match it.
        Taems taems = new Taems();
        taems.addCommitment(_commitment);
        FSMEvent evt = 
            new FSMEvent(this, "Rejected", super.time, 1);
        evt.setTaems(taems);
        evt.setFsmID(getFsmID());
        evt.setCoordinateID(_lID);
        
        // A timeout is reported with the same Rejected label as an explicit refusal.
        startFireEvent(evt);
        _allCommitments.remove(_lID);
        finalize();
    }
    /**
     * The satisfied time has passed: the entry is removed and the FSM
     * is finalized.
     */
    public void end() {
        _allCommitments.remove(_lID);
        finalize();
    }

    /**
     * The other agent has refused the commitment. A "Rejected" event
     * is fired and <code>finalize()</code> is called to terminate the
     * FSM.
     */
    public void handleRejection() {
        super.log.log("handleRejection",
                4, super.FAC_FSM);
        
        Taems taems = new Taems();
        taems.addCommitment(_commitment);
        FSMEvent evt = 
            new FSMEvent(this, "Rejected", super.time, 1);
        evt.setTaems(taems);
        evt.setFsmID(getFsmID());
        evt.setCoordinateID(_lID);
        
        startFireEvent(evt);
        _allCommitments.remove(_lID);
        finalize();
    }
    
    /**
     * The other agent has accepted the commitment. An "Accepted"
     * event is fired and a timer is started for the time the
     * commitment should be satisfied.
     */
    public void handleAcceptance() {
        super.log.log("handleAcceptance",
                4, super.FAC_FSM);
        
        Taems taems = new Taems();
        taems.addCommitment(_commitment);
        FSMEvent evt = new FSMEvent(this, "Accepted", super.time, 1);
        evt.setTaems(taems);
        evt.setCoordinateID(_lID);
        evt.setFsmID(getFsmID());
        startFireEvent(evt);
        // Rearms the timer for the satisfied time; its expiry in RESERVED enables transition 8.
        startTimer(_commitment.getTimeSatisfied());
    }

    public void handleChangePriority() {
        super.log.log("handleChangePriority",
                4, super.FAC_FSM);
    }

    public void handleTaskCompleted() {
        super.log.log("handleTaskCompleted",
                4, super.FAC_FSM);
        // Completion is handled as a release: the entry is removed and no event is fired.
        handleReleaseRequest();
    }

    public void handleReleaseRequest() {
        super.log.log("handleReleaseRequest",
                4, super.FAC_FSM);
        _allCommitments.remove(_lID);
        finalize();
    }

    public void handleRequestCanceled() {
        super.log.log("handleRequestCanceled",
                4, super.FAC_FSM);
        Taems taems = new Taems();
        taems.addCommitment(_commitment);
        FSMEvent evt = new FSMEvent(this, "Canceled", super.time, 1);
        evt.setTaems(taems);
        evt.setFsmID(getFsmID());
        evt.setCoordinateID(_lID);        
        startFireEvent(evt);
        _allCommitments.remove(_lID);
        finalize();
    }
}
