/*
 * Negotiates task assignment between two agents by pricing work in marginal utility. On the
 * requesting side, generateCommitment schedules the conditioned TAEMS structure and turns each
 * nonlocal method in the first schedule into a posed commitment. The commitment carries the
 * utility gain and a start/deadline window taken from neighbouring scheduled methods. On the
 * receiving side, coordinateEventReceived sends each incoming event, by its type string, to a
 * handler. Each handler clones conditioned, pins the proposed work into it, calls evaluateTaems,
 * scores the result from the Criteria thresholds and weights, and fires a reply event that carries
 * the commitment. generateCommitment fills schedNoMx and utilitySy and resets the round counters,
 * so it must run before the counteroffer, re-evaluation and improvement handlers; outcomes are
 * appended to the file newta by recordResult.
 */
package agent.negotiation;

import agent.base.AgentComponent;
import agent.coordinate.CoordinateEvent;
import agent.mass.ProblemSolver;
import agent.mass.TaemsAction;
import agent.simplest.Execute;
import agent.simplest.State;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import taems.Agent;
import taems.Commitment;
import taems.Criteria;
import taems.EnablesInterrelationship;
import taems.Interrelationship;
import taems.Method;
import taems.Node;
import taems.Outcome;
import taems.QAF;
import taems.Schedule;
import taems.ScheduleElement;
import taems.SeqMaxQAF;
import taems.SeqMinQAF;
import taems.SeqSumQAF;
import taems.SumQAF;
import taems.Taems;
import taems.Task;
import taems.TaskBase;

import utilities.Distribution;

/**
 *  An agent's problem solver has the purpose of solving a problem given by the
 *  user.
 *
 */
public class TATestProblemSolver extends MyBasicProblemSolver {

	// counter of evaluated proposals n WIL used for resets
	int ecn = 0;
	
	//limit on evaluated proposals in WIL
	int eclimit = 5;

	boolean firstPCofferIter = true;

	//last schedule found, for use in a ta-task event
	private Schedule schedTb;
        
        //hold a schedule for a taems without marginal methods
        private Schedule schedNoMx;
        
        //hold utility value for schedule without marginal methods
        private float utilitySy = 0.0f;
        
        /**
         * Base deadline value for negotiation; it starts at 100, and reset moves it to the current
         * Time property plus 100.
         */
        private int negTimeDL = 100;
        
        /**
         * Sentinel meaning "no deadline constraint found" in generateCommitment. It is computed
         * once, when the field is initialised, from the starting negTimeDL, so it stays 101 even
         * after reset changes negTimeDL.
         */
        private int noDL = negTimeDL + 1;

        //counter of times that redoing mrp was tried.
   	private int Redotimes = 0;
   	
   	// limit on times that redoing mrp was tried
   	private int Redolimit = 5;

        //counter of times that improving pc was tried
   	private int IPtimes = 0;
   	
   	// limit on times that improving pc was tried
   	private int IPlimit = 5;

        /**
         * File handle for the result log, assigned in init and pointing at newta in the working
         * directory.
         */
        File resultFile;
        
        /**
         * Writer for the result log; init only opens and closes it, and recordResult reopens it in
         * append mode for every record.
         */
        FileWriter result;

	/**
	 *    Initializes the problem solver and opens the result file
	 */

	public void init(){
		// The superclass init runs first, so inherited state such as log is ready before it is
		// used below.
		super.init();	
		// Negotiation starts off, and coordinateEventReceived clears the same flag again whenever
		// a negotiation ends.
		log.log("set isNegotiating4 = false",2,FAC_PS);
		isNegotiating = false;
        try { 
         // Opening a FileWriter without the append flag truncates any existing newta, and closing
         // it at once leaves an empty file. Later recordResult calls therefore append only this
         // run's records.
         resultFile = new File("newta");
         result = new FileWriter(resultFile);  
         result.close();
        } catch (IOException e) {
         // A failure to create the result file is only logged, and initialisation still completes.
         log.log("IOException",2,FAC_PS);
        }		
	}

	/**
	 *     Resets the scheduler when it is notified of an environment change.
	 */

	public void reset(){

		// If an action is still executing when the environment changes, the method named by the
		// schedule's first entry is cancelled before the schedule is dropped. That entry is cast
		// to a String label, and a new Method with that label is used to look up the real node in
		// conditioned.
		if(execute.isExecuting() && schedule != null){

			// findNode is given a bare Method that carries only the label, so the lookup returns
			// the node already held in conditioned.
			Method m = (Method)conditioned.findNode(
				new Method((String)schedule.elementAt(0),null));
			execute.cancelAction(new TaemsAction(m),"reset Tasks");
		}
		// Clearing both the schedule and the schedule list in the superclass makes the next
		// planning pass start without the cancelled plan.
		super.schedule = null;
		super.scheduleList = null;

         // Pushes negTimeDL to 100 past the current Time property; noDL is not recomputed and
         // keeps its starting value.
         negTimeDL = ((Integer)state.getProperty("Time")).intValue() + 100;
         
		reset = true;
	}

	/**
	 * Builds one posed TaskAssignRequest event for each nonlocal method in the first schedule of
	 * conditioned. For each method it compares Sx, which schedules t with that method's duration
	 * and cost zeroed, against Sy, which schedules a clone of t with the method's quality zeroed.
	 * A zero gain stores the pruned structure under ConTaemsTask and returns at once. Otherwise a
	 * time window comes from neighbouring elements of Sx, and the commitment and event are
	 * recorded with addCoordinateEvent. t is changed in place.
	 */
	public Vector generateCommitment(Taems t){
                 // Each new proposal round restarts the refine, improve and evaluation counters
                 // that limit later exchanges.
                 Redotimes = 0;
                 IPtimes = 0;
                 ecn = 0;
                 Vector commitments = new Vector();
                 Schedule s = null;

                 // execute parallel TAEMS evaluation on the conditioned
                 // TAEMS to get schedTb.
                 Taems newCond = (Taems)conditioned.clone();
                 // The clone gets an empty schedule vector before evaluation, so only schedules
                 // produced by this evaluation are read from it.
                 newCond.setScheduleVector(new Vector());
                 checktaems(newCond);
                 Taems tS = evaluateTaems(newCond,false);

				 log.log("generateCommitment: scheduler finished",2,FAC_PS);

				// A null result from evaluateTaems stops the whole process through System.exit(0),
				// and so does a null first schedule further down.
				if(tS != null){
                    log.log("generateCommitment: tS is not null",2,FAC_PS);
					s = tS.getFirstSchedule();
				}
				else {
				    log.log("generateCommitment: no taems returned by evaluateTaems !",2,FAC_PS);
              		System.exit(0);
				}
 
                ScheduleElement se = null;
                 
                if(s != null){
                    log.log("generateCommitment: schedule is not null",2,FAC_PS);
                }
                else {
				    log.log("generateCommitment: no schedule !",0,FAC_PS);
                    System.exit(0);
                }

                // schedTb first holds the schedule of conditioned and is replaced by each method's
                // Sx schedule further down; findSched later uses it as its baseline.
                schedTb = s;

				log.log("generateCommitment: schedTb start time delayed by 0 : "+schedTb.toString(),2,FAC_PS);

                                Enumeration enumSchedEl = s.getElements(); 
                                Vector auxScheds = new Vector();

								log.log("Starting generate commitment",2,FAC_PS);

				// Nonlocal methods are first gathered into auxScheds, so the second loop works on
				// a fixed list while it clones and reschedules the structures.
				while (enumSchedEl.hasMoreElements()) {
                                  ScheduleElement schElement = (ScheduleElement) enumSchedEl.nextElement();
                                  Method m = schElement.getMethod();
				  log.log(m.getLabel()+" nonlocal field = "+m.isNonLocal(),2,FAC_PS);
                                  // check if local or nonlocal.
				  if(m.isNonLocal()) {				
				    log.log("Found nonlocal:  "+m.getLabel(),2,FAC_PS);
                                    auxScheds.addElement(schElement); }
                                 }

                Enumeration enumSchedEl2 = auxScheds.elements();

				// With no nonlocal methods, an agent whose Name property is TA1_Agent returns
				// null. Any other agent falls through to an empty loop and returns an empty
				// vector, so callers may see either value.
				if(!enumSchedEl2.hasMoreElements() ) {
				log.log("No nonlocal methods found !",2,FAC_PS);
					if( ((String)state.getProperty("Name")).equals("TA1_Agent") )
					return null; // no NLE we can support
				}

                while(enumSchedEl2.hasMoreElements()){  

                   ScheduleElement schElement = (ScheduleElement) enumSchedEl2.nextElement();
            
                   Method m = schElement.getMethod();
                   String typeOfProtocol = new String("TaskAssignRequest");
                   Taems ta = new Taems();
                   Vector v = new Vector();
                   // One random long serves as both the commitment ID and the event's coordinate
                   // ID, which is how replies are matched to this proposal.
                   long CID =  State.getRandom().nextLong(); 
                   // management of the commitment.

                   // create commitment for m. To do that, first extract the
                   // Task node within t with the method's label 

                   Method m2 = (Method)t.findNode(m);
				   log.log("generateCommitment: putting into v: "+m2.toString(),2,FAC_PS);
                   // make a clone of this just to get the method name. then
                   //remove all nles from it
                   Method m3 = (Method)m2.clone();
                    
                       Enumeration affectedInters = m3.getAffectedInterrelationships();
                        while(affectedInters.hasMoreElements())
                          m3.removeInterrelationship(
                            (Interrelationship)affectedInters.nextElement());
                
                       Enumeration affectingInters = m3.getAffectingInterrelationships();
                        while(affectingInters.hasMoreElements())
                           m3.removeInterrelationship(
                              (Interrelationship)affectingInters.nextElement());
                 
                
       // get quality outcome and distribution to be used in commitment, by
       // scheduling with no quality, on parallel TAEMS
                
                Taems taemsAux = (Taems)t.clone();
                // An empty schedule vector on the clone again ensures that Sy comes only from this
                // evaluation.
                taemsAux.setScheduleVector(new Vector());
                Method auxM = (Method) taemsAux.findNode(m);

                // Only the first outcome of the method is read. Its average quality is saved as
                // minmq before being overwritten, and it becomes the commitment's minimum quality
                // and its TrueQuality attribute.
                Outcome outc = (Outcome)auxM.getOutcomes().nextElement();
                Distribution mq = outc.getQuality();
                float minmq = mq.calculateAvg();
                // With quality set to Distribution(0, 1.0f) in the clone only, Sy scores the
                // schedule in which this method adds no quality.
                outc.setQuality(new Distribution(0.0f,1.0f));

                Taems tSy = evaluateTaems(taemsAux,false);
				Schedule schedSy = tSy.getFirstSchedule();
				// schedNoMx keeps Sy for later use as the baseline by processEvalCounteroffer and
				// processImprovePC.
				schedNoMx = schedSy;
				Distribution dSy = schedSy.getQuality();

				float expectedQualitySy = dSy.calculateAvg();              

     // set task with zero duration/cost for use
     // calculating utility in the case that the task is not allocated
                Method auxM2 = (Method) t.findNode(m);
                // This outcome belongs to t itself, not a clone, so the zero duration and cost
                // stay in the caller's structure and in every later iteration of this loop.
                Outcome outc2 = (Outcome)auxM2.getOutcomes().nextElement();
                outc2.setDuration(new Distribution(0.0f,1.0f));
                outc2.setCost(new Distribution(0.0f,1.0f));
				
                try { 
                 // Writes the changed t as text to t_taems.txt; the file is overwritten for each
                 // nonlocal method, and an IOException is only logged.
                 File outputFile = new File("t_taems.txt");
                 FileWriter out = new FileWriter(outputFile);
                 out.write(t.toTTaems(1.0f));
                 out.close();
                } catch (IOException e) {
                 log.log("IOException",2,FAC_PS);
                }

				// Sx is scheduled from a clone of the already changed t, so the method keeps its
				// quality but costs no time or money.
				Taems t2 = (Taems)t.clone();
				t2.setScheduleVector(new Vector());

                Taems tSx = evaluateTaems(t2,false);
                Schedule schedSx = tSx.getFirstSchedule();

                try { 
                 // Writes the evaluated Sx structure to tclone_taems.txt, again overwriting it for
                 // each method.
                 File outputFile = new File("tclone_taems.txt");
                 FileWriter out = new FileWriter(outputFile);
                 out.write(tSx.toTTaems(1.0f));
                 out.close();
                } catch (IOException e) {
                 log.log("IOException",2,FAC_PS);
                }

                // From here on schedTb is Sx, the schedule that counts the method at full quality
                // and zero cost.
                schedTb = schedSx;
                Distribution dSx = schedSx.getQuality();
                float expectedQualitySx = dSx.calculateAvg();              

		// get marginal quality
		float marginalQuality = expectedQualitySx - expectedQualitySy;

                //getthe criteria function
                Criteria crit = t.getScheduleCriteria();
		// Each gain is the relative distance from the criteria threshold. For example, expected
		// quality 15 against threshold 10 gives 0.5, and average cost 10 against threshold 20
		// gives 0.5. A zero threshold gives an infinite or NaN gain, because float division does
		// not throw.
		float qualityGain = (expectedQualitySx - crit.getQualityThreshold())/crit.getQualityThreshold();
		// Cost and duration gains are reversed relative to quality: values below the threshold
		// give positive gains. For example, average duration 40 against threshold 50 gives 0.2.
		float costGain = (crit.getCostThreshold() - schedSx.getCost().calculateAvg())/crit.getCostThreshold();
		float durationGain = (crit.getDurationThreshold() - schedSx.getDuration().calculateAvg())/crit.getDurationThreshold();
                //calculate Utility(Sx)
		float utilitySx = qualityGain*crit.getGoodnessQuality() + costGain*crit.getGoodnessCost() + durationGain*crit.getGoodnessDuration();
		
		float qualityGain1 = (expectedQualitySy - crit.getQualityThreshold())/crit.getQualityThreshold();
		float costGain1 = (crit.getCostThreshold() - schedSy.getCost().calculateAvg())/crit.getCostThreshold();
		float durationGain1 = (crit.getDurationThreshold() - schedSy.getDuration().calculateAvg())/crit.getDurationThreshold();
                //calculate Utility(Sy)
		utilitySy = qualityGain1*crit.getGoodnessQuality() + costGain1*crit.getGoodnessCost() + durationGain1*crit.getGoodnessDuration();
                
		// calculate negotiation cost

				float negotiationCost = 0f;
                
		log.log("Utility(Sx) = "+utilitySx,2,FAC_PS);
		log.log("Utility(Sy) = "+utilitySy,2,FAC_PS);
 				
                // For example, utilitySx 1.2 and utilitySy 0.9 give a marginal gain of 0.3, which
                // the commitment carries to the peer.
                float marginalUtilityGain = utilitySx - utilitySy;

				// A negative gain stops the process through System.exit(0), so the code below only
				// sees gains of zero or more, or NaN.
				if(marginalUtilityGain < 0f) {
                                   log.log("generateCommitment: no need to allocate this task !",0,FAC_PS);
                                   System.exit(0);
                                   }

				log.log("marginalUtilityGain = "+marginalUtilityGain,2,FAC_PS);
				log.log("negotiationCost = "+negotiationCost,2,FAC_PS);

                // should we forget about sched and not try to allocate?              
                if(marginalUtilityGain <= negotiationCost) {
					// Since negotiationCost is 0 and negative gains have already exited, this
					// branch runs only when the gain is exactly zero. It unlinks and removes the
					// method from the Sy clone and publishes that clone as ConTaemsTask, then
					// returns from the whole method. Any remaining nonlocal methods are skipped.
					log.log("marginalUtilityGain <= negotiation_cost",2,FAC_PS);
                       // we wont take commitment do cancel leaf

                Enumeration inters = auxM.getAffectedInterrelationships();

                Interrelationship interAux = null;
                // Interrelationships are unlinked from the method before it is excised, and then
                // the node is removed from taemsAux.
                while(inters.hasMoreElements()) {
                    interAux = (Interrelationship)inters.nextElement();
                    auxM.removeInterrelationship(interAux);
                }
                auxM.excise();
           
                taemsAux.removeNode(auxM);
                // The pruned Sy structure is handed to other components through the ConTaemsTask
                // state property.
                state.setProperty("ConTaemsTask",taemsAux);
            
                return commitments;
            }
			else
				log.log("marginalUtilityGain > negotiation_cost",2,FAC_PS);

		//  obtain constraints from schedule to create commitment

				Enumeration inInters = m.getAffectingInterrelationships();
				// Earliest start times are gathered from the finish times of the methods that
				// enable m. They are looked up by label among the elements of Sx.
				Interrelationship inter = null;
				Method mAux = null;
				Vector vecESTs = new Vector();

		        while(inInters.hasMoreElements()){

		            inter = (Interrelationship) inInters.nextElement();
        		    // Only enables links add a start constraint; other interrelationship types
        		    // into m are ignored.
        		    if(inter instanceof EnablesInterrelationship){

                		mAux = (Method) inter.getFrom();
						Method mAux3 = null;

			            ScheduleElement schEl = null;

					// The scan stops at the first element whose label matches. If none matches,
					// schEl is left at the last element scanned, and that element's finish is
					// used.
					Enumeration enumSch = schedSx.getElements();
					while(enumSch.hasMoreElements()){

						schEl = (ScheduleElement) enumSch.nextElement();
						mAux3 = schEl.getMethod();
						if(mAux.getLabel().equals(mAux3.getLabel()))
							break;
					}

					vecESTs.addElement(new Integer(schEl.getFinish()));
					log.log("Adding EST from enables "+mAux3.getLabel()+"  "+schEl.getFinish(),2,FAC_PS);
        	        }
		        }

				// Deadlines are gathered the other way: from the start times in Sx of the methods
				// that m enables.
				Enumeration outInters = m.getAffectedInterrelationships();
				inter = null;
				mAux = null;
				Vector vecDLs = new Vector();

			        while(outInters.hasMoreElements()){

        		        inter = (Interrelationship) outInters.nextElement();
	                	if(inter instanceof EnablesInterrelationship){

			                // The link's target is the method that must wait for m, so its
			                // scheduled start bounds when m must finish.
			                mAux = (Method) inter.getTo();
					Method mAux3 = null;

	        		        ScheduleElement schEl = null;

				      Enumeration enumSch = schedSx.getElements();
				      while(enumSch.hasMoreElements()){
	
						schEl = (ScheduleElement) enumSch.nextElement();
						mAux3 = schEl.getMethod();

						if(mAux.getLabel().equals(mAux3.getLabel()))
							break;
					}
	
					vecDLs.addElement(new Integer(schEl.getStart()));
					log.log("Adding DL from enables "+mAux3.getLabel()+"  "+schEl.getStart(),2,FAC_PS);
        	        	}
		        }

			// Sequential QAF parents order their subtasks. Siblings listed before m become
			// predecessors and siblings after m become successors. Every subtask of such a parent
			// is cast to Method, so a Task child would throw a ClassCastException.
			Enumeration superTasks = m.getSupertasks();
			Task auxTask = null;
			QAF auxQAF = null;
			Vector seqBefore = new Vector();
			Vector seqAfter = new Vector();

			while(superTasks.hasMoreElements()){
	
				auxTask = (Task)superTasks.nextElement();

				auxQAF = auxTask.getQAF();

				if((auxQAF instanceof SeqMaxQAF) || (auxQAF instanceof SeqMinQAF) || (auxQAF instanceof SeqSumQAF)){

					Enumeration subtasks = auxTask.getSubtasks();
					// before flips to false when m itself is reached, and continue keeps m out of
					// both lists.
					boolean before = true;
					while(subtasks.hasMoreElements()){

						Method mAux2 = (Method)subtasks.nextElement();
						if(mAux2.getLabel().equals(m.getLabel())){
							before = false;
							continue;
						}
						if(before)
							seqBefore.addElement(mAux2);
						else
							seqAfter.addElement(mAux2);
					}
				}
			}

			Enumeration enumSeqBefore = seqBefore.elements();

			// Each scheduled predecessor adds its Sx finish time as a candidate earliest start.
			while(enumSeqBefore.hasMoreElements()){

				mAux = (Method)enumSeqBefore.nextElement();
				Method mAux3 = null;
	                        ScheduleElement schEl = null;
				boolean inSched = false;

				Enumeration enumSch = schedSx.getElements();
				while(enumSch.hasMoreElements()){

					schEl = (ScheduleElement) enumSch.nextElement();
					mAux3 = schEl.getMethod();

					if(mAux.getLabel().equals(mAux3.getLabel())) {
						inSched = true;
						break;
					}
				}

				// predecessors that are not scheduled add no constraint
				if(!inSched)
					continue;
	
				vecESTs.addElement(new Integer(schEl.getFinish()));
				log.log("Adding EST from seq before "+mAux.getLabel()+"  "+schEl.getFinish(),2,FAC_PS);
			}

			Enumeration enumSeqAfter = seqAfter.elements();

			// Each successor adds its Sx start time as a candidate deadline. Unlike the
			// predecessor loop, this has no inSched check, so an unmatched successor uses the last
			// element scanned.
			while(enumSeqAfter.hasMoreElements()){

				mAux = (Method)enumSeqAfter.nextElement();
				Method mAux3 = null;
                                ScheduleElement schEl = null;

				Enumeration enumSch = schedSx.getElements();
				while(enumSch.hasMoreElements()){

					schEl = (ScheduleElement) enumSch.nextElement();
					mAux3 = schEl.getMethod();

					if(mAux.getLabel().equals(mAux3.getLabel()))
						break;
				}
	
				vecDLs.addElement(new Integer(schEl.getStart()));
				log.log("Adding DL from seq after "+mAux.getLabel()+"  "+schEl.getStart(),2,FAC_PS);
			}

			// intEST becomes the largest candidate, or -1 when there are none. For example,
			// candidates 4, 9 and 6 give 9, the latest finish among everything m must follow.
			int auxInt = 0;
			Enumeration enumESTs = vecESTs.elements();
			int intEST = -1;
			if(enumESTs.hasMoreElements())
				intEST = ((Integer)enumESTs.nextElement()).intValue();

			while(enumESTs.hasMoreElements()){

				auxInt = ((Integer)enumESTs.nextElement()).intValue();
				if(auxInt > intEST)
					intEST = auxInt;
			}

			// intDL becomes the smallest candidate, or the noDL sentinel when there are none. For
			// example, candidates 30 and 22 give 22, the earliest start among everything that must
			// follow m.
			int intDL = noDL;
			Enumeration enumDLs = vecDLs.elements();	
			if(enumDLs.hasMoreElements())
				intDL = ((Integer)enumDLs.nextElement()).intValue();

			while(enumDLs.hasMoreElements()){
	
				auxInt = ((Integer)enumDLs.nextElement()).intValue();
				if(auxInt < intDL)
					intDL = auxInt;
			}
			// With no deadline candidate, the average duration of Sx is used instead. A real
			// candidate equal to 101 is also treated as no candidate, because it matches the
			// sentinel.
			if(intDL == noDL)
				intDL = (int)schedSx.getDuration().calculateAvg();

			log.log("About to create commitment",2,FAC_PS);			

			// The commitment's task vector holds the stripped clone m3, not the method node of t.
			v.addElement(m3);
                
                //create the commitment
			Commitment com = new Commitment(m.getLabel(), new String("est_and_dl_and_do"), t.getAgent(), new Agent("TA2_Agent"), v, 1, minmq, intEST, intDL, intDL);
                        // The ID set here is the same random value used for the event's coordinate
                        // ID below.
                        com.setID(CID);
			// These attributes travel with the proposal. TA1_Utility is later read back by
			// processTASuccess and processTAFail, and marginalUtilityGain is compared by the peer
			// in findSched.
			com.setAttribute("marginalUtilityGain", new Float(marginalUtilityGain));
			com.setAttribute("TA1_Utility", new Float(utilitySy));
			com.setAttribute("marginalQuality", new Float(marginalQuality));
			com.setAttribute("TrueQuality", new Float(minmq));
			com.setAttribute("NStime", new Integer(NStime));
			// Each adjust factor is the goodness weight divided by its threshold. For example,
			// weight 1 and quality threshold 10 give QAdjustFactor 0.1.
			com.setAttribute("QAdjustFactor", new Float(crit.getGoodnessQuality().floatValue()/crit.getQualityThreshold().floatValue()));
			com.setAttribute("DAdjustFactor", new Float(crit.getGoodnessDuration().floatValue()/crit.getDurationThreshold().floatValue()));
			// MQ1 keeps the last marginal quality for the summary line that recordResult writes.
			MQ1 = marginalQuality;
			
	                log.log("Commitment created: "+com,2,FAC_PS);
                         

                        Method meth3 = (Method)com.getTask();
	                log.log("Created commitment contains: "+meth3.toString(),2,FAC_PS);

                          // Each proposal travels in its own new Taems that holds only this
                          // commitment.
                          ta.addCommitment(com);
                          TaskBase meth4 = com.getTask();
	                log.log("Added commitment to ta, it contains: "+meth4.toString(),2,FAC_PS);

				          CoordinateEvent ce = new CoordinateEvent(this,
                                    typeOfProtocol, 
                                    CoordinateEvent.POSED,
                                    ta);

                         // commitments receives the event, and addCoordinateEvent ties the event
                         // to the schedule element it came from.
                         ce.setCoordinateID(CID); 
                         commitments.addElement(ce);
                         //put aelement with scheduleelement and event
                         addCoordinateEvent(schElement,ce);
							log.log("TaskAssign created",2,FAC_PS);

                         }

		// The returned vector holds one posed event for each nonlocal method that got past the
		// gain checks.
		log.log("Coordinating over "+commitments.size()+" NLEs",2,FAC_PS);

           return commitments;
	}

	/**
	 * Scores a counteroffer by scheduling a clone of conditioned in which the method yields the
	 * peer's QualityGot at zero duration and cost. In the clone, the method may start no earlier
	 * than the offered finish time, and its enablers' deadlines are capped at the offered start.
	 * The resulting utility minus utilitySy must exceed the peer's marginalUtilityCost to accept.
	 * Otherwise the reply is a rejection, or ItsOver once more than eclimit counteroffers have
	 * been scored.
	 */
	public void processEvalCounteroffer(CoordinateEvent e){

		log.log("agent controller: evaluating counteroffer",2,FAC_PS);
		//create a new coordination event to the task that created this agent
                //now we have a response to our request
		Taems t = e.getTaems();
		Commitment com = t.getCommitment();

		// get this task from commitment
		Method m = (Method)com.getTask();
		// The reply carries a clone of the task as received, set back onto the commitment just
		// before sending.
		Method m_com = (Method)m.clone();

		// A counteroffer without ItersOver or without marginalUtilityCost is rejected at once and
		// does not increment ecn.
		if(!com.hasAttribute("ItersOver")){

		  log.log("processEvalCounteroffer: no ItersOver attribute!" + com,2,FAC_PS);
		  CoordinateEvent evt = new CoordinateEvent(this, "PCReject", CoordinateEvent.REJECTED, t);
		  evt.setCoordinateID(com.getID());
		  startFireEvent(evt);
		  return;
		}

		if(!com.hasAttribute("marginalUtilityCost")){
		  log.log("processEvalCounteroffer: no marginalUtilityGain in commitment!" + com,2,FAC_PS);
		  CoordinateEvent evt = new CoordinateEvent(this, "PCReject", CoordinateEvent.REJECTED, t);
		  evt.setCoordinateID(com.getID());
		  startFireEvent(evt);
		  return;
		}
	                                               
		// The peer's price for doing the work, which findSched set to the smallest marginal
		// utility cost it found.
		float marginalUtilityCost = ((Float)com.getAttribute("marginalUtilityCost")).floatValue();
        log.log("processEvalCounteroffer: marginalUtilityCost = "+marginalUtilityCost,1,FAC_PS);

		// over is only logged; the end of the exchange is decided by ecn.
		boolean over = ((Boolean)com.getAttribute("ItersOver")).booleanValue();
		boolean found = false;

		float negCost = 0f;

		//get Sy again
                 
        Schedule schedSy = schedNoMx;
                
        Distribution dSy = schedSy.getQuality();
                
        float expectedQualitySy = dSy.calculateAvg();

		Taems auxTaemsMx = (Taems)conditioned.clone();
		auxTaemsMx.setScheduleVector(new Vector());

        // The method is found in the fresh clone by label, and the first match is used.
        Method auxM2 = (Method)((auxTaemsMx.findNodes(new Node(m.getLabel()))).nextElement());

        if(auxM2 == null){
                    log.log("processEvalCounteroffer: m not found "+m.getLabel(),0,FAC_PS);
		}

		// StartTime, FinishTime and QualityGot are cast without checks, so a counteroffer must
		// carry all three; findSched sets them when it picks a schedule element.
		int saveEST = auxM2.getEarliestStartTime();
		int st = ((Integer)com.getAttribute("StartTime")).intValue();
		int ft = ((Integer)com.getAttribute("FinishTime")).intValue();

		// The commitment's window is overwritten with the peer's start and finish times, and these
		// values go back in the reply.
		com.setEarliestStartTime(st);
		com.setDeadline(ft);

		// In the clone the method may not start before the peer's finish time; its original start
		// time is restored after evaluation.
		auxM2.setEarliestStartTime(ft);
		log.log("processEvalCounteroffer: set EST = "+auxM2.getEarliestStartTime(),2,FAC_PS);
			// For every enables link into the method, the source's deadline is capped at the
			// commitment's start. For example, a deadline of 40 with start 25 becomes 25, while a
			// deadline of 20 stays.
			if(com.getEarliestStartTime() >= 0){

            Enumeration enumeration = auxTaemsMx.findNodes(new EnablesInterrelationship());
            while(enumeration.hasMoreElements()) {
                EnablesInterrelationship NLE = (EnablesInterrelationship)enumeration.nextElement();
		    if(NLE.getTo().getLabel().equals(auxM2.getLabel())){

		      		if(((TaskBase)NLE.getFrom()).getDeadline() > com.getEarliestStartTime()){

		      			((TaskBase)NLE.getFrom()).setDeadline(com.getEarliestStartTime());
						log.log("reset deadline of "+NLE.getFrom().getLabel()+" to:"+((TaskBase)NLE.getFrom()).getDeadline(),3,FAC_PS);
					}
		    }
       		}
		}

        // The method counts QualityGot as its quality but zero duration and cost, so Sx measures
        // the agent's own schedule with the offered result added.
        Outcome outc2 = (Outcome)auxM2.getOutcomes().nextElement();
        Distribution q = outc2.getQuality();
        outc2.setQuality(new Distribution(((Float)com.getAttribute("QualityGot")).floatValue(), 1.0f));

        outc2.setDuration(new Distribution(0.0f,1.0f));
        outc2.setCost(new Distribution(0.0f,1.0f));

        int currtime = ((Integer)state.getProperty("Time")).intValue();
        int dlsave = com.getDeadline();
        int estsave = com.getEarliestStartTime();

        //force the schedule to have this commitment
        auxTaemsMx.addCommitment(com);
	    // Adding the commitment to the clone before evaluation makes the scheduler take it into
	    // account.
	    Taems tSx = evaluateTaems(auxTaemsMx,false);
		auxM2.setEarliestStartTime(saveEST);
        Schedule schedSx = tSx.getFirstSchedule();

	// schedTb follows the latest evaluated Sx.
	schedTb = schedSx;
	Distribution dSx = schedSx.getQuality();
	float expectedQualitySx = dSx.calculateAvg();        

		// get marginal quality
	float marginalQuality = expectedQualitySx - expectedQualitySy;
	Criteria crit = auxTaemsMx.getScheduleCriteria();
	float qualityGain = (expectedQualitySx - crit.getQualityThreshold())/crit.getQualityThreshold();
	float costGain = (crit.getCostThreshold() - schedSx.getCost().calculateAvg())/crit.getCostThreshold();
	float durationGain = (crit.getDurationThreshold() - schedSx.getDuration().calculateAvg())/crit.getDurationThreshold();
        //calculate Utility(Sx)
	float utilitySx = qualityGain*crit.getGoodnessQuality() + costGain*crit.getGoodnessCost() + durationGain*crit.getGoodnessDuration();
                
	// calculate negotiation cost

	float negotiationCost = 0f;
                
	log.log("Utility(Sx) = "+utilitySx,2,FAC_PS);
	log.log("Utility(Sy) = "+utilitySy,2,FAC_PS);
 				
        // The new gain is written onto the commitment, so the peer sees the value this decision
        // used.
        float marginalUtilityGain = utilitySx - utilitySy;
		com.setAttribute("marginalUtilityGain", new Float(marginalUtilityGain));


	found = false;
	// Accept when the gain strictly exceeds the peer's cost plus negCost, which is 0. For example,
	// gain 0.4 against cost 0.3 accepts, and gain 0.3 against 0.3 does not.
	if(marginalUtilityGain > marginalUtilityCost + negCost)
	  found = true;

	log.log("processEvalCounteroffer:mug="+marginalUtilityGain, 1,FAC_PS);
        
        String evtType;
        int idtype;

		// ecn counts every fully scored counteroffer in this round; only generateCommitment resets
		// it.
		ecn++;

		if(found){
			evtType = "PCAccept";
			idtype = CoordinateEvent.ACCEPTED;
		}		
		else if(ecn > eclimit){
			log.log("processEvalCounteroffer: internal counter overflowed, ending negotiation",2,FAC_PS);
			log.log("processEvalCounteroffer: ItersOver = "+over+", found sched = "+found,2,FAC_PS);
			evtType = "ItsOver";
			idtype = CoordinateEvent.REJECTED;
		}
		else {
			evtType = "PCReject";
		  	idtype = CoordinateEvent.REJECTED;
		}

		// AddACS tells the peer whether this evaluation accepted the offer.
		com.setAttribute("AddACS", new Boolean(found));
		com.setAttribute("NStime", new Integer(NStime));

		Taems ta = new Taems();		
		com.setTask(m_com);
        ta.addCommitment(com);
        CoordinateEvent evt = new CoordinateEvent(this, evtType, idtype, ta);
        evt.setCoordinateID(com.getID());
        startFireEvent(evt);
	}

	/**
	 * Repeats the counteroffer computation, with the same window pinning, zero cost and duration,
	 * and QualityGot quality. The reply, however, is always DoneReEval with ACCEPTED. The decision
	 * travels only in AddACS, no ItersOver attribute is needed, and ecn is not touched. The
	 * commitment's original start and deadline are restored before replying.
	 */
	public void processReEvalPC(CoordinateEvent e){

		log.log("agent controller: evaluating PC",2,FAC_PS);

		//create a new coordination event to the task that created this agent
            //now we have a response to our request
		Taems t = e.getTaems();
		Commitment com = t.getCommitment();

		// get this task from commitment
		Method m = (Method)com.getTask();
		Method m_com = (Method)m.clone();

		if(!com.hasAttribute("marginalUtilityCost")){
		  log.log("processReEvalPC: no marginalUtilityGain in commitment!" + com,2,FAC_PS);
		  CoordinateEvent evt = new CoordinateEvent(this, "PCReject", CoordinateEvent.REJECTED, t);
		  evt.setCoordinateID(com.getID());
		  startFireEvent(evt);
		  return;
		}
	                                               
		float marginalUtilityCost = ((Float)com.getAttribute("marginalUtilityCost")).floatValue();
        log.log("processReEvalPC: marginalUtilityCost = "+marginalUtilityCost,1,FAC_PS);


		boolean found = false;
		
		float negCost = 0f;

                // run Taems on scheduler without proposed commitment
                
        Taems auxTaemsMx = (Taems)conditioned.clone();
        auxTaemsMx.setScheduleVector(new Vector());

        Method auxM2 = (Method)((auxTaemsMx.findNodes(new Node(m.getLabel()))).nextElement());

        if(auxM2 == null){
                    log.log("processReEvalPC: m not found "+m.getLabel(),0,FAC_PS);
		}
	int saveEST1 = auxM2.getEarliestStartTime();
	int st = ((Integer)com.getAttribute("StartTime")).intValue();
	int ft = ((Integer)com.getAttribute("FinishTime")).intValue();

	
	// The commitment's own window is saved so the reply carries the original start and deadline,
	// not the peer's times used for scoring.
	int saveEST = com.getEarliestStartTime();
	int saveDL = com.getDeadline();

	com.setEarliestStartTime(st);
	com.setDeadline(ft);

	// As in processEvalCounteroffer, the method's start in the clone moves to the peer's finish
	// time and is restored after evaluation.
	auxM2.setEarliestStartTime(ft);
	log.log("processReEvalPC: set EST = "+auxM2.getEarliestStartTime(),2,FAC_PS);
	// Enablers of the method get their deadlines capped at the peer's start time, which is the
	// commitment's start at this point.
	if(com.getEarliestStartTime() >= 0){

            Enumeration enumeration = auxTaemsMx.findNodes(new EnablesInterrelationship());
            while(enumeration.hasMoreElements()) {
                EnablesInterrelationship NLE = (EnablesInterrelationship)enumeration.nextElement();
		    if(NLE.getTo().getLabel().equals(auxM2.getLabel())){

		      		if(((TaskBase)NLE.getFrom()).getDeadline() > com.getEarliestStartTime()){

		      			((TaskBase)NLE.getFrom()).setDeadline(com.getEarliestStartTime());
						log.log("reset deadline of "+NLE.getFrom().getLabel()+" to:"+((TaskBase)NLE.getFrom()).getDeadline(),3,FAC_PS);
					}

		    }
      }
	}

        Outcome outc2 = (Outcome)auxM2.getOutcomes().nextElement();
        Distribution q = outc2.getQuality();
        // QualityGot must be present on the commitment, because it is cast without a check.
        outc2.setQuality(new Distribution(((Float)com.getAttribute("QualityGot")).floatValue(), 1.0f));

        outc2.setDuration(new Distribution(0.0f,1.0f));
        outc2.setCost(new Distribution(0.0f,1.0f));

        //force the schedule to have this commitment
        auxTaemsMx.addCommitment(com);
	    // The commitment is added to the clone before evaluation, so the scheduler takes it into
	    // account.
	    Taems tSx = evaluateTaems(auxTaemsMx,false);
		auxM2.setEarliestStartTime(saveEST1);
        Schedule schedSx = tSx.getFirstSchedule();

	schedTb = schedSx;
	Distribution dSx = schedSx.getQuality();
	float expectedQualitySx = dSx.calculateAvg();        

	Criteria crit = auxTaemsMx.getScheduleCriteria();
	float qualityGain = (expectedQualitySx - crit.getQualityThreshold())/crit.getQualityThreshold();
	float costGain = (crit.getCostThreshold() - schedSx.getCost().calculateAvg())/crit.getCostThreshold();
	float durationGain = (crit.getDurationThreshold() - schedSx.getDuration().calculateAvg())/crit.getDurationThreshold();
        //calculate Utility(Sx)
	float utilitySx = qualityGain*crit.getGoodnessQuality() + costGain*crit.getGoodnessCost() + durationGain*crit.getGoodnessDuration();
                
	// calculate negotiation cost

	float negotiationCost = 0f;
                
	log.log("Utility(Sx) = "+utilitySx,2,FAC_PS);
	log.log("Utility(Sy) = "+utilitySy,2,FAC_PS);
 				
        float marginalUtilityGain = utilitySx - utilitySy;

		// The recomputed gain replaces the commitment's attribute before it is sent back.
		com.setAttribute("marginalUtilityGain", new Float(marginalUtilityGain));

		found = false;
		// The same strict test as in processEvalCounteroffer decides AddACS, the only place the
		// outcome is reported.
		if(marginalUtilityGain > marginalUtilityCost + negCost)
		  found = true;

		log.log("processReEvalPC:mug="+marginalUtilityGain, 1,FAC_PS);
        
        String evtType;
        int idtype;

			// The event type and ID do not depend on found.
			evtType = "DoneReEval";
			idtype = CoordinateEvent.ACCEPTED;

		com.setAttribute("AddACS", new Boolean(found));
		// The saved window is put back after scoring.
		com.setEarliestStartTime(saveEST);
		com.setDeadline(saveDL);

		Taems ta = new Taems();		
		com.setTask(m_com);
        ta.addCommitment(com);
        CoordinateEvent evt = new CoordinateEvent(this, evtType, idtype, ta);
        evt.setCoordinateID(com.getID());
        startFireEvent(evt);
	}

	/**
	 * Rescores a proposal in which the method, pinned to start at the commitment's deadline,
	 * yields the commitment's minimum quality at zero cost and duration. A gain above the peer's
	 * cost sends NextPC with the updated marginal quality. Otherwise it sends Redo, or ItsOver
	 * once the attempt limit is reached. IPtimes is incremented on every call, including those
	 * ending at the limit check or on a missing attribute.
	 */
	public void processImprovePC(CoordinateEvent e){
		
		  IPtimes++;

		Taems t = e.getTaems();
		Commitment com = t.getCommitment();
		log.log("processImprovePC: improving proposal:" + com,1,FAC_PS);
		log.log("processImprovePC: IPtimes="+IPtimes+"  IPlimit= "+IPlimit ,2,FAC_PS);
		// With IPlimit 5, the sixth call ends the exchange with a REJECTED ItsOver before any
		// scheduling.
		if(IPtimes > IPlimit){		
			log.log("processImprovePC: internal counter overflowed, ending negotiation",1,FAC_PS);

	                Taems ta = new Taems();
	                ta.addCommitment(com);
	                CoordinateEvent evt = new CoordinateEvent(this, "ItsOver", CoordinateEvent.REJECTED, ta);
	                evt.setCoordinateID(com.getID());
	                startFireEvent(evt);
			return;
		}
		else {

		  float negCost = 0f;

		  // A missing marginalUtilityCost asks the peer to redo instead of rejecting; the attempt
		  // still counts in IPtimes.
		  if(!com.hasAttribute("marginalUtilityCost")){
		    log.log("processImprovePC: no marginalUtilityCost in commitment!" + com,2,FAC_PS);
		    CoordinateEvent evt = new CoordinateEvent(this, "Redo", CoordinateEvent.REJECTED, t);
		    evt.setCoordinateID(com.getID());
		    startFireEvent(evt);
		    return;
		  }
	                                               
		  float marginalUtilityCost = ((Float)com.getAttribute("marginalUtilityCost")).floatValue();

		  Method m = (Method)com.getTask();
		  Method m_com = (Method)m.clone();
		  log.log("processImprovePC: commitment is " + com,2,FAC_PS);
		  log.log("processImprovePC: m in commitmentis " + m.getLabel(),2,FAC_PS);
				
          // Like the counteroffer handler, this reuses the Sy schedule saved by
          // generateCommitment.
          Schedule schedSy = schedNoMx;

          Distribution dSy = schedSy.getQuality();
                
          float expectedQualitySy = dSy.calculateAvg();

		  Taems auxTaemsMx = (Taems)conditioned.clone();

		  auxTaemsMx.setScheduleVector(new Vector());

                  auxTaemsMx.getAllNodes();

		  Method auxM2 = (Method)((auxTaemsMx.findNodes(new Node(m.getLabel()))).nextElement());

		  log.log("processImprovePC: find m in commitmentis " + auxM2,2,FAC_PS);
		
		int saveEST = auxM2.getEarliestStartTime();
		// Here the method's start in the clone is the commitment's deadline rather than a
		// FinishTime attribute, so this handler needs no StartTime, FinishTime or QualityGot.
		auxM2.setEarliestStartTime(com.getDeadline());
			// Enablers' deadlines are capped at the commitment's start, the same rule as in the
			// evaluation handlers.
			if(com.getEarliestStartTime() >= 0){

  	          Enumeration enumeration = auxTaemsMx.findNodes(new EnablesInterrelationship());
                  while(enumeration.hasMoreElements()) {
                    EnablesInterrelationship NLE = (EnablesInterrelationship)enumeration.nextElement();
		    if(NLE.getTo().getLabel().equals(auxM2.getLabel())){

		      		if(((TaskBase)NLE.getFrom()).getDeadline() > com.getEarliestStartTime()){
		      			((TaskBase)NLE.getFrom()).setDeadline(com.getEarliestStartTime());
						log.log("reset deadline of "+NLE.getFrom().getLabel()+" to:"+((TaskBase)NLE.getFrom()).getDeadline(),3,FAC_PS);
					}
		    }
       		}
		}
		  Outcome outc2 = (Outcome)auxM2.getOutcomes().nextElement();
		  outc2.setDuration(new Distribution(0.0f,1.0f));
		  outc2.setCost(new Distribution(0.0f,1.0f));
          	  // The committed minimum quality, not a quality reported by the peer, is used as the
          	  // method's contribution.
          	  float mq = com.getMinimumQuality();
		  outc2.setQuality(new Distribution(mq, 1.0f));

		  auxTaemsMx.addCommitment(com);
		  Taems tSx = evaluateTaems(auxTaemsMx,false);
	      Schedule schedSx = tSx.getFirstSchedule();
		  schedTb = schedSx;
		  Distribution dSx = schedSx.getQuality();
		  float expectedQualitySx = dSx.calculateAvg();              

		  // get marginal quality !!!

		  float marginalQuality = expectedQualitySx - expectedQualitySy;

		  // marginalQuality is the Sx quality minus the Sy quality, stored so the peer's next step
		  // sees the improved value.
		  com.setAttribute("marginalQuality",new Float(marginalQuality));
		log.log("processImprovePC: changed marginal quality of "+m.getLabel()+" to "+marginalQuality+" new method = "+m.toString(),2,FAC_PS);
		//getthe criteria function
		  Criteria crit = auxTaemsMx.getScheduleCriteria();

        	float qualityGain = (expectedQualitySx - crit.getQualityThreshold())/crit.getQualityThreshold();
		float costGain = (crit.getCostThreshold() - schedSx.getCost().calculateAvg())/crit.getCostThreshold();
		float durationGain = (crit.getDurationThreshold() - schedSx.getDuration().calculateAvg())/crit.getDurationThreshold();
                //calculate Utility(Sx)
		float utilitySx = qualityGain*crit.getGoodnessQuality() + costGain*crit.getGoodnessCost() + durationGain*crit.getGoodnessDuration();
		
		// calculate negotiation cost

		float negotiationCost = 0f;
                
		log.log("Utility(Sx) = "+utilitySx,2,FAC_PS);
		log.log("Utility(Sy) = "+utilitySy,2,FAC_PS);
 				
        float marginalUtilityGain = utilitySx - utilitySy;
			com.setAttribute("marginalUtilityGain",new Float(marginalUtilityGain));

		  log.log("processImprovePC:end  commitment is " + com,1,FAC_PS);
		  
		 // The proposal goes forward only if its gain strictly exceeds the peer's last
		 // marginalUtilityCost.
		 if(marginalUtilityGain > marginalUtilityCost + negCost){

		  Taems ta = new Taems();
		  ta.addCommitment(com);

		  // EventNumber stamps how many coordination events have passed in this negotiation.
		  com.setAttribute("EventNumber", new Float(EventNumber));
		  com.setAttribute("AddACS", new Boolean(true));
		  com.setAttribute("NStime", new Integer(NStime));
          com.setAttribute("marginalQuality",new Float(marginalQuality));
		  com.setTask(m_com);

		  CoordinateEvent evt = new CoordinateEvent(this, "NextPC", CoordinateEvent.POSED, ta);
		  evt.setCoordinateID(com.getID());
		  startFireEvent(evt);
	          }
		else {

            // When the gain is too small and IPtimes has reached IPlimit (the fifth call), the
            // exchange ends with a POSED ItsOver. Earlier calls get Redo.
            if(IPtimes >= IPlimit){		
                Taems ta = new Taems();
                ta.addCommitment(com);
				com.setAttribute("AddACS", new Boolean(false));
				com.setAttribute("NStime", new Integer(NStime));
				com.setTask(m_com);
                CoordinateEvent evt = new CoordinateEvent(this, "ItsOver", CoordinateEvent.POSED, ta);
                evt.setCoordinateID(com.getID());
                startFireEvent(evt);
		     }
			else {

                // The Redo reply keeps the commitment's current task; unlike the other replies,
                // setTask(m_com) is not called here.
                Taems ta = new Taems();
                ta.addCommitment(com);
				com.setAttribute("AddACS", new Boolean(false));
				com.setAttribute("NStime", new Integer(NStime));

                CoordinateEvent evt = new CoordinateEvent(this, "Redo", CoordinateEvent.REJECTED, ta);
                evt.setCoordinateID(com.getID());
                startFireEvent(evt);
		  }
        }
      }
	}

	/**
	 *    method that localizes a task
	 */

	public void localizeTask(Commitment com){
            
		// Replaces the commitment's task with a clone of the root task of openM4. Each subtask
		// method is scaled by TrueQuality divided by 10 and bounded by the commitment's window.
		// For example, TrueQuality 5 gives a factor of 0.5, so average quality 8, duration 6 and
		// cost 4 become 4, 3 and 2. The scaled quality is also stored as RealQuality, which
		// findSched and processRefinePC read.
		Taems t = openM4;
		log.log("LocalizeTask: openM4="+openM4,2,FAC_PS);
		// Only the clone is changed, so the root task of openM4 keeps its original outcomes.
		Task tm=(Task)openM4.getNode().clone();
		log.log("LocalizeTask: tm="+tm,2,FAC_PS);
                Enumeration e = tm.getSubtasks();
		// marginalQuality, st and ft are read but not used for scaling; marginalQuality is only
		// logged. The commitment must carry marginalQuality and TrueQuality.
		float marginalQuality = ((Float)com.getAttribute("marginalQuality")).floatValue();
		float minq = com.getMinimumQuality();
		float tq = ((Float)com.getAttribute("TrueQuality")).floatValue();
	        int st = com.getEarliestStartTime();
	       	int ft = com.getDeadline();
		  // A minimum quality below 0.00001 stops the process through System.exit(0).
		  if(minq < 0.00001) {
		     log.log("LocalizeTask: this taskbase has 0 min quality",2,FAC_PS);
		     System.exit(0);
			}
		// get minimum quality 
			log.log("LocalizeTask: minq="+minq+" marginalq="+marginalQuality,2,FAC_PS);
	
                
		// Every subtask is cast to Method, so the root of openM4 must have only method children.
		while(e.hasMoreElements())
		 {
			
			Method m = (Method)e.nextElement();
            Outcome outc = (Outcome)m.getOutcomes().nextElement();
            Distribution mq = outc.getQuality();

		       // A deadline or start time of 0 or less is treated as unset and leaves the method's
		       // own value in place.
		       if(com.getDeadline() > 0)
			 m.setDeadline(com.getDeadline());
		        	     	       	
	       		if(com.getEarliestStartTime() > 0)
		 	     m.setEarliestStartTime(com.getEarliestStartTime());

			// Only the first outcome is rescaled, and each distribution is replaced by a single
			// value built from the average.
			float newm = mq.calculateAvg() * tq/10f; 

            outc.setQuality(new Distribution(newm, 1.0f));
		    float realq = mq.calculateAvg() * tq/10f;

		    // RealQuality is computed with the same formula as the new quality, so the two always
		    // agree.
		    m.setAttribute("RealQuality", new Float (realq));

			Distribution md = outc.getDuration();
			float newmd = md.calculateAvg() * tq/10f; 
            outc.setDuration(new Distribution(newmd, 1.0f));

			Distribution mc = outc.getCost();
			float newmc = mc.calculateAvg() * tq/10f; 
            outc.setCost(new Distribution(newmc, 1.0f));
			}
			
                // The commitment now holds a Task wrapping the scaled methods; the callers save a
                // clone of the original task and restore it before replying.
                com.setTask((Task)tm.clone());

		}

	/**
	 * Scans the schedules for the first element per schedule whose method, or that method's first
	 * supertask, has the committed task's label and whose RealQuality meets the minimum quality.
	 * For each such schedule it computes the utility with that element's quality removed. The
	 * marginal cost is the schedTb utility minus that reduced utility, and the lowest cost wins;
	 * its cost and TA2_Utility are written to the commitment. The winner is returned only if its
	 * cost plus negCost is below the commitment's marginalUtilityGain; otherwise null.
	 */
	private ScheduleElement findSched(Commitment com, Enumeration scheds, float negCost){

			log.log("findSched: starting",2,FAC_PS);

                // With no schedules it returns null at once, without writing the TA2 attributes
                // that recordResult later reads.
                if(!scheds.hasMoreElements()) {
			   log.log("findSched: no schedules passed!",2,FAC_PS);
			   return null;
		}

		// Only the first element of the commitment's task vector is matched.
		TaskBase tb = (TaskBase)com.getTaskVector().elementAt(0);
		log.log("findSched: got taskbase "+tb.getLabel(),2,FAC_PS);
		TaskBase m = null;
		 
		// Both branches take the same element; the only difference is the extra log for a
		// non-method.
		if(tb instanceof Method)
		    m = (Method)com.getTaskVector().elementAt(0);
		else
		    {
                      m = (Task)com.getTaskVector().elementAt(0);
		      log.log("findSched: this taskbase is not a method: "+tb.toString(),2,FAC_PS);
		    }

		log.log("findSched: got "+m.getLabel(),2,FAC_PS);

		// get marginal utility gain             

		float marginalUtilityGain = ((Float)com.getAttribute("marginalUtilityGain")).floatValue();

		ScheduleElement schedEl = null;
		ScheduleElement minSchedEl = null;

		int ii = 0;

		// minSet makes the first matching schedule set the minimum directly, so the starting 10000
		// only matters when no schedule matches.
		float minMarginalUtilityCost = 10000f;
		boolean minSet = true;
 		
		float marginalQualityM = 0f;
		Method auxM = null;

		// now check for each possible schedule; save lowest marginal utility cost

		while(scheds.hasMoreElements()){

		log.log("findSched: checking schedule "+ii,2,FAC_PS);
			ii++;

			Schedule sched = (Schedule)scheds.nextElement();			

			// schedS is built but not read.
			String schedS = "sched"+ii;

                        boolean mNotFound = true;

 			Enumeration schedEls = sched.getElements();
			// mNotFound stops the element scan of this schedule once a qualifying element is
			// found.
			while(schedEls.hasMoreElements() && mNotFound){

				schedEl = (ScheduleElement)schedEls.nextElement();
                                auxM = schedEl.getMethod();

				// get extra quality for this schedule

					if(!((m.getLabel().equals(auxM.getLabel())) ||
 				    (m.getLabel().equals(auxM.firstSupertask().getLabel())))){
					// Elements that match neither the task label nor its first supertask's label
					// are skipped; matching on the supertask lets the localized Task match its
					// scaled methods.
					continue;
				}

	    		        // Matching elements must carry RealQuality, because it is cast without a
	    		        // check; localizeTask sets it on the scaled methods.
	    		        if(((Float)auxM.getAttribute("RealQuality")).floatValue()  >= com.getMinimumQuality()){
				   log.log("findSched: found a nonlocal "+auxM.getLabel(),2,FAC_PS);      

                			auxM = schedEl.getMethod();
					Outcome outcM = (Outcome)auxM.getOutcomes().nextElement();
					// The matched method's average quality is what this schedule would lose
					// without the proposed work.
					marginalQualityM = outcM.getQuality().calculateAvg();														
	 				mNotFound = false; 
                                        break;
				  } 
			}

			// Schedules with no qualifying element are skipped and do not affect the minimum.
			if(mNotFound == false) { // then a schedule is available to consider

				// get expected quality;
                               Distribution dTbs = sched.getQuality();

				// expected quality Sv means the schedule 
				// consisting of schedule Tb's and criticism 
				// work m

                                float expectedQualitySv = dTbs.calculateAvg();

						log.log("findSched: expectedQualitySv = "+expectedQualitySv,5,FAC_PS);

				log.log("findSched: Starting new iteration",5,FAC_PS);

                // calculate utility
				
 				float qualitySvMx = expectedQualitySv - marginalQualityM;
				// The criteria come from conditioned, not from the evaluated structure, so every
				// schedule is scored on one scale.
				Criteria crit = conditioned.getScheduleCriteria();
                float qualityGain = (qualitySvMx - crit.getQualityThreshold())/crit.getQualityThreshold();
		float costGain = (crit.getCostThreshold() - sched.getCost().calculateAvg())/crit.getCostThreshold();
		float durationGain = (crit.getDurationThreshold() - sched.getDuration().calculateAvg())/crit.getDurationThreshold();
 				float utilitySvMx = qualityGain*crit.getGoodnessQuality() + costGain*crit.getGoodnessCost() + durationGain*crit.getGoodnessDuration();

		log.log("findSched: schedTb:",2,FAC_PS);

                // schedTb is the last schedule stored by this solver's other handlers, and it
                // serves as the baseline for every candidate.
                Distribution dTb = schedTb.getQuality();
				float expectedQualityTb = dTb.calculateAvg();
				float qualityGain1 = (expectedQualityTb - crit.getQualityThreshold())/crit.getQualityThreshold();
				float costGain1 = (crit.getCostThreshold() - schedTb.getCost().calculateAvg())/crit.getCostThreshold();
				float durationGain1 = (crit.getDurationThreshold() - schedTb.getDuration().calculateAvg())/crit.getDurationThreshold();
 				float utilityTb = qualityGain1*crit.getGoodnessQuality() + costGain1*crit.getGoodnessCost() + durationGain1*crit.getGoodnessDuration();

                // For example, a schedTb utility of 1.0 against a reduced utility of 0.7 gives a
                // marginal cost of 0.3.
                float marginalUtilityCost = utilityTb - utilitySvMx;

		// Strict less-than means that on ties the earliest schedule scanned is kept.
		if(minSet){

				minSet = false;
				minMarginalUtilityCost = marginalUtilityCost;
				minSchedEl = schedEl;
				com.setAttribute("marginalUtilityCost",new Float(marginalUtilityCost));
				com.setAttribute("TA2_Utility",new Float(utilityTb));
	                }
			else if(marginalUtilityCost < minMarginalUtilityCost){

                          minMarginalUtilityCost = marginalUtilityCost;
			log.log("findSched: new minMarginalUtilityCost = "+minMarginalUtilityCost,1,FAC_PS);
			  minSchedEl = schedEl;
			  com.setAttribute("marginalUtilityCost",new Float(marginalUtilityCost));
			  com.setAttribute("TA2_Utility",new Float(utilityTb));
			}
		log.log("findSched: marginalUtilityCost = "+marginalUtilityCost,2,FAC_PS);
	    }

	}

	// The decision below compares the cheapest cost with the proposer's gain. For example, cost
	// 0.3 and gain 0.5 with negCost 0 keeps the element. If nothing matched, the cost stays 10000
	// and the element is still null.
	log.log("findSched: minMarginalUtilityCost = "+minMarginalUtilityCost,2,FAC_PS);
	log.log("findSched: marginalUtilityGain = "+marginalUtilityGain,2,FAC_PS);

	// if minimum sched is lower utility cost even with neg cost,
	//then return it

	if(minMarginalUtilityCost + negCost < marginalUtilityGain){
		log.log("findSched: marginalUtilityCost < marginalUtilityGain",2,FAC_PS);
		log.log("findSched: minSchedEl is "+minSchedEl.toString(),2,FAC_PS);
                }
		else
			{
				  // On rejection, TA2_Utility is recomputed from schedTb, which replaces any value
				  // written by the candidate scan.
				  log.log("findSched: setting minSchedEl to null",2,FAC_PS);
     		// calculate the utility gain from schedTb

                Distribution dTb = schedTb.getQuality();
				float expectedQualityTb = dTb.calculateAvg();
				Criteria crit = conditioned.getScheduleCriteria();
				float qualityGain1 = (expectedQualityTb - crit.getQualityThreshold())/crit.getQualityThreshold();
				float costGain1 = (crit.getCostThreshold() - schedTb.getCost().calculateAvg())/crit.getCostThreshold();
				float durationGain1 = (crit.getDurationThreshold() - schedTb.getDuration().calculateAvg())/crit.getDurationThreshold();
 				float utilityTb = qualityGain1*crit.getGoodnessQuality() + costGain1*crit.getGoodnessCost() + durationGain1*crit.getGoodnessDuration();

		com.setAttribute("TA2_Utility", new Float(utilityTb));

                minSchedEl = null;
                }
		
		if(minSchedEl != null){
		// get quality of method from the minSchedEl and register it in the commitment
		   auxM = minSchedEl.getMethod();

		   // Start and finish are averages truncated by the int cast; for example, 12.7 becomes
		   // 12.
		   int starttime = (int)minSchedEl.getStartTime().calculateAvg();
		   int finishtime = (int)minSchedEl.getFinishTime().calculateAvg();
		   // QualityGot, StartTime and FinishTime set here are what processEvalCounteroffer and
		   // processReEvalPC later read from the commitment.
		   com.setQualityDistribution(new Distribution(((Float)auxM.getAttribute("RealQuality")).floatValue(), 1.0f));
		   com.setAttribute("QualityGot", new Float(((Float)auxM.getAttribute("RealQuality")).floatValue()));

	           com.setAttribute("StartTime", new Integer(starttime));
	           com.setAttribute("FinishTime", new Integer(finishtime));
				
				log.log("set StartTime 2 = "+com.getAttribute("StartTime"),2,FAC_PS);
				log.log("set FinishTime 2 = "+com.getAttribute("FinishTime"),2,FAC_PS);
				log.log("set QualityGot 2 = "+com.getAttribute("QualityGot"),2,FAC_PS);
		}


		// The inherited slacktime and constraint counters are copied on every call with at least
		// one schedule, so recordResult can add the peer's values to its own.
		com.setAttribute("TA2_slacktime", new Float(slacktime));
		com.setAttribute("TA2_dlCST", new Integer(deadlineCST));
		com.setAttribute("TA2_estCST", new Integer(estCST));
		com.setAttribute("TA2_enables", new Integer(enablesCST));

		log.log("findsched:deadline="+deadlineCST+" enables="+enablesCST ,2,FAC_PS);

		return minSchedEl;

	}

	/**
	 * Responds to a first proposal. For a Method task, it localizes the task into scaled subtasks,
	 * then schedules conditioned under a new root labelled TbS. That root has a SumQAF, with the
	 * old root and the proposed task as its subtasks. PCAccept is sent if findSched returns an
	 * element for any schedule, and PCReject otherwise. The reply carries a clone of the task as
	 * it arrived.
	 */
	public void processEvalPCoffer(CoordinateEvent e){

	        log.log("processEvalPCoffer: starting",2,FAC_PS);

		Taems t = e.getTaems();
	        Commitment com = t.getCommitment();

		// first check that marginal utility gain is in the commitment
			
		float marginalUtilityGain = 0f;

		// Without marginalUtilityGain there is nothing to compare a cost against, so the proposal
		// is rejected at once.
		if(!com.hasAttribute("marginalUtilityGain")){
		  log.log("processEvalPCoffer: no marginalUtilityGain in commitment!" + com,2,FAC_PS);
	          CoordinateEvent evt = new CoordinateEvent(this, "PCReject", CoordinateEvent.REJECTED, t);
	          evt.setCoordinateID(com.getID());
	          startFireEvent(evt);
		  return;
		}

		marginalUtilityGain = ((Float)com.getAttribute("marginalUtilityGain")).floatValue();
		log.log("processEvalPCoffer: marginalUtilityGain = "+marginalUtilityGain,2,FAC_PS);

		// we won't use threshold now. 

		boolean satPC = true;
		// get task method m from commitment
	        TaskBase m = com.getTask();
		// m_com is taken before localizeTask replaces the commitment's task, so the reply restores
		// the task in its received form.
		TaskBase m_com = (TaskBase)m.clone();
		log.log("processEvalPCoffer: m = "+m.toString(),2,FAC_PS);
		if(m instanceof Method)
		  localizeTask(com);
		// After localizing, m is the scaled Task, not the proposed method.
		m = com.getTask();

		// clone TAEMS of t and add m to it, then run scheduler again
		Taems tBs = (Taems)conditioned.clone();

		Task oldRoot = tBs.getNode();
		
		// The old root and the proposed task become siblings under a SumQAF root, so the scheduler
		// sums their qualities and sees both the existing work and the offer.
		if(!oldRoot.getLabel().equals("TbS")){
			Task newRoot = new Task();

			newRoot.setLabel("TbS");
			tBs.removeNode(oldRoot);
			// attach to new Task
			tBs.addNode(newRoot);
			
			SumQAF qaf = new SumQAF();
			newRoot.setQAF(qaf);

			newRoot.addSubtask(oldRoot);
			newRoot.addSubtask(m);

			// conditioned itself is expected to keep its root; this check only logs if its root
			// already carries the TbS label.
			Task root = conditioned.getNode();
			if(root.getLabel().equals("TbS"))
				log.log("processEvalPCoffer: conditioned got TbS !",2,FAC_PS);
		}
		// somehow Tb has already been modified! BAD!

		else {
			// If the clone already has a TbS root, the proposed task is not added; the later
			// findNode result is replaced by m.
			log.log("processEvalPCoffer: conditioned.clone already has TbS !",2,FAC_PS);   
                        Method auxM = (Method)tBs.findNode(m);
			auxM = (Method)m;
		}

        tBs.setScheduleVector(new Vector());
		

		// run TAEMS evaluation on current conditioned TAEMS
		// along with current task
        Taems tBsSch = evaluateTaems(tBs, false);

		// get ready to enumerate each iteration of the schedule
		Enumeration scheds = tBsSch.getSchedules();
	        
		// With no schedules at all, satPC stays true and the proposal is rejected.
		if(scheds.hasMoreElements()){

                   ScheduleElement schedEl = null;

                // check each schedule element in the current iteration
		// for best utility

                  schedEl = findSched(com, scheds, 0f);

		// satPC is true for rejection, so any returned element clears it and leads to PCAccept.
		if(schedEl != null) {
		// one schedule is enough to qualify.
		  satPC = false;
		}

		}

	        String evtType;
		int idtype;

		if(satPC) {
	                  evtType = "PCReject";
		   	  idtype = CoordinateEvent.REJECTED;
           	} else {
	                  evtType = "PCAccept";
		   	  idtype = CoordinateEvent.ACCEPTED;
           	}

                Taems ta = new Taems();

		ta.addCommitment(com);                
		// EventNumber records how many coordination events have passed when this reply is built.
		com.setAttribute("EventNumber", new Float(EventNumber));
		com.setTask(m_com);

	        CoordinateEvent evt = new CoordinateEvent(this, evtType, idtype, ta);

                evt.setCoordinateID(com.getID());
		startFireEvent(evt);


		tBs = null;
		tBsSch = null;
	}

	/**
	 * Builds a counteroffer. The task is localized and added under a TbS root as in
	 * processEvalPCoffer, the minimum quality is lowered to 0.1, and findSched searches the
	 * schedules. A found element sends Counter with its method, finish time and RealQuality.
	 * Otherwise the reply is Redo, or RedoFail once Redotimes reaches Redolimit.
	 */
	public void processRefinePC(CoordinateEvent e){
            
		Taems t = e.getTaems();

                Commitment com = t.getCommitment();

		// Redotimes counts every call, including one rejected for a missing attribute; only
		// generateCommitment resets it.
		Redotimes++;

		log.log("processRefinePC: creating counteroffer",2,FAC_PS);

		// make sure there's a marginal utility gain in commitment. 
		// if there is none, then return request to process PC

		if(!com.hasAttribute("marginalUtilityGain")){
		  log.log("processRefinePC: no marginalUtilityGain in commitment!" + com,2,FAC_PS);

                  CoordinateEvent evt = new CoordinateEvent(this, "Redo", CoordinateEvent.REJECTED, t);

                  evt.setCoordinateID(com.getID());

		  startFireEvent(evt);
		  return;
		  }
                                   	                 
		 // marginalQuality is cast without a presence check, so the commitment must carry it.
		 float marginalQuality = ((Float)com.getAttribute("marginalQuality")).floatValue();

		log.log("processRefinePC:marginalQuality="+marginalQuality,2,FAC_PS);

                TaskBase m = com.getTask();
		TaskBase m_com = (TaskBase)m.clone();

		log.log("processRefinePC: m from com "+m.toString(),2,FAC_PS);

		// Only a Method task is localized; any other task reaches the else branch, which casts it
		// to Method.
		if(m instanceof Method)
			localizeTask(com);
		else{

		  Outcome outc2 = (Outcome)((Method)m).getOutcomes().nextElement();
		  outc2.setQuality(new Distribution(marginalQuality, 1.0f));
		}	

		// After localizeTask this is the scaled Task that is grafted under TbS.
		m = com.getTask(); // this returns the local MA

		// add this method with current TAEMS to create new
		// conditioned.
		Taems tBs = (Taems)conditioned.clone();

		Task oldRoot = tBs.getNode();
		
		// Same TbS wrapping as in processEvalPCoffer; a clone that already has that root is used
		// unchanged.
		if(!oldRoot.getLabel().equals("TbS")){
			Task newRoot = new Task();

			newRoot.setLabel("TbS");
			tBs.removeNode(oldRoot);
			// attach to new Task
			tBs.addNode(newRoot);
			
			SumQAF qaf = new SumQAF();
			newRoot.setQAF(qaf);

			newRoot.addSubtask(oldRoot);
			newRoot.addSubtask(m);

			Task root = conditioned.getNode();

			if(root.getLabel().equals("TbS"))
				log.log("processRefinePC: conditioned got TbS !",2,FAC_PS);
		}
		
		// somehow Tb has already been modified! BAD!
		else {
			log.log("processRefinePC: conditioned.clone already has TbS !",2,FAC_PS);
		}


// The minimum quality is lowered to 0.1 before findSched, so any element with RealQuality of at
// least 0.1 may qualify. This lower value stays on the commitment in the Counter reply.
com.setMinimumQuality(0.1f);

		log.log("processRefinePC: m from tBs "+((TaskBase)tBs.findNode(m)).toString(),2,FAC_PS);      

		// run TAEMS evaluation on current conditioned TAEMS.

        tBs.setScheduleVector(new Vector());

        // The evaluated structure gives every schedule that findSched then scores.
        Taems tBsSch = evaluateTaems(tBs, false);


		// get ready to enumerate each iteration of the schedule
		Enumeration scheds = tBsSch.getSchedules();

                   ScheduleElement schedEl = null;

                // check each schedule element in the current iteration

	      if(scheds.hasMoreElements()){
                  schedEl = findSched(com, scheds, 0);
		}

		// With Redolimit 5, calls one to four that find nothing send Redo, and the fifth sends
		// RedoFail.
		if(schedEl==null){
                       log.log("Redotimes= "+Redotimes+" Redolimit:"+Redolimit,1,FAC_PS);
		  	if(Redotimes < Redolimit){

                         CoordinateEvent evt = new CoordinateEvent(this, "Redo", 
                                    CoordinateEvent.REJECTED, t);
                         evt.setCoordinateID(com.getID());
                         com.setTask(m_com);
			startFireEvent(evt);
			}
			else {
                         CoordinateEvent evt = new CoordinateEvent(this, "RedoFail", 
                                    CoordinateEvent.REJECTED, t);
                         evt.setCoordinateID(com.getID());
                         com.setTask(m_com);

			startFireEvent(evt);
			}

		}
		else {
        Vector v = new Vector();

		// The chosen scheduled method replaces the task vector, and its finish time becomes the
		// time the commitment is satisfied.
		v.addElement(schedEl.getMethod());
                        com.setTaskVector(v);
			m = schedEl.getMethod();
			com.setTimeSatisfied(schedEl.getFinish());
                   	// The offered quality is the chosen method's RealQuality, which localizeTask
                   	// set.
                   	com.setQualityDistribution(new Distribution(((Float)m.getAttribute("RealQuality")).floatValue(), 1.0f));

				log.log("set QualityGot = "+m.getAttribute("RealQuality"),2,FAC_PS);
		   	com.setAttribute("QualityGot", new Float(((Float)m.getAttribute("RealQuality")).floatValue()));
			log.log("refined commitment:"+com, 2,FAC_PS);

                Taems ta = new Taems();		
		ta.addCommitment(com);                

		com.setAttribute("EventNumber", new Float(EventNumber));
		// setTask(m_com) is applied after the task vector change, so the reply's task is the clone
		// taken on entry.
		com.setTask(m_com);

                CoordinateEvent evt = new CoordinateEvent(this, "Counter", CoordinateEvent.POSED, ta);

                evt.setCoordinateID(com.getID());

		startFireEvent(evt);
                }


	}

	/**
	 * Records a successful assignment. Missing attributes count as 0. Global utility is the gain
	 * minus the cost, and total utility is TA1_Utility plus TA2_Utility plus 2. For example, gain
	 * 0.5 and cost 0.2 give 0.3; utilities 0.9 and 1.1 give a total of 4.0, so GP is 0.075.
	 */
	public void processTASuccess(CoordinateEvent e){
            
	    log.log("processTASuccess: starting",2,FAC_PS);

            Taems t = e.getTaems();

	    Commitment com = t.getCommitment();

	    float marginalUtilityGain = 0f;

	    if(!com.hasAttribute("marginalUtilityGain")){

	  	log.log("processTASuccess: no marginalUtilityGain in commitment!" + com,2,FAC_PS);

	    }
	    else{
              marginalUtilityGain = ((Float)com.getAttribute("marginalUtilityGain")).floatValue();
	      log.log("processTASuccess: marginalUtilityGain = "+marginalUtilityGain,2,FAC_PS);
	    }
	
	    float marginalUtilityCost = 0.0f;
	    if(!com.hasAttribute("marginalUtilityCost")){
	  	log.log("processTASuccess: no marginalUtilityCost in commitment!" + com,2,FAC_PS);
	    }
	    else{
              marginalUtilityCost = ((Float)com.getAttribute("marginalUtilityCost")).floatValue();
	      log.log("processTASuccess: marginalUtilityCost = "+marginalUtilityCost,2,FAC_PS);
	    }

  	    float TA1_Utility = 0.0f;
	    if(!com.hasAttribute("TA1_Utility")){
	  	log.log("processTASuccess: no TA1_Utility in commitment!" + com,2,FAC_PS);
	    }
	    else{
              TA1_Utility = ((Float)com.getAttribute("TA1_Utility")).floatValue();
	      log.log("processTASuccess: TA1_Utility = "+TA1_Utility,2,FAC_PS);
	    }

	    float TA2_Utility = 0.0f;
	    if(!com.hasAttribute("TA2_Utility")){
	  	log.log("processTASuccess: no TA2_Utility in commitment!" + com,2,FAC_PS);
	    }
	    else{
              TA2_Utility = ((Float)com.getAttribute("TA2_Utility")).floatValue();
	      log.log("processTASuccess: TA2_Utility = "+TA2_Utility,2,FAC_PS);
	    }

	    float globalUtility = marginalUtilityGain - marginalUtilityCost;

		// Negotiation cost is the time from NStime to NEtime, which coordinateEventReceived sets
		// from the Time property just before this call.
		int NCost = NEtime - NStime;

			log.log("processTASuccess: globalUtility = "+globalUtility+" NegotiationCost = "+NCost,2,FAC_PS);

	    float totalUtility = TA1_Utility + TA2_Utility + 2.0f;

			log.log("processTASuccess: totalUtility = "+totalUtility+" NegotiationCost = "+NCost,2,FAC_PS);

	    float GP = 0.0f;
		// GP stays 0 when the total is not positive, which avoids division by zero or by a
		// negative value.
		if(totalUtility > 0.000001)
	    	GP = globalUtility/totalUtility;

			recordResult(round, com, "Success", globalUtility, totalUtility, GP, NCost);

	}

	/**
	 * Records a failed assignment with zero global utility and zero GP, keeping the total utility
	 * and negotiation time for comparison.
	 */
	public void processTAFail(CoordinateEvent e){
            
            Taems t = e.getTaems();

	    Commitment com = t.getCommitment();


	    log.log("processTAFail: starting",2,FAC_PS);

		int NCost = NEtime - NStime;

			log.log("processTAFail:  NegotiationCost = "+NCost,2,FAC_PS);


  	    float TA1_Utility = 0.0f;
	    if(!com.hasAttribute("TA1_Utility")){
	  	log.log("processTAFail: no TA1_Utility in commitment!" + com,2,FAC_PS);
	    }
	    else{
              TA1_Utility = ((Float)com.getAttribute("TA1_Utility")).floatValue();
	      log.log("processTAFail: TA1_Utility = "+TA1_Utility,2,FAC_PS);
	    }

	    float TA2_Utility = 0.0f;
	    if(!com.hasAttribute("TA2_Utility")){
	  	log.log("processTAFail: no TA2_Utility in commitment!" + com,2,FAC_PS);
	    }
	    else{
              TA2_Utility = ((Float)com.getAttribute("TA2_Utility")).floatValue();
	      log.log("processTASuccess: TA2_Utility = "+TA2_Utility,2,FAC_PS);
	    }

	    float totalUtility = TA1_Utility + TA2_Utility + 2.0f;

			log.log("processTAFail: totalUtility = "+totalUtility+" NegotiationCost = "+NCost,2,FAC_PS);

			recordResult(round, com, "Fail", 0.0f, totalUtility, 0.0f, NCost);
	}

	/**
	 * Appends one record to newta: this agent's slack and constraint counters, the peer's TA2
	 * values, their sums, and a summary line. The summary line holds the outcome, MQ1, global and
	 * total utility, GP and negotiation cost. The TA2 attributes are cast without checks, so
	 * findSched must have written them to this commitment.
	 */
	public void recordResult(int round, Commitment com, String SF, float GU,  float TU, float GP, float NC){

			log.log("round="+round,2,FAC_PS);
		    // Any GP below 0.0001, negatives included, is written as 0.
		    if(GP < 0.0001)
			  GP = 0.0f;
 
			float st = 0.0f; 
                        int dl = 0;
                        int est = 0;
                        int nle = 0;
				st = slacktime + ((Float)com.getAttribute("TA2_slacktime")).floatValue();
				dl = deadlineCST + ((Integer)com.getAttribute("TA2_dlCST")).intValue();
				est = estCST + ((Integer)com.getAttribute("TA2_estCST")).intValue();
				nle = enablesCST + ((Integer)com.getAttribute("TA2_enables")).intValue();

		// The round number in the file is offset by ws.
		int r1 = round+ws; 
	                 
                    try { 
                     // Append mode keeps earlier rounds; init is the only place that empties the
                     // file.
                     result = new FileWriter("newta", true);  
                    result.write(r1+" "+name1+"  ");
                    result.write("slacktime="+slacktime+" deadlineCST="+deadlineCST+" estCST="+estCST+" enablesCST="+enablesCST+"\n");                    
                    result.write(r1+" "+name2+"  ");
					result.write("slacktime="+(((Float)com.getAttribute("TA2_slacktime")).floatValue())+" deadlineCST="+(((Integer)com.getAttribute("TA2_dlCST")).intValue())+" estCST="+(((Integer)com.getAttribute("TA2_estCST")).intValue())+" enablesCST="+(((Integer)com.getAttribute("TA2_enables")).intValue())+"\n");
                    result.write(r1+" Total: "+"  ");
                    result.write("slacktime="+st+" deadlineCST="+dl+" estCST="+est+" enablesCST="+nle+"\n");

					result.write(r1+" "+SF+" "+MQ1+" "+GU+" "+TU+" "+GP+" "+NC+"\n"+"\n");	 
                  result.close();
                 } catch (IOException e) {
                  log.log("IOException",2,FAC_PS);
                 }		

				// When round reaches WORKLOAD the writer is closed once more; FileWriter ignores a
				// repeated close.
				if(round>=WORKLOAD){
				  try { 
				   result.close();
                		  } catch (IOException e) {
                 		   log.log("IOException",2,FAC_PS);
				  }
				}
		}

	
	public void processAccepted(CoordinateEvent e){

            // Only logs the accepted commitment; coordinateEventReceived ends the negotiation
            // afterwards.
            log.log("processAccepted: starting",2,FAC_PS);

            Taems t = e.getTaems();

	    Commitment com = t.getCommitment();

            log.log("processAccepted: commitment = "+com,2,FAC_PS);

	}

	public void processFailEnd(CoordinateEvent e){

            // Only logs; coordinateEventReceived clears the negotiating state after the call.
            log.log("processFailEnd: starting",2,FAC_PS);

	}

	public void processOffConfirm(CoordinateEvent e){

            // Only logs, and no dispatch branch in coordinateEventReceived calls it.
            log.log("processOffConfirm: starting",2,FAC_PS);

	}
 
	/**
	 *    Gets notified of a sent coordination event
	 */
	public void coordinateEventSent(CoordinateEvent e){

		// EventNumber counts both sent and received events and is stamped on outgoing commitments;
		// it is reset when Accepted, FailEnd or Reject arrives.
		EventNumber++;

	}

	/**
	 *    Receives messages from other agents and if they
	 *          ask for negotiation take appropriate actions
	 */

	public void coordinateEventReceived(CoordinateEvent e){

		// Logs the event ID, then compares the type with each known string in separate if blocks.
		// The strings differ, so at most one handler runs. ImprovePC and RedoImprovePC share
		// processImprovePC. Accepted, FailEnd and Reject end the negotiation and reset
		// EventNumber. TASuccess and TAFail end it but keep the count.
		EventNumber++;
		log.log("commitmentEventReceived: "+e.toString(),2,FAC_PS);
		// The ID switch only logs; the handler is chosen from the type string below.
		switch(e.getID()){
		case CoordinateEvent.ACCEPTED:
			log.log("commitmentEventReceived ACCEPTED",2,FAC_PS);
		break;
		case CoordinateEvent.POSED:
			log.log("commitmentEventReceived POSED",2,FAC_PS);
		break;
		case CoordinateEvent.CANCELED:
			log.log("commitmentEventReceived CANCELED",2,FAC_PS);
		break;
		case CoordinateEvent.REJECTED:
			log.log("commitmentEventReceived REJECTED",2,FAC_PS);
		break;
		default: 
			  log.log("commitmentEventReceived Unknown: "+e.getID(),2,FAC_PS);
		}

		// typeFound only decides whether an unrecognised type is logged.
		boolean typeFound = false;

                // make a list of the most common forms of communication
                // i.e.: co-refining something/counteroffers, etc.

		if(e.getType().equals("EvalCounteroffer"))
		{

		    log.log("commitmentEventReceived type EvalCounteroffer" + e.getID(),2,FAC_PS);
        	    processEvalCounteroffer(e);
	            typeFound = true;
 		}

		if(e.getType().equals("ReEval"))
		{

		    log.log("commitmentEventReceived type EvalCounteroffer" + e.getID(),2,FAC_PS);
        	    processReEvalPC(e);
	            typeFound = true;
 		}
		if(e.getType().equals("ImprovePC"))
		{
		    log.log("commitmentEventReceived type ImprovePC" + e.getID(),2,FAC_PS);
                  	
        	    processImprovePC(e);
	            typeFound = true;

 		}

	        if(e.getType().equals("RedoImprovePC"))
		{
		    log.log("commitmentEventReceived type RedoImprovePC" + e.getID(),2,FAC_PS);
                    
        	    processImprovePC(e);
	            typeFound = true;

 		}						

		if(e.getType().equals("EvalPCoffer"))
		{
		    log.log("commitmentEventReceived type EvalPCoffer" + e.getID(),2,FAC_PS);
                  	
        	    processEvalPCoffer(e);
	            typeFound = true;

 		}						

		if(e.getType().equals("RefinePC")){
		        log.log("commitmentEventReceived type RefinePC" + e.getID(),2,FAC_PS);
                        processRefinePC(e);
 	                typeFound = true;
                }
		if(e.getType().equals("Accepted")){
		        log.log("commitmentEventReceived type Accepted" + e.getID(),2,FAC_PS);
	                typeFound = true;
                        processAccepted(e);
						log.log("set isNegotiating3 = false",2,FAC_PS);
                        isNegotiating = false;
						EventNumber = 0;

                }
		if(e.getType().equals("FailEnd")){
		        log.log("commitmentEventReceived type FailEnd" + e.getID(),2,FAC_PS);
	                typeFound = true;
                        processFailEnd(e);
						log.log("set isNegotiating2 = false",2,FAC_PS);
                        isNegotiating = false;
						EventNumber = 0;
                }
		if(e.getType().equals("Reject")){
		        log.log("commitmentEventReceived type Reject" + e.getID(),2,FAC_PS);
	                typeFound = true;
						log.log("set isNegotiating2 = false",2,FAC_PS);
                        isNegotiating = false;
						EventNumber = 0;
		}

		if(e.getType().equals("TASuccess")){
		        log.log("commitmentEventReceived type TASuccess" + e.getID(),2,FAC_PS);
			// NEtime is taken from the Time property before the handler runs, so the recorded
			// negotiation cost ends when the result arrives.
			NEtime = ((Integer)state.getProperty("Time")).intValue();
	                processTASuccess(e);
	                typeFound = true;
						log.log("set isNegotiating2 = false",2,FAC_PS);
                        isNegotiating = false;
                }

		if(e.getType().equals("TAFail")){
		        log.log("commitmentEventReceived type TAFail" + e.getID(),2,FAC_PS);
			NEtime = ((Integer)state.getProperty("Time")).intValue();
	                processTAFail(e);
	                typeFound = true;
						log.log("set isNegotiating3 = false",2,FAC_PS);
                        isNegotiating = false;
                }

		// An unknown type changes no state and is only logged.
		if(!typeFound)
		  log.log("commitmentEventReceived type Unknown: "+e.getID(),2,FAC_PS);
	}

}
