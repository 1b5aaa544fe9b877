/*
 * Runs the responder side of a commitment negotiation as a finite-state machine. initiate builds
 * the machine from a RequestTSE event, reads the commitment out of the KQML request and moves it
 * to START2, or to FINISH when the request is addressed to another agent. fsmEventReceived queues
 * incoming events, keeping events other than RequestTSE only when they belong to this commitment.
 * enabledTransitions reads that queue for the current state, and fireTransition runs the chosen
 * action and moves on. From WAIT_PS, an Accepted or Rejected event answers the initiator at once,
 * while a Lead event sends a Leader message and then waits for the initiator's Accept or Reject,
 * which is passed back on as an event.
 */
package agent.coordinate;

import agent.mass.State;
import agent.simplest.Log;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import taems.Commitment;
import taems.Taems;
import taems.parser.ReadTTaems;

import utilities.KQMLMessage;

public class TSE_Mech4_Resp extends FSM implements Serializable {

	FSMEvent evtHPCR;

	/**
	 * ID of the negotiated commitment, set in initNegotiationEvent; testCommitment and testMsg
	 * compare incoming events against it.
	 */
	Long _lID;
	/**
	 * Commitment parsed from the request; rcvEvtLead replaces it with the one carried by a Lead
	 * event, and every outgoing message and event carries its text or ID.
	 */
	Commitment enablesCommitment;
	boolean offerApproved;

	/**
	 * Label of the commitment's from-agent, which is this side; initiator holds the to-agent label
	 * and is the destination of every outgoing KQML message.
	 */
	String responder;
	String initiator;

	KQMLMessage curKQMLMsg;
	KQMLMessage msgHPCR;

	/**
	 * Codes stored in current_state; FINISH is the only one that final_state treats as terminal.
	 */
	final int START = 0;
	final int START2 = 1;
	final int WAIT_PS = 2;
	final int WAIT = 3;
	final int FINISH = 4;

	// Transitions:
	// 0: START -> START2; Executing noOp()
	// 1: START2 -> WAIT_PS; Executing sndEvtEvalTSE()
	// 2: WAIT_PS -> FINISH; rcvEvtAccepted(); Executing sndMsgAccept()
	// 3: WAIT_PS -> FINISH; rcvEvtRejected(); Executing sndMsgReject()
	// 4: WAIT_PS -> WAIT; rcvEvtLead(); Executing sndMsgLeader()
	// 5: WAIT -> FINISH; rcvMsgAccept(); Executing sndEvtAcceptedFrmIni()
	// 6: WAIT -> FINISH; rcvMsgReject(); Executing sndEvtRejected()

	public TSE_Mech4_Resp(Log l, State s, FSMEventListener listener) {
		super(l, s, listener);
		current_state = START;

	}

	/**
	 * Returns null for a null event or any label other than RequestTSE; otherwise returns a new
	 * machine that initNegotiationEvent has already placed in START2 or FINISH.
	 */
	static public Object initiate(FSMEvent event, Log l, State s, FSMEventListener listener) 
	{
		if (event == null) return null;
		TSE_Mech4_Resp newfsm = null;

		// initialization event launched here
		if (event.matchLabel("*:RequestTSE") == true) 
		{
			newfsm = new TSE_Mech4_Resp(l,s, listener);
			newfsm.initNegotiationEvent(event);
			return newfsm;
		} 
		else
			return newfsm;
	}

	/**
	 * Each label is tested on its own. Events that carry a Taems must have a first commitment
	 * whose ID equals _lID. Accept and Reject messages must match through their reply fields.
	 * RequestTSE is queued without any check.
	 */
	public void fsmEventReceived(FSMEvent ce) {

		if (ce.matchLabel("event:Accepted")) 
		{
			if (testCommitment(ce)) 
			{
				recvEvents.addElement(ce);
			}
		}
		if (ce.matchLabel("event:Rejected")) {
			if (testCommitment(ce)) 
			{

				recvEvents.addElement(ce);
			}
		}
		if (ce.matchLabel("event:EvalTSE")) {
			if (testCommitment(ce)) 
			{
				recvEvents.addElement(ce);
			}
		}
		if (ce.matchLabel("event:AcceptedFrmIni")) 
		{
			if (testCommitment(ce)) 
			{
				recvEvents.addElement(ce);
			}
		}
		if (ce.matchLabel("event:Lead")) {
			if (testCommitment(ce)) 
			{
				recvEvents.addElement(ce);
			}
		}
		if (ce.matchLabel("msg:Leader")) {
			if (testCommitment(ce)) 
			{
				recvEvents.addElement(ce);
			}
		}
		if (ce.matchLabel("msg:Accept")) 
		{
			if (testKQML(ce)) 
			{
				recvEvents.addElement(ce);
			}
		}
		if (ce.matchLabel("msg:Reject")) {
			if (testKQML(ce)) 
			{
				recvEvents.addElement(ce);
			}
		}
		if (ce.matchLabel("*:RequestTSE")) 
		{

			recvEvents.addElement(ce);
		}

	}

	public boolean final_state() {
		if (current_state == FINISH) {
			return true;
		} else
			return false;
	}

	// Finds all the transitions from the current state that are enabled because
	// their
	// events have been received.
	public Vector enabledTransitions() {

		Vector enabled = new Vector();
		switch (current_state) 
		{
		// A machine created through initiate never rests here, because initNegotiationEvent moves
		// it straight to START2 or FINISH.
		case START:
			// Any transition from current state whose event has been received.
			if (Event("RequestTSE"))
				enabled.addElement("0");
		 	break;

		case START2:
			// No condition applies, so the evaluation request goes out on the first pass after
			// initialisation.
			enabled.addElement("1");
			break;

		// At most one transition is offered, with priority Accepted, then Rejected, then Lead.
		case WAIT_PS:
			if (rcvEvtAccepted())
				enabled.addElement("2");
			else 
			{
				if (rcvEvtRejected())
					enabled.addElement("3");
				else 
				{
					if (rcvEvtLead())
						enabled.addElement("4");
				}
			}
			break;

		case WAIT:
			if (rcvMsgAccept())
				enabled.addElement("5");
			else if (rcvMsgReject())
				enabled.addElement("6");
			break;

		}
		return enabled;
	}

	public void fireTransition(String trans) {
		// trans is one of the numeric strings produced by enabledTransitions, and the case numbers
		// follow the transition table above.
		int tindex = Integer.parseInt(trans);

		switch (tindex) 
		{

		case 0: // START to START2
			noOp();
			current_state = START2;
			log.log("[FSM" + ID + "] Executing Transition " + trans + ". Moving to state START2", 2, FAC_FSM);
			break;

		case 1: // START2 to WAIT_PS
			sndEvtEvalTSE();
			current_state = WAIT_PS;
			log.log("[FSM" + ID + "] Executing Transition " + trans + ". Moving to state WAIT_PS", 2, FAC_FSM);
			break;

		case 2: // WAIT_PS to FINISH
			sndMsgAccept();
			current_state = FINISH;
			log.log("[FSM" + ID + "] Executing Transition " + trans + ". Moving to state FINISH", 2, FAC_FSM);
			break;

		case 3: // WAIT_PS to FINISH
			sndMsgReject();
			current_state = FINISH;
			log.log("[FSM" + ID + "] Executing Transition " + trans + ". Moving to state FINISH", 2, FAC_FSM);
			break;

		case 4: // WAIT_PS to WAIT
			sndMsgLeader();
			current_state = WAIT;
			log.log("[FSM" + ID + "] Executing Transition " + trans + ". Moving to state WAIT", 2, FAC_FSM);
			break;

		case 5: // WAIT to FINISH
			sndEvtAcceptedFrmIni();
			current_state = FINISH;
			log.log("[FSM" + ID + "] Executing Transition " + trans + ". Moving to state FINISH", 2, FAC_FSM);
			break;

		case 6: // WAIT to FINISH
			sndEvtRejected();
			current_state = FINISH;
			log.log("[FSM" + ID + "] Executing Transition " + trans + ". Moving to state FINISH", 2, FAC_FSM);
			break;

		}

	}

	/**
	 * Wraps the commitment in a new Taems and stamps it with the state's Time property. It fires
	 * the result under the label EvalComm; the reply (Accepted, Rejected or Lead) then decides the
	 * way out of WAIT_PS.
	 */
	public void sndEvtEvalTSE() 
	{
		Taems t = new Taems();

		t.addCommitment(enablesCommitment);

		int ts = ((Integer) state.getProperty("Time")).intValue();
		FSMEvent evt = new FSMEvent(this, "EvalComm", ts, 1);
		evt.setTaems(t);
		startFireEvent(evt);
	} 

	/**
	 * Built like sndEvtEvalTSE, but tagged with CoordinateEvent.ACCEPTED.
	 */
	public void sndEvtAccepted() {

		Taems t = new Taems();

		t.addCommitment(enablesCommitment);

		int ts = ((Integer) state.getProperty("Time")).intValue();

		FSMEvent evt = new FSMEvent(this, "Accepted", ts, 1);
		evt.setID(CoordinateEvent.ACCEPTED);
		evt.setTaems(t);
		startFireEvent(evt);

	}

	/**
	 * Differs from sndEvtAccepted only in its label; both carry the ACCEPTED ID.
	 */
	public void sndEvtAcceptedFrmIni() {

		Taems t = new Taems();

		t.addCommitment(enablesCommitment);

		int ts = ((Integer) state.getProperty("Time")).intValue();

		FSMEvent evt = new FSMEvent(this, "AcceptedFrmIni", ts, 1);
		evt.setID(CoordinateEvent.ACCEPTED);
		evt.setTaems(t);
		startFireEvent(evt);

	}

	public void sndEvtRejected() {
		Taems t = new Taems();

		t.addCommitment(enablesCommitment);

		int ts = ((Integer) state.getProperty("Time")).intValue();
		FSMEvent evt = new FSMEvent(this, "Rejected", ts, 1);
		evt.setID(CoordinateEvent.REJECTED);
		evt.setTaems(t);
		startFireEvent(evt);

	}

	/**
	 * Only checks that an Accepted event is present; its content is not read.
	 */
	public boolean rcvEvtAccepted() 
	{
		FSMEvent schedEvent = (FSMEvent) EventReceived("Accepted");
		if (schedEvent == null)
			return false;
		else {

			return true;
		}
	}

	public boolean rcvEvtRejected() 
	{
		FSMEvent schedEvent = (FSMEvent) EventReceived("Rejected");
		if (schedEvent == null)
			return false;
		else 
		{

			return true;
		}
	}

	/**
	 * Adopts the first commitment of the Lead event's Taems as enablesCommitment, so that
	 * sndMsgLeader sends it. Returns false, with a log line, when the event has no Taems.
	 */
	public boolean rcvEvtLead() {
		Enumeration e;
		FSMEvent evt = (FSMEvent) EventReceived("Lead");
		if (evt == null)
			return false;
		else {
			if (evt.getTaems() == null) {
				log.log("rcvEvtLead: received event has no taems!", 0, FAC_FSM);
				return false;
			}
			e = evt.getTaems().getCommitments();
			enablesCommitment = (Commitment) e.nextElement();

			return true;
		}
	}

	/**
	 * The reply-with field carries the commitment ID. For example, with ID 42 the initiator's
	 * answer with in-reply-to 42 passes testMsg while _lID is 42.
	 */
	public void sndMsgLeader() {
		String cn = enablesCommitment.toString();

		KQMLMessage msg = new KQMLMessage("tell", "(Leader " + cn + ") ", initiator);
		msg.addField("reply-with", "" + enablesCommitment.getID());

		KQMLFSMEvent evt = new KQMLFSMEvent(this, msg);
		evt.setType("Leader");
		startFireEvent(evt);

	}

	public void sndMsgReject() {
		KQMLMessage msg = new KQMLMessage("tell", "(Reject " + enablesCommitment + ")", initiator);
		msg.addField("reply-with", "" + enablesCommitment.getID());

		KQMLFSMEvent evt = new KQMLFSMEvent(this, msg);
		evt.setType("Reject");
		startFireEvent(evt);

	}

	public void sndMsgAccept() {
		KQMLMessage msg = new KQMLMessage("tell", "(Accept " + enablesCommitment + ")", initiator);
		msg.addField("reply-with", "" + enablesCommitment.getID());

		KQMLFSMEvent evt = new KQMLFSMEvent(this, msg);
		evt.setType("Accept");

		startFireEvent(evt);

	}

	public boolean rcvMsgReject() {
		KQMLFSMEvent evt = (KQMLFSMEvent) EventReceived("Reject");
		if (evt == null)
			return false;
		else
			return true;
	}

	/**
	 * Besides the event, a message must be attached before the transition is enabled.
	 */
	public boolean rcvMsgAccept() {
		KQMLFSMEvent evt = (KQMLFSMEvent) EventReceived("Accept");

		if (evt == null)
			return false;
		KQMLMessage msgAccept = evt.getMessage();

		if (msgAccept == null)
			return false;
		else
			return true;

	}

	public void noOp() {
	}

	/**
	 * Only the first commitment in the event's Taems is compared. For example, an event whose
	 * first commitment has ID 7 is kept only when _lID is 7. A null enumeration rejects the event.
	 */
	protected boolean testCommitment(FSMEvent evt) 
	{
		Enumeration e;

		log.log("testCommitment: checking event " + evt, 2, FAC_FSM);

		e = evt.getTaems().getCommitments();

		if (e != null) 
		{

			Commitment com = (Commitment) e.nextElement();

			if (com.getID() == _lID.longValue()) 
			{
				return true;
			}
			else
				return false;
		}
		else
			return false;

	}

	protected boolean testKQML(FSMEvent evt) 
	{
		log.log("testKQML: checking event " + evt, 2, FAC_FSM);

		if (evt instanceof KQMLFSMEvent) 
		{
			KQMLMessage m = ((KQMLFSMEvent) evt).getMessage();
			if (m == null)
				return false;
			else
				return testMsg(m);
		} 
		else
			return false;
	}

	/**
	 * in-reply-to is tried first and reply-with second; a match on either field accepts the
	 * message. A field that is not numeric makes parseLong throw NumberFormatException.
	 */
	protected boolean testMsg(KQMLMessage m) 
	{
		log.log("testMsg: checking msg " + m, 2, FAC_FSM);

		if (m.getField("in-reply-to") != null

				&& Long.parseLong(m.getField("in-reply-to")) == _lID.longValue()) 
		{

			log.log("testMsg: msg accepted: " + m, 2, FAC_FSM);

			return true;
		} 
		else if ((m.getField("reply-with") != null)
				&& Long.parseLong(m.getField("reply-with")) == _lID.longValue()) 
		{
			log.log("testMsg: msg accepted: " + m, 2, FAC_FSM);
			return true;
		}

		else 
		{
			log.log("testMsg: msg rejected: msgID = " + m.getField("reply-with") + " _lID = " + _lID.longValue(), 2,
					FAC_FSM);

			return false;
		}
	}

	/**
	 * The cast assumes the request arrived as a KQMLFSMEvent. The message is accepted only if its
	 * destination equals the state's Name property; any other destination sends the machine to
	 * FINISH.
	 */
	public void initNegotiationEvent(FSMEvent ce) 
	{
		log.log("initNegotiationEvent: KQMLFSM " + ce, 4, FAC_FSM);
		KQMLMessage m = ((KQMLFSMEvent) ce).getMessage();

		// Is the negotiation event for me?
		if (m.getDestAddr().equals((String) state.getProperty("Name"))) 
		{
			// The content is parsed as Taems text, and its first commitment becomes the one
			// negotiated here.
			String data = m.contentData(); // Taems+taems info
			ReadTTaems readTaems = new ReadTTaems(utilities.Log.getDefault());
			Taems t = readTaems.readTTaems(new StringReader(data));

			Enumeration e;
			e = t.getCommitments();
			enablesCommitment = (Commitment) e.nextElement();

			_lID = new Long(enablesCommitment.getID());

			log.log("initNeg responder: commitmentID = " + enablesCommitment.getID(), 2, FAC_FSM);
			responder = enablesCommitment.getFromAgent().getLabel();
			initiator = enablesCommitment.getToAgent().getLabel();

			log.log("Starting responding FSM", 2, FAC_FSM);
			current_state = START2;
		} 
		else	
			current_state = FINISH;

	}

}
