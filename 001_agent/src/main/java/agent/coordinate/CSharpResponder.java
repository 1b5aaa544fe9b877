/*
 * Answers Need requests as the responder of a negotiation. A Need message addressed to this agent
 * is parsed into a Commitment, which is registered in a class-wide table keyed by request ID so
 * duplicates are refused. The commitment is then posted locally as a "Posed" event, and the FSM
 * waits in WAIT for a PSAccepted or PSNotAccepted decision, which it forwards to the requester as
 * an Accept or NotAccept reply. After acceptance, RESERVED handles priority changes, release,
 * cancellation or timeout. evaluateRequestMsg must run first, because the reply and release
 * methods rely on _commitment, _lID and _currentMsg, which it sets.
 */
package agent.coordinate;

import agent.mass.State;
import agent.simplest.Log;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import taems.Agent;
import taems.Commitment;
import taems.Taems;

import utilities.KQMLMessage;

/**
 * This class implements the C# Negotiation Protocol, Responder (or
 * askee) side. It parses incoming Need requests into commitments,
 * posts them locally and answers the requesting agent with accept,
 * not-accept or cancel messages.
 */
public class CSharpResponder extends FSM implements Serializable {
    /**
     * Built by evaluateRequestMsg from the Need content; stays null if the event was not a KQML
     * event.
     */
    Commitment _commitment;
    /**
     * The ask being answered; its reply-with field is copied into in-reply-to on every reply and
     * cancel so the requester can match them.
     */
    KQMLMessage _currentMsg;
    /**
     * Request ID boxed as the key used to add and remove this FSM's entry in _allCommitments.
     */
    Long _lID;

    final int S0 = 0;
    final int RESERVED = 1;
    final int WAIT = 2;
    final int FINISHED = 3;

    /**
     Returns the unique ID discriminating this class. This ID is
     assigned by super.getFsmCount() method.
     @return unique id
     */
    private static int FSMID = -1;
    /**
     * Computed once from getFsmCount and cached in a static, so every responder instance stamps
     * the same ID on the events it fires.
     */
    public static int getFsmID() {
	if (FSMID < 0) {
	    FSMID = CSharpResponder.getFsmCount();
	}
	return FSMID;
    }

    public CSharpResponder(Log logger, State state, FSMEventListener listener) {
        super(logger, state, listener);
        super.current_state = S0;
    }


    /**
     * Returns null for a null event, for any label other than msg:Need, or for a Need addressed to
     * another agent. Otherwise it returns an FSM already in WAIT, or FINISHED if the request ID is
     * a duplicate, because evaluateRequestMsg sets the state itself.
     */
    public static Object initiate(FSMEvent event, Log logger, State state, 
				  FSMEventListener listener) {
	
        if ( event == null ) {
            return null;
	}

        // React to Need requests addressed to this agent
        CSharpResponder newfsm = null;

        if ( event.matchLabel("msg:Need") ) {
	    newfsm = new CSharpResponder(logger, state, listener);
            if (! newfsm.testProtocol(event)) {
                return null;
            }
	    newfsm.evaluateRequestMsg(event);
	}

        return newfsm;
    }

    public void fsmEventReceived(FSMEvent event) {
        // Need messages are queued only when addressed to this agent; the other labels are queued
        // whatever their source.
        if (event.matchLabel("msg:Need") && testProtocol(event)) 
            super.recvEvents.addElement(event);
        if (event.matchLabel("event:Need")) super.recvEvents.addElement(event);
        if (event.matchLabel("*:Priority")) super.recvEvents.addElement(event);
        if (event.matchLabel("*:PSAccepted")) super.recvEvents.addElement(event);
        if (event.matchLabel("*:PSNotAccepted")) super.recvEvents.addElement(event);
        if (event.matchLabel("*:Release")) super.recvEvents.addElement(event);
        if (event.matchLabel("*:CancelRequest")) super.recvEvents.addElement(event);

    }

    public boolean final_state() {
        if ( super.current_state == FINISHED )
            return true;
        else
            return false;
    }

    /**
     * Returns at most one transition. The else-if order sets precedence: in RESERVED a Priority
     * event is taken before a timeout, and a timeout before Release or CancelRequest.
     */
    public Vector enabledTransitions() {
        Vector enabled = new Vector();

        switch ( super.current_state ) {
        case S0: 
            if ( Event("Need"))  enabled.addElement("0"); 
            break;
        case RESERVED:
            if ( Event("Priority"))  enabled.addElement("1");
            else if (timeout()) enabled.addElement("5");
            else if (Event("Release")) enabled.addElement("6");
            else if (Event("CancelRequest")) enabled.addElement("7");
            break;
        case WAIT:
            if ( Event("PSAccepted")) enabled.addElement("2");
            else if ( Event("PSNotAccepted")) enabled.addElement("3");
            else if ( timeout()) enabled.addElement("4");
            break;
        default:
        }
        return enabled;
    }

    public void fireTransition(String trans) 
    {
        // Throws NumberFormatException if trans is not one of the numeric indices produced by
        // enabledTransitions.
        int tindex = Integer.parseInt(trans);

        switch ( tindex ) {
        case 0: 
            // Only logs, so reaching WAIT this way requires the commitment to have been set up
            // beforehand.
            evaluateRequest();
            super.current_state = WAIT;
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state WAIT", 2, super.FAC_FSM);
            break; 

        case 1: 
            handleChangePriority(); 
            super.current_state = RESERVED;
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state RESERVED", 2, super.FAC_FSM);
            break;

        // Acceptance leaves the table entry in place; it is removed only by release, cancellation
        // or timeout.
        case 2:
            sendAcceptation(); 
            super.current_state = RESERVED;
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state RESERVED", 2, super.FAC_FSM);
            break;

        case 3:
            sendNotAccepted();
            super.current_state = FINISHED;
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state FINISHED", 2, super.FAC_FSM);
            break;

        // A timeout in WAIT sends no reply to the requester; it only drops the table entry.
        case 4:
            end();
            super.current_state = FINISHED;
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state FINISHED", 2, super.FAC_FSM);
            break;

        // A timeout while reserved is handled like a release and fires the same Release event.
        case 5:
            handleReleaseRequest();            
            super.current_state = FINISHED;
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state FINISHED", 2, super.FAC_FSM);
            break;

        case 6: 
            handleReleaseRequest();
            super.current_state = FINISHED; 
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state FINISHED", 2, super.FAC_FSM);
            break;

        case 7: sendCancellation(); 
            super.current_state = FINISHED; 
            super.log.log("[FSM" + super.ID + 
             "] Executing Transition " + trans + 
                ". Moving to state FINISHED", 2, super.FAC_FSM);
            break;

        default:
        }
    }

    /**
     * Static, so one flag and one table are shared by all responder instances in the JVM and are
     * kept apart from the initiator's table.
     */
    static boolean initialized = false;
    static Hashtable _allCommitments; 

    /**
     * Starts the CSharpResponder class, initializing the static hash
     * table that contains all of the responder FSMs in play as well
     * as the _currentMsg that stores the ask that a responder must
     * respond to in the future.
     */
    protected void init() {
        // Creates the table only on the first call, so later instances see the entries registered
        // by earlier ones.
        if (! initialized) {
            initialized = true;
            _allCommitments = new Hashtable();
        }
        _currentMsg = null;
    }

    /**
     * Tests the protocol to mark that the message was addressed to
     * the state of *this* agent.
     * @param evt the FSMEvent containing the KQMLFSMEvent
     * @return true if the message was for this agent, false otherwise
     */
    protected boolean testProtocol(FSMEvent evt) {
        // Non-KQML events never count as addressed to this agent.
        if (evt instanceof KQMLFSMEvent) {
            KQMLFSMEvent kqmlEvent = (KQMLFSMEvent) evt;
            
            KQMLMessage message = kqmlEvent.getMessage();
            // Exact string comparison of the destination with the agent's Name property.
            if (message.getDestAddr().equals(
                        (String) super.state.
                        getProperty("Name"))) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Given the <code>event</code> contains a KQMLMessage, attempt
     * to parse it with a very simple, closed protocol of the form
     * <code>resource priority quantity quantity start duration id</code>.
     * @param event the KQMLMessage for the Coordinate PSC
     */
    public void evaluateRequestMsg(FSMEvent event) {
        // Non-KQML events are ignored, so the FSM stays in S0 with no commitment.
        if (event instanceof KQMLFSMEvent) {
            KQMLFSMEvent kqmlEvent = (KQMLFSMEvent) event;
            KQMLMessage message = kqmlEvent.getMessage();
            init();
            _currentMsg = message;
            
            String request = message.contentData();
            
            super.log.log("CSharpResponder (evaluateRequestMsg): " + 
				    request, 
                    4, super.FAC_FSM);
            // Splits the content on whitespace and reads seven tokens in order. For example,
            // "Printer 3 2.0 2.0 10 5 42" gives resource Printer, priority 3, quantity 2.0, start
            // 10, duration 5 and ID 42. A missing token throws NoSuchElementException, and a
            // malformed number throws NumberFormatException, out of initiate.
            StringTokenizer tokens = new StringTokenizer(request);
            String resName = tokens.nextToken();
            int priority = Integer.parseInt(tokens.nextToken());
            float quantity = Float.valueOf(tokens.nextToken()).floatValue();
            float secondQuantity = Float.valueOf(tokens.nextToken()).floatValue();
            int start = Integer.parseInt(tokens.nextToken());
            int duration = Integer.parseInt(tokens.nextToken());
            long reqId = Long.parseLong(tokens.nextToken());
            
            String fromAgent = 
                _currentMsg.getSourceAddr();

            // A request ID already held by any responder ends this FSM without posting the request
            // and without replying.
            if (_allCommitments.containsKey(new Long(reqId))) {
                super.log.log("Attempt to negotiate a Commitment already " +
				    "under negotiation: ID=" + reqId,
				    1, super.FAC_FSM);
                setCurrentState(FINISHED);
                return;
            }

            // The requester becomes the from agent and this agent the to agent. The last argument
            // is start + duration, 15 in the example above.
            _commitment = 
                new Commitment("Coordination", resName,
                               new Agent(fromAgent),
                               new Agent((String)super.state.
                                         getProperty("Name")),
                               null, priority, 0.0F, start, 5, 
                               start + duration);
            _commitment.setID(reqId);
            _commitment.setQuantity(quantity);
            _commitment.setResource(resName);
            _lID = new Long(reqId);

            Taems taems = new Taems();
            taems.addCommitment(_commitment);
            // The ID is registered before the Posed event fires, so a repeated Need with the same
            // ID that arrives during the local decision is refused.
            _allCommitments.put(new Long(reqId), _commitment);
            
            FSMEvent evt = new FSMEvent(this, "Posed", 1, 
                                        1);
            evt.setTaems(taems);
            evt.setCoordinateID(_lID);
            evt.setFsmID(getFsmID());
            startFireEvent(evt);
            // Starts the timer that lets timeout() enable transition 4 if no local decision
            // arrives.
            startOffsetTimer(5);

            // Sets WAIT directly, so transition 0 from S0 is not used on this path.
            setCurrentState(WAIT);
            
            
        }
    }
    
    /**
     * Sends an Accept reply for the commitment to the requesting
     * agent.
     */
    public void sendAcceptation() {
        KQMLMessage response = 
            new KQMLMessage("reply", 
                            "(Accept " + _commitment.getResource() + " " + 
                            _commitment.getID() + ")", _commitment.getFromAgent().getLabel());
        // Correlation: echoes the ask's reply-with value.
        response.addField("in-reply-to", _currentMsg.getField("reply-with"));
        startFireEvent(new KQMLFSMEvent(this, response));
    }

    /**
     * Sends a NotAccept reply for the commitment to the requesting
     * agent.
     */
    public void sendNotAccepted() {
        KQMLMessage response = 
            new KQMLMessage("reply", 
                            "(NotAccept " + _commitment.getResource() + 
                            " " + _commitment.getID() + ")", 
                            _commitment.getFromAgent().getLabel());
        response.addField("in-reply-to", _currentMsg.getField("reply-with"));
        startFireEvent(new KQMLFSMEvent(this, response));
        // The entry is removed after a refusal so the same ID can be negotiated again.
        _allCommitments.remove(_lID);
    }
    
    /**
     * Currently only logs the evaluation.
     */
    public void evaluateRequest() {
        super.log.log("evaluateRequest", 
                4, super.FAC_FSM);
    }

    public void handleChangePriority() {
        super.log.log("handleChangePriority",
                4, super.FAC_FSM);
        // Expects the content "priority id". For example, "7 42" sets importance 7 only when this
        // commitment's ID is 42; a different ID is ignored.
        String request = super.currentmsg.contentData();
        StringTokenizer tokens = new StringTokenizer(request);
        int priority = Integer.parseInt(tokens.nextToken());
        long reqId = Long.parseLong(tokens.nextToken());
        
        if (_commitment.getID() == reqId) {
            _commitment.setImportance(priority);
        }
    }

    public void handleReleaseRequest() {
        super.log.log("handleReleaseRequest",
                4, super.FAC_FSM);

        // The entry is removed first, then a Release event carrying the commitment is fired
        // locally.
        _allCommitments.remove(_lID);
        FSMEvent evt = new FSMEvent(this, "Release", 1, 1);
        Taems taems = new Taems();
        taems.addCommitment(_commitment);
        evt.setTaems(taems);
        evt.setFsmID(getFsmID());
        evt.setCoordinateID(_lID);
        startFireEvent(evt);
    }
    /**
     * No answer came in time: the entry is removed.
     */
    public void end() {
        // Fires no event and sends no message.
        _allCommitments.remove(_lID);
    }

    public void sendCancellation() {
        super.log.log("sendCancellation", 
                4, super.FAC_FSM);
        // A cancellation is sent as a tell, not a reply, but still carries in-reply-to for
        // correlation.
        KQMLMessage msg = 
            new KQMLMessage("tell", 
                            "(Cancel " + _commitment.getResource() + " " +
                            _commitment.getID() + ")",
                            _commitment.getFromAgent().getLabel());
        msg.addField("in-reply-to", _currentMsg.getField("reply-with"));
        startFireEvent(new KQMLFSMEvent(this, msg));
        _allCommitments.remove(_lID);
      } 
}
