/*
 * Runs one agent's side of a round-based negotiation over TAEMS task structures. On each pulse the
 * agent checks whether the previous round's commitment requests have all been settled. If so, it
 * builds the next structure, has the Scheduler evaluate it, and turns the produces and consumes
 * relationships of the first schedule's methods into commitment requests that go out through the
 * coordination component. Replies come back as coordinate events and update a shared table from
 * schedule elements to their events, and that table decides when the round is over. Completed
 * actions pop the head of the schedule, and a zero-quality result triggers rescheduling.
 */
package agent.negotiation;

import agent.base.AgentComponent;
import agent.base.AgentEvent;
import agent.base.ListenerVector;
import agent.coordinate.CSharpInitiator;
import agent.coordinate.CSharpResponder;
import agent.coordinate.CoordinateEvent;
import agent.coordinate.CoordinateEventListener;
import agent.coordinate.CoordinateEventProducer;
import agent.coordinate.DSharpInitiator;
import agent.coordinate.DSharpResponder;
import agent.coordinate.FSMCoordination;
import agent.diagnose.symptom.CommitmentSent;
import agent.mass.PreprocessTaemsReader;
import agent.mass.ProblemSolver;
import agent.mass.Scheduler;
import agent.mass.SimpleTaemsReader;
import agent.mass.TaemsAction;
import agent.simplest.ActionEvent;
import agent.simplest.PropertyEvent;
import agent.simplest.PropertyEventListener;
import agent.simplest.State;

import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import taems.Agent;
import taems.Commitment;
import taems.ConsumesInterrelationship;
import taems.Criteria;
import taems.EnablesInterrelationship;
import taems.Method;
import taems.Node;
import taems.Outcome;
import taems.ProducesInterrelationship;
import taems.Resource;
import taems.Schedule;
import taems.ScheduleElement;
import taems.Taems;
import taems.TaskBase;

/**
 * Acts as a ProblemSolver driven by pulse(), listens for state-property and coordinate events, and
 * is itself a producer of coordinate events toward its registered listeners.
 */
public class MyBasicProblemSolver extends ProblemSolver implements PropertyEventListener, CoordinateEventListener, CoordinateEventProducer {	
		
	// the conditional view of the taems task structure
	protected Taems conditioned;

	// I want control over the problem solver scheduler because
	// I need to invoke it on-demand
	protected Scheduler scheduler;
	
	// The current schedule
	protected Vector schedule;
	
	/**
	 * Maps each ScheduleElement to a Vector of the CoordinateEvents posed for it; it is rebuilt
	 * whenever a new schedule is adopted, and pulse treats it as the record of which requests are
	 * still unanswered.
	 */
	protected Hashtable coordinationOverSchedule = new Hashtable();
	
	// The number of the next schedule to execute	
	protected int scheduleNumber = 0;

	//The list of schedules for the (possibly pruned) taematic structure
	protected Vector scheduleList;
	
	// Have I been reset?
	protected boolean reset = false;
	
	// Delay before considering a request timed out
	protected int TIMEOUT = 5;
	//MaxTime
	protected int DEFAULT_WINDOW = 15;
	
	// The coordination unit.  Holds many many commitments.
	protected FSMCoordination fsmCoordinate;

	/**
	 * Coordinate event listeners; fireEvent delivers each event to at most one of them.
	 */
	protected ListenerVector listeners = new ListenerVector();

	// Queue of events waiting to be handled
	protected Vector coordinateQueue = new Vector();
	
	/**
	 * Reader whose makeAllStructures is called by readNewTaskStructure after the file-name
	 * properties are set.
	 */
	protected SimpleTaemsReader taemsreader;
	
	/**
	 * Component found by name in init; it builds each new round's structure and reads the extra
	 * TA2_Agent file.
	 */
	protected PreprocessTaemsReader ptaemsreader;
	
	/**
	 * Set to zero when a round starts.
	 */
	public int EventNumber = 0;
	/**
	 * Value of the "Time" property when the current round's negotiation began.
	 */
	public int NStime = 0;
	public int NEtime = 0;
	public boolean isNegotiating = false;
	/**
	 * Index of the next round to start; loaded from round.txt in init, raised by one each time
	 * pulse starts a round.
	 */
	public int round;
	// counters of the gpgp2 problem solvers' results
	public int iters, roundA, roundB;
	/**
	 * Highest round number the agent works through; pulse exits the process once round exceeds it,
	 * and init may replace it from round.txt.
	 */
	public int WORKLOAD = 144;
	public int tanum = 24;//numbers of TTaems structure in each TA
	
	public float MQ1 = 0;
	public int tss = 0;//starting number of round
	public int ws = 0;
	
	/**
	 * Written by checktaems: the schedule's duration threshold minus the summed average method
	 * durations.
	 */
	public float slacktime = 0;
	public int deadlineCST = 0;
	public int estCST = 0;
	public int enablesCST = 0;
	
	// for ttaems readin
	public String name1 ;
	/**
	 * Both names are set by readNewTaskStructure: name1 to the file chosen for this agent, name2
	 * always to the ta2 file for the same round.
	 */
	public String name2;
	/**
	 * Filled once, for the agent named TA2_Agent only, on its first pulse; hasRead keeps the read
	 * from repeating.
	 */
	public Taems openM4 = null;
	public boolean hasRead = false;

    
	/**
	 * Declares the TIMEOUT parameter with default 5 and requires the Scheduler component before
	 * this one is used.
	 */
	public MyBasicProblemSolver() {
		super();
		// The amount of time it takes before we time out
		State.addParameterInfo("TIMEOUT", "Integer", "Delay before considering any request timed out", new Integer(5));

		// Scheduler invoked on demand:
		addDependency("Scheduler");		
	}
	
	/**
	 * Wires in the components this solver calls, clears any previous structure, and loads the
	 * starting round and workload.
	 */
	public void init() {
		super.init();
		scheduler = (Scheduler) State.findComponent("Scheduler");
	
		ptaemsreader = (PreprocessTaemsReader) State.findComponent("PreprocessTaemsReader");
		
		
		// Null out the taems and start from scratch
		conditioned = null;
		schedule = null;
		scheduleList = null;
		super.log.log("MyBasic agent Version 1.3", 2, super.FAC_PS);
	
		// The state can be absent; then TIMEOUT keeps its field value of 5.
		if (super.state != null) {
			super.state.setProperty("SetTaemsName", new Boolean(true));
			// We're going to make state updates -- let the agent know:
			super.state.setProperty("UpdateDist", new Boolean(true));

			// Don't expect other processes to monitor whether or not we've begun executing a schedule
			super.state.setProperty("AutoExecute", new Boolean(false));
	
			// Grab our desired parameter:
			TIMEOUT = ((Integer) super.state.getProperty("TIMEOUT")).intValue();
		}
		
		// Without FSMCoordination this solver still builds commitments, but callFSMCoordinate
		// sends nothing.
		fsmCoordinate = (FSMCoordination) State.findComponent("FSMCoordination");
		if (fsmCoordinate != null) {
			fsmCoordinate.addCoordinateEventListener(this);
			super.log.log("Using FSMCoordination bean", 2, super.FAC_PS);
		} else {
			super.log.log("Not using the default FSMCoordination bean.", 2, super.FAC_PS);
		}
		
		// read round number and workload from file
		try (FileReader fileIn = new FileReader("round.txt"))
		{
			// round.txt is expected to hold two numbers, the starting round then the workload, for
			// example "10 144". A token that is not a number leaves that field at its current
			// value.
			StreamTokenizer in = new StreamTokenizer(fileIn);
			in.wordChars('0', '9');
			if(in.nextToken() == StreamTokenizer.TT_NUMBER)
			{
				round = (int)in.nval;
				super.log.log("token:"+in.sval + " "+ in.nval, 0, super.FAC_PS);
			}
			
			if(in.nextToken() == StreamTokenizer.TT_NUMBER)
			{
				WORKLOAD = (int)in.nval;
				super.log.log("token:"+in.sval + " "+ in.nval, 2, super.FAC_PS);
			}
			super.log.log("start from round="+round+" WORKLOAD="+WORKLOAD, 2, super.FAC_PS);
		} catch(IOException e)
		{
			// A missing round.txt also ends up here, because FileNotFoundException is an
			// IOException, so round stays 0 and WORKLOAD 144 unless set before.
			super.log.log(" Read: IOException",0, super.FAC_PS);
		}
	}
	
	// analyse the task structure: slack time and counts of deadlines,
	// earliest start times and distinct enables relationships
	public void checktaems(Taems taems) {
		// All five results are recomputed from zero on each call, so repeated calls do not
		// accumulate.
		float totald = 0;
		slacktime =0;
		deadlineCST =0;
		estCST = 0;
		enablesCST =0;
		
		//calculate slacktime
				Criteria crit = taems.getScheduleCriteria();
				Taems local = taems;

				Enumeration enumeration = local.findNodes(new Method());
				while(enumeration.hasMoreElements())
				{
					Method m = (Method) enumeration.nextElement();
					// Only the first outcome of each method counts; a method with no outcomes
					// would make nextElement throw.
					Outcome outc = (Outcome) m.getOutcomes().nextElement();
					float d = outc.getDuration().calculateAvg();
					totald = totald+d;
				}
				// Example: a duration threshold of 100 with methods averaging 20 and 30 gives a
				// slack time of 50; a negative value means the methods exceed the threshold.
				slacktime = crit.getDurationThreshold()-totald;
				
				
				//get the estimated and deadlines
					Enumeration all = local.findNodes(new TaskBase());				
					// Counts tasks whose deadline or earliest start time is set to a positive
					// value; a task can add to both counts.
					while (all.hasMoreElements()) {
						TaskBase tb = (TaskBase) all.nextElement();
						if (tb.getDeadline()>0) deadlineCST++;
						if (tb.getEarliestStartTime()>0) estCST++;
					}
				

					//count for enbles
					
					boolean same = false;
					// Enables relationships are counted once per label, ignoring case, so labels
					// "E1", "e1" and "E2" give enablesCST = 2.
					enumeration = local.findNodes(new EnablesInterrelationship());
					Vector NLEname = new Vector();
					while(enumeration.hasMoreElements())
					{
						EnablesInterrelationship NLE = (EnablesInterrelationship) enumeration.nextElement();

						
						Enumeration oldnames = NLEname.elements();
						same = false;
						while (oldnames.hasMoreElements()) {
							String tn = (String)oldnames.nextElement();
							if (tn.equalsIgnoreCase(NLE.getLabel())) {
								same = true;
								break;
							}//if
						}//while
						
						// The linear scan over earlier labels makes this quadratic in the number
						// of enables relationships.
						if (!same) {
							NLEname.addElement(NLE.getLabel());
							super.log.log("NLE="+NLE.getLabel(), 1, super.FAC_PS);
							enablesCST++;
						}
					}
				
	    super.log.log("slacktime="+slacktime+" deadlineCST="+deadlineCST+" estCST="+estCST +" enablesCST="+enablesCST, 1, super.FAC_PS);
	}
	
	//////////
	// Public interface for ProblemSolver
	//////////
	
	public void reset() {
		// Stop executing...
		if (super.execute.isExecuting() && schedule != null) {
			// The running action is taken to be the first label in schedule, since completed
			// actions are removed from its head.
			Method m = (Method) conditioned.findNode(new Method((String) schedule.elementAt(0), null));
			super.execute.cancelAction(new TaemsAction(m), "reset Tasks");
		}
	
		// Reset everything
		schedule = null;
		scheduleList = null;
		conditioned = null;
		reset = true;
	}
	
	/** Invoke the ProblemSolver cycle. */
	public void pulse() {
		((Integer)super.state.getProperty("Time")).intValue();
		// The round's negotiation is over once each commitment it sent has its answer: accepted, or
		// the notice received in its place.
		if (isNegotiating && coordinationOverSchedule != null && !coordinationOverSchedule.isEmpty()) {
			// A commitment stays open while it is neither ACCEPTED nor replaced by a received
			// event; replaceCoordinateEvent swaps in the received rejection or timeout that closes
			// it.
			boolean open = false;
			for (Enumeration e = coordinationOverSchedule.elements(); e.hasMoreElements(); )
				for (Enumeration e1 = ((Vector) e.nextElement()).elements(); e1.hasMoreElements(); ) {
					CoordinateEvent ce = (CoordinateEvent) e1.nextElement();
					open |= ce.getID() != CoordinateEvent.ACCEPTED && !ce.wasReceived();
				}
			isNegotiating = open;
		}
		super.log.log("isNegotiating = "+isNegotiating, 2, super.FAC_PS);
		super.log.log("round = "+round+" WORKLOAD="+WORKLOAD, 0, super.FAC_PS);
		super.log.log("EventNumber = "+EventNumber, 2, super.FAC_PS);
		
		
		// Runs once per process, guarded by hasRead, and only for the agent named TA2_Agent.
		if( ((String)super.state.getProperty("Name")).equals("TA2_Agent") && hasRead == false)
		{
			super.log.log("readin open M4 ", 2, super.FAC_PS);
			openM4 = ptaemsreader.readTTaems("ta2/M4.ttaems");
			super.log.log("readin: openM4="+openM4, 2, super.FAC_PS);
		    hasRead = true;
		}

		// Checked before a new round starts, so with WORKLOAD = 144 the agent runs round 144 and
		// exits on the first pulse after round becomes 145.
		if(round > WORKLOAD)
	     {	
			super.log.log("All my work is Done, I am quitting", 2, super.FAC_PS);
	    	System.exit(0);
	     }
				
	   // A new round starts only after the previous round's requests have all been answered, or
	   // right after init, when isNegotiating is false.
	   if(isNegotiating == false )
	   {
		   reset = false;
		   super.log.log("set isNegotiating = true", 2, super.FAC_PS);
		   isNegotiating = true;

		   NStime = ((Integer)super.state.getProperty("Time")).intValue();

		   // At round == WORKLOAD no new structure is built, so the last round reuses the
		   // structure already in the state.
		   if(round < WORKLOAD)
		    {
			   makeNewTaskStructure(round);
			   conditioned = (Taems) super.state.getProperty("ConTaemsTask");
		    	
		    }
		   EventNumber = 0;
		   
		   round++;
		
		   // The structure is taken from the "ConTaemsTask" state property whether or not a new
		   // one was built, so that property must be set before the first round.
		   conditioned = (Taems) super.state.getProperty("ConTaemsTask");
			
		   // Clearing the schedule vector first matters because evaluateTaems always returns the
		   // same object: if the scheduler returns null, the old schedules would otherwise make
		   // the check below look non-empty.
		   conditioned.setScheduleVector(new Vector());
		   Taems t = evaluateTaems(conditioned, false);
		
		   if (!t.getScheduleVector().isEmpty())
		   {
			   // Don't execute the schedule -- let another process do that
			
			   schedule = new Vector();
			   Enumeration e = conditioned.getFirstSchedule().getElements();
			   while (e.hasMoreElements()) 
			   {
				   ScheduleElement schElement = (ScheduleElement) e.nextElement();
				   schedule.addElement(schElement.getLabel());
			   }
			   
			   // A fresh table per round, so replies to the previous round's requests no longer
			   // match any schedule element.
			   coordinationOverSchedule = new Hashtable();
			   // Posts every request derived from the first schedule; events flagged 17 are
			   // registered in the table but not sent.
			   Vector com = generateCommitment(conditioned);
			   if(com != null)
			   {
				   callFSMCoordinate(com);
				   super.log.log("Coordination Done", 2, super.FAC_PS);
			   }else
			   {
				   isNegotiating = false; //no available TaemsTask here
				   round--;
			   }
			   
		   }
		   else isNegotiating = false; // nothing to schedule: the round ends without requests

	   }//if negotiating
	   
		return;
		
	}
	
	
	/**
	 * Picks this round's task file from the agent's name. For TA1_Agent and TA3_Agent, with tanum
	 * 24, round 30 gives 30/24+1 = 2, so "ta1/ta1-2.ttaems". For TA2_Agent and TA4_Agent, round 30
	 * with tss 0 gives 30%24+1 = 7, so "ta2/ta2-7.ttaems". Any other name leaves name null.
	 */
	public void readNewTaskStructure(int round)
	{
		String name = null;
		int r=1;
		int round1 = round+1;
		if( ((String)super.state.getProperty("Name")).equals("TA1_Agent") ||
			((String)super.state.getProperty("Name")).equals("TA3_Agent")  )
	       {
			    r = round/tanum+1;
			    // TA1 files advance one per 24 rounds, and from round 576 the index would pass 24,
			    // so it falls back to file 1.
			    if( r >tanum) r = 1;
			    name = "ta1/ta1-" + r +".ttaems"; 
	       }else if ( ((String)super.state.getProperty("Name")).equals("TA2_Agent") ||
	    		      ((String)super.state.getProperty("Name")).equals("TA4_Agent")) 
	       {
	    	   r = round%tanum + 1 + tss; //don't start from 1
	    	   name = "ta2/ta2-" + r + ".ttaems"; 
	       }
		
		   name1 = name;
		   int r1 = round%tanum + 1 +tss; //don't start from 1
		
		   name2 = "ta2/ta2-" + r1 + ".ttaems";
		
		    super.log.log("Reading new task structure: " + name, 2, super.FAC_PS);
		    // Tell the aggregation agent what the new file name is
		    super.state.setProperty("ObjTaems", name);
		    super.state.setProperty("SubTaems", name);

		    super.state.setProperty("ConTaems", name);
		// Force the tree to be read in immediately
		  taemsreader.makeAllStructures();

	   }
	
	
/**
 * The round argument is not used here; which structure is built is left to PreprocessTaemsReader.
 */
public void makeNewTaskStructure(int round)
    {
	String name = null;
	Hashtable enables = new Hashtable();
	
	    ptaemsreader.makeAllStructures();
		
			
    }
	
	
	
	// invoke the problem solver scheduler, take the first schedule and
	// start coordination over the commitments it needs
	
	public boolean invokeScheduler(boolean rescheduling) {
	
		// Used for rescheduling after a failed method: on success the first schedule replaces the
		// current label list and its commitments are posed again; returns false when there is no
		// structure or the scheduler gives no schedule list.
		super.log.log("Scheduling... ", 2, super.FAC_PS);
		
		// Pull the ConTaems back out of the state, the agent version may be
		// annotated and conditioned
		conditioned = (Taems) super.state.getProperty("ConTaemsTask");
		if (conditioned != null) {
			// scheduleTaems can return null
			scheduleList = scheduler.scheduleTaems(conditioned, rescheduling);
	
			if (scheduleList != null) {
				// Ends at 1 after the increment below, marking the first schedule in the list as
				// taken.
				scheduleNumber = 0;
				conditioned.setScheduleVector(scheduleList);
				schedule = null;
				Schedule currentSchedule = conditioned.getFirstSchedule();
				// Advance to the next schedule
				scheduleNumber++;
				
				schedule = new Vector();
				String print = "invokeScheduler: ";
				Enumeration e = conditioned.getFirstSchedule().getElements();
				while (e.hasMoreElements()) {
					ScheduleElement schElement = (ScheduleElement) e.nextElement();
					schedule.addElement(schElement.getLabel());
					print += "[" + schElement.getStart() + " - " + schElement.getLabel() + " - " + schElement.getFinish() + "] ";
				}
				super.log.log(print, 2, super.FAC_PS);
				
				// Replacing the table drops every event of the previous schedule, so late replies
				// to those requests are ignored by FindScheduleElement.
				coordinationOverSchedule = new Hashtable();
				
				callFSMCoordinate(generateCommitment(conditioned));
				super.log.log("Coordination Done", 2, super.FAC_PS);
				
				return true;
			}
		}
		return false;
	}
	
	
		/**
		 * Appends ce to the list kept for schElement, creating the list on first use. The
		 * duplicate check is by object identity, so posting the same event twice keeps a single
		 * entry, while two events with equal coordination IDs are both kept.
		 */
		public void addCoordinateEvent(ScheduleElement schElement, CoordinateEvent ce)
	{
		Vector vectorCE = new Vector();
		boolean found = false;
		if(coordinationOverSchedule.containsKey(schElement))
		{
			vectorCE = (Vector)coordinationOverSchedule.get(schElement);
			coordinationOverSchedule.remove(schElement);
		}
		
		Enumeration e = vectorCE.elements();
		
		while(e.hasMoreElements())
		{
			CoordinateEvent ce1 = (CoordinateEvent)e.nextElement();
			if(ce == ce1)
			{
				found = true;
				break;
				
			}
		}
		
		if(found == false)
		{
			vectorCE.addElement(ce);
		}
		coordinationOverSchedule.put(schElement, vectorCE);
		return;
		
	}
	
	// find the schedule element whose coordination events include one with
	// the same coordination ID as the given event
	public ScheduleElement FindScheduleElement(CoordinateEvent ce)
	{
		ScheduleElement schElement = null;
		Vector vectorCE = null;
		if(ce.getCoordinateID()!= null)
		{
		     Enumeration e = coordinationOverSchedule.keys();
		 
		     while(e.hasMoreElements())
		     {
		    	 schElement = (ScheduleElement)e.nextElement();
		    	 vectorCE = (Vector)coordinationOverSchedule.get(schElement);
		    	 if(vectorCE != null)
		    	 {
		    		 Enumeration e1 = vectorCE.elements();
		    		 while(e1.hasMoreElements())
		    		 {
		    				    			 
		    			 CoordinateEvent ce1 = (CoordinateEvent)e1.nextElement();
		    			 // The first match wins; which element is searched first depends on
		    			 // Hashtable order.
		    			 if(ce.getCoordinateID().equals(ce1.getCoordinateID())){
		    				 return schElement;
		    			 }
		    				 
		    		 }
		    	 }
		     }	 
			return null;	
		}else 
		   return null;
	}
	
	
	
	
	
	// check whether all coordination events of a schedule element have been accepted
	public boolean checkCoordinationOk(ScheduleElement schElement)
	{
		Vector vectorCE = new Vector();
		// An element with no entry, or with an empty list, counts as agreed.
		boolean agreed = true;
		if(coordinationOverSchedule.containsKey(schElement))
		{
			vectorCE = (Vector)coordinationOverSchedule.get(schElement);
			Enumeration e = vectorCE.elements();
			while(e.hasMoreElements())
			{
				CoordinateEvent ce = (CoordinateEvent)e.nextElement();
				if(ce.getID() == CoordinateEvent.ACCEPTED){
					continue;
				}else
				{
					agreed = false;
					break;
				}
			}
		}
		return agreed;
			
	}
	
	//	Change the status of the coordination events for 1 schedule
	public void setCoordinateEvent(CoordinateEvent ce, int ID)
	{
		// Marks the stored event, not the incoming one, so the stored event's other fields stay as
		// they were posed; an unknown coordination ID changes nothing.
		ScheduleElement schElement = FindScheduleElement(ce);
		if(schElement != null)
		{
			   Vector vectorCE = (Vector)coordinationOverSchedule.get(schElement);
			   coordinationOverSchedule.remove(schElement);
			   Enumeration e1 = vectorCE.elements();
			   while(e1.hasMoreElements())
			   {
				    CoordinateEvent ce1 = (CoordinateEvent)e1.nextElement();
				    if (ce.getCoordinateID().equals(ce1.getCoordinateID()) ){
				    	// Only the first event with a matching ID is updated.
				    	ce1.setID(ID);
				    	break;
				    }
			   }
			   coordinationOverSchedule.put(schElement,vectorCE);
		}
		return;
	
	}
	//change the coordination event with incoming CoordinateEvent
	public void replaceCoordinateEvent(CoordinateEvent ce)
	{
		// An event whose coordination ID is not registered (schElement is null), such as a
		// responder's, is ignored, as in setCoordinateEvent.
		ScheduleElement schElement = FindScheduleElement(ce);
		if (schElement == null) return;
	   			
		// Swaps the stored event for the incoming one with the same coordination ID. The incoming
		// event goes to the end of the list, so list order is not kept. From then on pulse reads
		// that commitment's status from the incoming event.
		Vector vectorCE = (Vector)coordinationOverSchedule.get(schElement);
		coordinationOverSchedule.remove(schElement);
   		Enumeration e1 = vectorCE.elements();
		while (e1.hasMoreElements())
		{
		    CoordinateEvent ce1 = (CoordinateEvent)e1.nextElement();
		    if (ce.getCoordinateID().equals(ce1.getCoordinateID()))
		    {
		    	vectorCE.removeElement(ce1);
		    	vectorCE.addElement(ce);
		    	break;
		    }
	   	}
	   		coordinationOverSchedule.put(schElement,vectorCE);
	   		
	   	
		return;
	
	}
	
public Taems evaluateTaems(Taems t, boolean rescheduling)
{
	if (t != null){
		// The scheduler's result is stored only when it is not null; the same Taems object is
		// returned in every case, so callers must inspect its schedule vector to tell whether
		// scheduling worked.
		Vector sl = scheduler.evaluateTaems(t,rescheduling); //ask scheduling agent to do scheduling.
		if(sl != null)
		{
			t.setScheduleVector(sl);
			t.getFirstSchedule();
			
			Enumeration e = t.getFirstSchedule().getElements();
			String print = "EvaluateTaems: ";
			while (e.hasMoreElements()) {
				ScheduleElement schElement = (ScheduleElement) e.nextElement();
				print += "[" + schElement.getStart() + " - " + schElement.getLabel() + " - " + schElement.getFinish() + "] ";
			}
			super.log.log(print, 2, super.FAC_PS);	
			
			return t;
		}
		
	}
	return t;

}
	
	
	
	//////////
	// Methods and classes for our event handling.
	///////////
	
	/** (state) When the taems changes you should reset */
	public void propertyChanged(PropertyEvent e) {
		String key = e.getKey().toString();
		// Any change, addition or removal of the conditioned structure drops the current schedule
		// through reset; other keys are ignored.
		if (key.equalsIgnoreCase("ConTaemsTask")) {
			super.log.log("Argh! NEW  Task structure received", 2, super.FAC_PS);
			reset();
		}
	}
	
	public void propertyRemoved(PropertyEvent e) {
		propertyChanged(e);
	}
	
	public void propertyAdded(PropertyEvent e) {
		propertyChanged(e);
	}
	
	
	/** (action) we may want to update the schedule once an action is complete */
	public void actionStarted(ActionEvent e) {
		
		}
	
	/**
	 * An aborted action is handled exactly like a completed one, including the quality check.
	 */
	public void actionAborted(ActionEvent e) {
		actionCompleted(e);
	}
	
	/** (action) Pops off an element from the schedule and invoke the scheduler again if appropriate */
	public void actionCompleted(ActionEvent e) {
		// The completed action is assumed to be the one at the head of schedule; the label itself
		// is not compared.
		TaemsAction a = (TaemsAction) e.getAction();
		
			Method m = a.getMethod();
	
			// Zero quality triggers rescheduling; any positive quality just pops the head of the
			// schedule.
			if (m.getCurrentQuality() == 0.0f) {
					// Keep going and reschedule
					super.log.log("Argh! The method " + m.getLabel() + " didnt get enough quality :(.  I must reschedule.", 2, super.FAC_PS);
					// After reset, or before any schedule exists, completions are ignored.
					if (!reset && schedule != null) {
						if (schedule.size() > 0) {
							schedule.removeElementAt(0);
							// Rescheduling also replaces coordinationOverSchedule and poses new
							// commitments for the new schedule.
							boolean answer = invokeScheduler(true); //RESCHEDULE!
							if (!answer) {
								super.log.log("Oups, DTC fails, running evaluateTaems as a backup solution", 2, super.FAC_PS);
								// Fallback when the scheduler gives nothing: evaluateTaems fills
								// the structure's schedule vector and the label list is rebuilt
								// from its first schedule, with no new commitments posed.
								Taems t = (Taems) super.state.getProperty("ConTaemsTask");
								evaluateTaems(t, true);
								schedule = new Vector();
								Enumeration e1 = t.getFirstSchedule().getElements();
								while (e1.hasMoreElements()) {
									ScheduleElement schElement = (ScheduleElement) e1.nextElement();
									schedule.addElement(schElement.getLabel());
								}
								return;
							}
						} else {
							super.log.log("Whoops, I went to go remove the completed action from the schedule and the schedule was empty", 1, super.FAC_PS);
						}
					}
			} else {
				if (!reset && schedule != null) {
					if (schedule.size() > 0) {
						schedule.removeElementAt(0);
					} else {
						super.log.log("Whoops, I went to go remove the completed action from the schedule and the schedule was empty", 1, super.FAC_PS);
					}
				}
			}
	}


	
	////////
	// Our interpretation of other agents (Conditional View Kind of Stuff)
	////////

	/**
	 * Decide whether a commitment is one that we are pseudo-interpreting as the default agent
	 */
	public boolean isDefaultCommitment(Commitment c) {
		// Only the presence of the "Default" attribute matters, not its value.
		if (c.hasAttribute("Default")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the commitments of the conditioned task structure.
	 */
	public Enumeration getRawCommitments() {
		Taems tasks = (Taems) super.state.getProperty("ConTaemsTask");
		return tasks.getCommitments();
	}

		/**
		 * Returns true when the conditioned view already holds a commitment matching c on type,
		 * earliest start, maximum time, quantity and time satisfied. Expanded default commitments
		 * take part, so a request that matches a periodic default is recognised.
		 */
		public boolean checkForDefaultCommitment(Commitment c)
		{
			Vector v = getCommitmentsVector();
			super.log.log("Looking at "+v.size()+" Commitment in Conditional View ", 3,super.FAC_PS);
			Enumeration e = v.elements();
			while (e.hasMoreElements()) {
				Commitment com = (Commitment) e.nextElement();
				// Floating-point values are compared exactly here, so values computed by different
				// routes may fail to match.
				if ( com.getType().equals(c.getType()) &&
					com.getEarliestStartTime() == c.getEarliestStartTime() &&
					com.getTimeDistribution().calculateMax() == c.getTimeDistribution().calculateMax() &&
					com.getQuantity()== c.getQuantity() && 	com.getTimeSatisfied() == c.getTimeSatisfied()  ) {
										
						return true;
					}
			}
			return false;
		}
		
	/** Returns the raw commitments, with default commitments replaced by
	 * periodic copies around the current time.  */
	public Vector getCommitmentsVector() {
		// Builds the list used by checkForDefaultCommitment; ordinary commitments pass through
		// unchanged.
		Enumeration e = getRawCommitments();
		Vector v = new Vector();
		int time = ((Integer)super.state.getProperty("Time")).intValue();
		while (e.hasMoreElements()) {
			Commitment c = (Commitment) e.nextElement();
			if (isDefaultCommitment(c)) {
				// A default commitment must carry an Integer "Period" and a CommitmentSent under
				// "Pose"; a zero period makes the modulo below throw ArithmeticException.
				int period = ((Integer) c.getAttribute("Period")).intValue();
				int start = c.getEarliestStartTime();
	
				CommitmentSent cr = (CommitmentSent) c.getAttribute("Pose");
				Commitment pc = cr.getTaems().getCommitment();
				// The posed commitment's length sets how far back the window starts, so an
				// occurrence that began earlier but is still running is included.
				int duration = pc.getTimeSatisfied() - pc.getEarliestStartTime();
				
				// Example: time 10, duration 3, DEFAULT_WINDOW 15, start 4, period 5 scans i from
				// 7 to 25 and produces copies starting at 9, 14, 19 and 24.
				for (int i = time - duration; i <= time+DEFAULT_WINDOW; i++) {
					if (i >= start) {
						if ((i - start) % period == 0) {
							Commitment nc = (Commitment) pc.clone();
							// Each copy points back to its source default commitment, is itself
							// flagged Default, and gets ID 0.
							nc.setAttribute("DefaultCommitment", c);
							nc.setAttribute("Default", new Boolean(true));
							nc.setID(0L);	
							nc.setEarliestStartTime(i);
							super.log.log("Adding default spawn for " + c.getID() + " starting at time " + nc.getEarliestStartTime(), 3, super.FAC_PS);
							v.addElement(nc);	
						}
					}
				}
			} else {
				v.addElement(c);
			}
		}
		return v;
	}	
	

	
	////////////
	// Communications and cooperation.
	////////////
	
	/** generateCommitment by traverse the schedule to find the producesInterrelationship and 
	 *  ConsumesInterrelationship, so as to generate the appropriate commitment between agents 
	 */
	
	public Vector generateCommitment(Taems t)
	{
		// For each consumes relationship, then each produces one, every element of the first
		// schedule whose method label equals the relationship's source gets its own commitment
		// with a fresh random coordination ID. The returned vector holds only the events to send,
		// and every event is also registered under its schedule element.
		Vector commitments = new Vector();
		Schedule s = t.getFirstSchedule();
		ScheduleElement schElement;
		Method m;
		//Step 1: consumesInterrelationshipi
		Enumeration enumOfNLE = t.findNodes(new ConsumesInterrelationship());
		// A method that is the source of several relationships produces one commitment per
		// relationship.
		while (enumOfNLE.hasMoreElements()) 
		{
			 ConsumesInterrelationship NLE = (ConsumesInterrelationship)enumOfNLE.nextElement();
			 Enumeration e = s.getElements();
			 while ( e.hasMoreElements() )
			 {
				 schElement = (ScheduleElement)e.nextElement();
				 m = schElement.getMethod();
				 if (  NLE.getFrom().getLabel().equals( m.getLabel() ) )
				 {
					 String typeOfProtocol="";
					 Taems ta = new Taems();
					 Vector v = new Vector();
					 // The coordination ID also becomes the commitment ID, so replies can be
					 // matched back through FindScheduleElement.
					 long CID = State.getRandom().nextLong();
					 v.addElement(m.clone());
					 // The commitment takes the element's start time, TIMEOUT+1, and the element's
					 // start plus duration; its quantity is set just below.
					 Commitment com = new Commitment( "Resource" , NLE.getTo().getLabel() , m.getAgent() ,null, v,
							                			   0 , 1.0f, schElement.getStart(), TIMEOUT+1, schElement.getStart()+schElement.getDuration() );
					// need to be smarter about how much we think we need to give or get
					 com.setQuantity(0 - NLE.getCost().calculateMax());//since Consume
					 // The resource named by the relationship's target is both the commitment type
					 // and its resource.
					 com.setResource(NLE.getTo().getLabel());
					 com.setID(CID);
					 // need to add into taems task structure the commitment we want to send out
					 ta.addCommitment(com);
					 //if there is specific agent
					 if ( NLE.getTo().getAgent() != null )
					 {
						 // A target bound to a known agent is negotiated one-to-one with that
						 // agent (CSharp); an unbound target goes to every agent, "*", under
						 // DSharp.
						 typeOfProtocol="CSharp";
						 super.log.log("Using CSharp for "+NLE.getTo().getLabel()+" ("+NLE.getTo().getAgent().getLabel()+")", 2, super.FAC_PS);
						 com.setToAgent(NLE.getTo().getAgent());
						 CoordinateEvent ce = new CoordinateEvent( this , typeOfProtocol , CoordinateEvent.POSED,ta );
						 ce.setCoordinateID(CID);
						 
						 // A request that matches an existing default commitment is flagged 17 and
						 // not sent, but it is still registered so it stays tied to its schedule
						 // element.
						 if(checkForDefaultCommitment(com)){
						 //special handling, ID=17, can be identified in the createCommitmentAction
							 ce.setID(17);
							 }else{
						 commitments.addElement(ce);  
							 }
						 addCoordinateEvent(schElement, ce);
					 }
					 else //using DSharp
					 {
						 typeOfProtocol="DSharp";
						 super.log.log("Using DSharp ...", 2, super.FAC_PS);
						 com.setToAgent(new Agent("*"));
						 CoordinateEvent ce = new CoordinateEvent( this , typeOfProtocol , CoordinateEvent.POSED,ta );
						 ce.setCoordinateID(CID);
						 
						 if(checkForDefaultCommitment(com)){
							 ce.setID(17);
							 }else{
						 commitments.addElement(ce);
							 }
						 addCoordinateEvent(schElement, ce);
					 }
				 }				 
			 }
		}
		
		//step 2: producesInterrelationship
		enumOfNLE = t.findNodes(new ProducesInterrelationship());
		// Same steps as for consumes, except that the quantity is the positive maximum cost.
		while (enumOfNLE.hasMoreElements()) 
		{
			 ProducesInterrelationship NLE = (ProducesInterrelationship)enumOfNLE.nextElement();
			 Enumeration e = s.getElements();
			 while ( e.hasMoreElements() )
			 {
				 schElement = (ScheduleElement)e.nextElement();
				 m = schElement.getMethod();
				 if (  NLE.getFrom().getLabel().equals( m.getLabel() ) )
				 {
					 String typeOfProtocol="";
					 Taems ta = new Taems();
					 Vector v = new Vector();
					 long CID = State.getRandom().nextLong();
					 v.addElement(m.clone());
					 Commitment com = new Commitment( "Resource" , NLE.getTo().getLabel() , m.getAgent() ,null, v,
	                			   0 , 1.0f, schElement.getStart(), TIMEOUT+1, schElement.getStart()+schElement.getDuration() );
					 com.setQuantity( NLE.getCost().calculateMax()); //since produce
					 com.setResource(NLE.getTo().getLabel());
					 com.setID(CID);
					 // need to add into taems task structure the commitment we want to send out
					 ta.addCommitment(com);

					 if ( NLE.getTo().getAgent() != null )
					 {
						 typeOfProtocol="CSharp";
						 super.log.log("Using CSharp for "+NLE.getTo().getLabel()+" ("+NLE.getTo().getAgent().getLabel()+")", 2, super.FAC_PS);
						 com.setToAgent(NLE.getTo().getAgent());
						 CoordinateEvent ce = new CoordinateEvent( this , typeOfProtocol , CoordinateEvent.POSED,ta );
						 ce.setCoordinateID(CID);
						 if(checkForDefaultCommitment(com))
						    ce.setID(17);
						  else
						    commitments.addElement(ce);
						
						 addCoordinateEvent(schElement,ce);
					 }
					 else //using DSharp
					 {
						 typeOfProtocol="DSharp";
						 super.log.log("Using DSharp ...", 2, super.FAC_PS);
						 com.setToAgent(new Agent("*"));
						 CoordinateEvent ce = new CoordinateEvent( this , typeOfProtocol , CoordinateEvent.POSED,ta );
						 ce.setCoordinateID(CID);
						 if(checkForDefaultCommitment(com))
							    ce.setID(17);
							  else	
						 commitments.addElement(ce);
						 addCoordinateEvent(schElement, ce);
					 }
				 }				 
			 }
		}

		// The count logged excludes the requests matched to default commitments.
		super.log.log("Coordinating over "+commitments.size()+" Commitments", 2, super.FAC_PS);
		return commitments;
	}
		
		
	/**
	 * Events go out one at a time through startFireEvent; with no FSMCoordination component none
	 * are sent and v is ignored.
	 */
	public void callFSMCoordinate(Vector v)
	{
		Enumeration enumOfCoordinateEvent = v.elements();
		if (fsmCoordinate != null) {
			while (enumOfCoordinateEvent.hasMoreElements())
			{
			CoordinateEvent ce = (CoordinateEvent)enumOfCoordinateEvent.nextElement();
			     this.startFireEvent(ce);   //internal way
			}//while
		} //if
	}//callFSMCoordinate
	
	public void addCoordinateEventListener(CoordinateEventListener l) {
		listeners.add(l);
	}
	
	public void removeCoordinateEventListener(CoordinateEventListener l) {
		listeners.remove(l);
					 
	}
	
		/**
		 * Only the first listener that can take the event gets it: received events go to
		 * coordinateEventReceived and sent events to coordinateEventSent, then the loop stops. An
		 * event that is neither received nor sent reaches no listener.
		 */
		protected void fireEvent(AgentEvent event) {
		CoordinateEvent e = (CoordinateEvent) event;
		Enumeration enumeration = listeners.elements();
		super.log.log("Firing a coordinate event", 4, super.FAC_PS);
		while (enumeration.hasMoreElements()) {
			CoordinateEventListener l = (CoordinateEventListener) enumeration.nextElement();
			// An inactive event is taken as already consumed and delivered to no listener.
			if (!e.isActive()) {
				// it has been consumed
				break;

			}//if
			if (e.wasReceived()) {
				l.coordinateEventReceived(e);
				break;
			}//if

			else if (e.wasSent()) {
				l.coordinateEventSent(e);
				break;
			}//
		}//while
		
		// The event is logged after delivery, whether or not a listener took it.
		if (super.log != null) {
			super.log.log(e, 2, super.FAC_PS);
		}//if
		super.log.log("Fired a coordinate event", 5, super.FAC_PS);

	}//fireEvent
	 /**
	  * Marks the stored request as accepted, which helps pulse see the round as settled.
	  */
	 public void handleAcceptation(CoordinateEvent e) {  //accept with the offer
		// Make a note of it...
	 setCoordinateEvent(e, CoordinateEvent.ACCEPTED);
	 }
		
	 
	 /**
	  * Protocols are told apart by FSM ID: a CSharp timeout replaces the stored request, while a
	  * DSharp timeout closes the broadcast round through evaluateDSharpConflict.
	  */
	 public void handleTimeout(CoordinateEvent e) {
		 if( (e.getFsmID() == CSharpInitiator.getFsmID()) ||
		        (e.getFsmID() == CSharpResponder.getFsmID() ) )
		 {
		
			 replaceCoordinateEvent(e);
		 }else if( (e.getFsmID() == DSharpInitiator.getFsmID() ) ||
		        (e.getFsmID() == DSharpResponder.getFsmID() ) )
		 {
		
			 evaluateDSharpConflict(e);
		 }
		 		 
 }
	 
	/**
	 * The rejection replaces the stored request, so pulse counts that commitment as answered.
	 */
	public void handleRejection(CoordinateEvent e) {
		replaceCoordinateEvent(e);
	}
	/**
	 * Only DSharp requests are checked for conflicts; CSharp requests posed to this agent only get
	 * logged.
	 */
	public void handlePosed(CoordinateEvent e)
	{
		if((e.getFsmID() == DSharpInitiator.getFsmID() ) ||
				        (e.getFsmID() == DSharpResponder.getFsmID() ) )
		{
			checkForDSharpConflict(e);
		}
	}
	
	
	/**
	 * Takes the first commitment of the posed request and looks for a DSharp request of this agent
	 * on the same resource that overlaps in time. A match is queued as a "Conflict" event that
	 * keeps the incoming coordination ID.
	 */
	protected void checkForDSharpConflict(CoordinateEvent ce)
	{
		Enumeration e = ce.getTaems().getCommitments();
		// The posed structure must hold at least one commitment, or nextElement throws.
		Commitment com = (Commitment)e.nextElement();
		CoordinateEvent ce1 =null;

        
		
		Commitment conflicting = findConflictingResource(com.getEarliestStartTime(),com.getTimeSatisfied(),com.getType());
		if(conflicting != null){
			Taems ta = new Taems();
	        ta.addCommitment(conflicting);
	        ce1 = new CoordinateEvent(this,"Conflict", CoordinateEvent.POSED,ta);
	        ce1.setCoordinateID(ce.getCoordinateID());
		 coordinateQueue.addElement(ce1);
		}//if
		
	}
	
	
	// evaluate DSharpConflict
	
	public void evaluateDSharpConflict(CoordinateEvent ce)
	 {
		// Sums the quantities of all commitments gathered during a DSharp exchange and, when there
		// are at least two, checks the total plus the resource's current state against its bounds.
		double totalInUse = 0;
		 String resource = "";
		 Vector newList = new Vector();
		 Enumeration e = ce.getTaems().getCommitments();
		 Commitment c;
			while (e.hasMoreElements()) {
				c = (Commitment) e.nextElement();
				       // Add Commitment
						newList.addElement(c);
						totalInUse += c.getQuantity();
						// The resource examined is the type of the last commitment, so all
						// commitments are taken to concern the same resource.
						resource = c.getType();

			}//while
			
			if(newList.size() > 1)
			{
			Resource r = (Resource) conditioned.findNode(new Node(resource));
			// Example: quantities -3 and -4 with a resource state of 5 give -2, below a depleted
			// level of 0, so a conflict is reported.
			totalInUse += r.getState(); 
			 // A conflict is only logged; no commitment is dropped or changed.
			 if( (totalInUse > r.getOverloadedAt()) || (totalInUse < r.getDepletedAt() )   )
			 {
				 super.log.log(" -----------> CONFLICT !!!..", 2, super.FAC_PS);
				 System.err.println("totalInUse = "+totalInUse);
				 System.err.println(" ressource String = "+resource);
				 System.err.println(" resource r = "+ r);
				 System.err.println(" OverloadedAt = "+ r.getOverloadedAt());
				 System.err.println(" DepletedAt = "+ r.getDepletedAt());
				 System.err.println("totalInUse = "+totalInUse);
				 
				 e = newList.elements();
				 while (e.hasMoreElements())
				 {
					 c = (Commitment) e.nextElement(); 
					 super.log.log("Agent : " + c.getFromAgent().getLabel() + "["
								  + c.getEarliestStartTime() + " - " + c.getTimeSatisfied() + "]"
								  + " Importance = " + c.getImportance() , 2, super.FAC_PS);
				 }// while
			 }
			 
			}
			 // The request is marked accepted in every case, conflict or not, so a DSharp exchange
			 // always settles once it times out.
			 setCoordinateEvent(ce, CoordinateEvent.ACCEPTED);	 
	 }//evaluateDSharpConflict
	
	/**
	 * Returns the first DSharp commitment of this agent's current requests whose type equals
	 * resource and whose schedule element overlaps [start, finish), or null if there is none.
	 */
	public Commitment findConflictingResource(int start, int finish, String resource )
	{
		super.log.log(" Starting Conflict Detection", 2, super.FAC_PS);
	    Enumeration e = coordinationOverSchedule.keys();
	    while(e.hasMoreElements())
	    {
	    	ScheduleElement schElement = (ScheduleElement)e.nextElement();
	    	// Half-open overlap test: element [8,12] overlaps [5,10] because 5 < 12 and 10 > 8,
	    	// while [10,15] does not, because 10 > 10 fails.
	    	if(start < schElement.getFinish() && finish > schElement.getStart()){
	    		
	    		Vector vectorCE = (Vector)coordinationOverSchedule.get(schElement);
    			if(vectorCE != null){
    				Enumeration e1 = vectorCE.elements();
    				while(e1.hasMoreElements()){
    					CoordinateEvent ce1 = (CoordinateEvent)e1.nextElement();
    					super.log.log(" -----------> Detecting Conflict..", 2, super.FAC_PS);
    				// CSharp requests are one-to-one and are never reported as conflicts here.
    				if(ce1.getType().equals("DSharp")){
    				  Enumeration e2 = ce1.getTaems().getCommitments();
    				  Commitment com = (Commitment)e2.nextElement();
    				  
    				 
                  // Only the first commitment inside each event's structure is compared.
                  if(com.getType().equals(resource)) return com;
    		     }//if
    			}//while
    		}
	    	}
	   

	    }//while
	    
	    return null;
	}//findConflictingResource

	
	//////////
	// Methods and classes for public event handling.
	///////////

	 public void coordinateEventSent(CoordinateEvent e) {

		 
	 }
	 
	 /*
	 * Log event and perform action
	 */public void coordinateEventReceived(CoordinateEvent e) {
	  super.log.log("commitmentEventReceived: "  + e , 3, super.FAC_PS);
	  // The event ID holds its protocol status, which picks the handler.
	  int action = e.getID();

	  switch (action) {
	   case CoordinateEvent.POSED:    //POSE
	    super.log.log("commitmentEventReceived POSED", 2, super.FAC_PS);
	    handlePosed(e);
	    
	    break;
	   // A cancellation is only logged; the stored request keeps its status.
	   case CoordinateEvent.CANCELED: //CANCEL
		   super.log.log("commitmentEventReceived CANCELED", 2, super.FAC_PS);
	   break;
	   
	   case CoordinateEvent.TIMEOUT: //TIMEOUT
	    super.log.log("commitmentEventReceived TIMED OUT", 2, super.FAC_PS);
	    handleTimeout(e); 
	   break;
	   case CoordinateEvent.REJECTED: //REJECT
	    super.log.log("commitmentEventReceived REJECTED", 2, super.FAC_PS);
	    
	    handleRejection(e);
	   break;
	   case CoordinateEvent.ACCEPTED:   //ACCEPT
	    super.log.log("commitmentEventReceived ACCEPTED", 2, super.FAC_PS);
	    handleAcceptation(e);
	   break;
	   default:
	    super.log.log("commitmentEventReceived Unknown: " + e.getID(), 2, super.FAC_PS);
	    
	  }//switch

	 }

}//Class
