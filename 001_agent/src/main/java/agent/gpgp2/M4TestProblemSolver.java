/*
 * Decides whether to negotiate over nonlocal methods, and answers negotiation events about them,
 * by comparing schedules that evaluateTaems produces with and without the method. The comparison
 * uses marginal utility. generateCommitment builds one posed commitment event per nonlocal method
 * on the current schedule and leaves behind two schedules: schedNoMx is the baseline without the
 * method and schedTb is the schedule with it. The process* handlers, which coordinateEventReceived
 * picks by event type, reuse those fields, so a round must begin with generateCommitment. Every
 * schedule is shifted so its next task starts at negTimeDL. Commitment EST and DL are moved back
 * by the same shift while the scheduler runs and restored afterwards. Utility is always the same
 * weighted sum of relative quality, cost and duration gains against the schedule criteria.
 */
package agent.gpgp2;

import agent.coordinate.CoordinateEvent;
import agent.mass.TaemsAction;
import agent.negotiation.MyBasicProblemSolver;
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
 * Problem solver that negotiates commitments over nonlocal methods using marginal utility.
 */
public class M4TestProblemSolver extends MyBasicProblemSolver {
	/**
	 * Counts processEvalCounteroffer calls. generateCommitment sets it back to 0, and once it
	 * passes 10 every counteroffer is accepted.
	 */
	int counteroffers = 0;
	boolean firstPCofferIter = true;
	/**
	 * Schedule that includes the method under negotiation. It is replaced by generateCommitment,
	 * processImprovePC and processEvalCounteroffer, and findSched reads it as the baseline for
	 * each candidate's utility.
	 */
	private Schedule schedTb; 
	/**
	 * Baseline schedule Sy, computed in generateCommitment with the method's duration set to 100.
	 * With several nonlocal methods it holds the one computed for the last method that got past
	 * the utility check.
	 */
	private Schedule schedNoMx; 
	/**
	 * Absolute time that shifted schedules start from. Every handler computes shift = negTimeDL -
	 * Time. For example, Time 40 and negTimeDL 140 give a shift of 100.
	 */
	private int negTimeDL = 100;

	/**
	 * Normal tasks setup.
	 */
	public void init() {
		super.init();
	}

	/**
	 * Normal strategy reset.
	 * Clears the current schedule and moves the negotiation deadline 100 time units past the current time.
	 */
	public void reset() {
		// Before the schedule is dropped, any running action is cancelled. The first schedule
		// entry is read as a method label and looked up in conditioned to build that action.
		if (execute.isExecuting() && super.schedule != null) {
			Method m = (Method) super.conditioned.findNode(new Method((String) super.schedule.elementAt(0),null));
			execute.cancelAction(new TaemsAction(m),"reset Tasks");
		}
		super.schedule = null ;
		super.scheduleList = null ;
		// The Time property must hold an Integer, or the cast fails. For example, Time 250 moves
		// negTimeDL to 350.
		negTimeDL = ( (Integer) state.getProperty("Time")).intValue() + 100; 
		super.reset = true ;
	}

	/**
	 * Creates a coordinate event proposing a commitment for each nonlocal method on the current schedule.
	 */
	public Vector generateCommitment(Taems t) {
		Vector commitments = new Vector() ;
		Schedule s;
		int time;
		int auxInt = 0;
		ScheduleElement schElement;
		Method m,m2,mAux2,auxM;
		String typeOfProtocol;
		TaskBase meth4;

		Schedule schedSy ;

		Taems tS;

		Vector v = null;
		Vector nonlocalEls = null;

		// Starts a new negotiation round, so processEvalCounteroffer's limit of 10 counts from
		// here.
		counteroffers = 0;
		//obtain the current schedule
		time = ( (Integer) state.getProperty("Time")).intValue();
		// Scheduling a clone with an empty schedule vector leaves conditioned's own schedules
		// untouched and makes the scheduler compute fresh ones.
		Taems newCond = (Taems) super.conditioned.clone();
		newCond.setScheduleVector(new Vector());
		tS = evaluateTaems(newCond,true);
		log.log("generateCommitment: scheduler finished",2,FAC_PS);
		// A missing Taems or schedule ends the whole process through System.exit rather than
		// returning an empty vector.
		if (tS!=null){
			log.log("generateCommitment: tS is not null",2,FAC_PS);
			s = tS.getFirstSchedule();
		} else {
			log.log("generateCommitment: no taems returned by evaluateTaems !",0,FAC_PS);   
			System.exit(0);
			s = null;
		}
		//get the next task that we're going to do

		ScheduleElement se;
		if (s!=null){
			log.log("generateCommitment: schedule is not null",2,FAC_PS);
			se = s.getNextTask(time);
		} else {
			log.log("generateCommitment: no schedule !",0,FAC_PS);   
			System.exit(0);
			se = null;
		}
		//make that task and all others start at negTimeDL on the new schedule

		int delay = negTimeDL - time;
		log.log("generateCommitment: about to delay start time by "+delay,2,FAC_PS);   
		s.delayStartTime(se,negTimeDL - time);
		// This value is only provisional: each nonlocal element processed below replaces it with
		// its own Sx schedule.
		schedTb = s;
		log.log("generateCommitment: schedTb start time delayed by "+delay+" : "+schedTb.toString(),2,FAC_PS);

		//get vector of all nonlocal elements on the new schedule

		Enumeration enumSchedEl = s.getElements();
		nonlocalEls = new Vector();
		log.log("Starting generate commitment",2,FAC_PS);
		while (enumSchedEl.hasMoreElements()) {
			schElement = (ScheduleElement) enumSchedEl.nextElement();       
			m = schElement.getMethod();
			log.log(m.getLabel()+" nonlocal field = "+m.isNonLocal(),2,FAC_PS);          


			if (m.isNonLocal()) {
				log.log("Found nonlocal:  "+m.getLabel(),2,FAC_PS);
				nonlocalEls.addElement(schElement);
			}
		}

		// now, create one event per nonlocal task on the schedule
		Enumeration enumNonlocalEls = nonlocalEls.elements() ;
		if (!enumNonlocalEls.hasMoreElements()) {
			log.log("No nonlocal methods found !",0,FAC_PS);
		} 
		while (enumNonlocalEls.hasMoreElements()) { //iterate through all nonlocal elements in the schedule
			schElement = (ScheduleElement) enumNonlocalEls.nextElement();       
			m = schElement.getMethod();
			typeOfProtocol = new String("TaskAssignRequest");

			Taems ta = new Taems() ;

			// create vector with a single task, and put it in the taems task vector

			v = new Vector() ;
			// One random ID is shared by the commitment and its event, so replies built with
			// setCoordinateID(com.getID()) can be matched to this proposal.
			long CID = State.getRandom().nextLong();           

			// The method is looked up in the caller's structure t, not in the scheduled clone. m3
			// below is a stripped clone of it and is the method actually sent.
			m2 = (Method) t.findNode(m);
			log.log("generateCommitment: putting into v: "+m2.toString(),0, FAC_PS);
			// remove all inter-relationships so that no one has to know about them (they might not even exist). 

			Method m3 = ((Method)m2.clone());
			for (Enumeration affectedInters = m3.getAffectedInterrelationships(); affectedInters.hasMoreElements(); )
				m3.removeInterrelationship((Interrelationship) affectedInters.nextElement());

			for (Enumeration affectingInters = m3.getAffectingInterrelationships(); affectingInters.hasMoreElements(); )
				m3.removeInterrelationship((Interrelationship) affectingInters.nextElement());     

			//obtain a schedule where we assume we'll be doing no nonlocal commitments
			//we need to do cloning to avoid modifying t
			Taems taemsAux = (Taems) t.clone();
			taemsAux.setScheduleVector(new Vector());

			auxM = (Method) taemsAux.findNode(m);
			Outcome outc = (Outcome) auxM.getOutcomes().nextElement();
			outc.setDuration(new Distribution((float) 100,(float) 1));

			try {
				// Dumps go to files in the working directory and are overwritten on every
				// iteration. A write failure is only logged.
				File outputFile2 = new File ("auxT_taems.txt");
				FileWriter out2 = new FileWriter (outputFile2);
				out2.write(taemsAux.toTTaems((float) 1));
				out2.close();
			} catch (IOException e) {
				log.log("IOException",2,FAC_PS); 
			}

			// Shifted the same way as the first schedule, so Sy and Sx are measured from the same
			// start time.
			Taems tSy = evaluateTaems(taemsAux,true);
			schedSy = tSy.getFirstSchedule();
			time = ( (Integer) state.getProperty("Time")).intValue();
			//make that task and all others start at negTimeDL on the new schedule
			ScheduleElement se2 = schedSy.getNextTask(time);
			schedSy.delayStartTime(se2,negTimeDL - time);
			schedNoMx = schedSy;
			//calculate the avg quality of this schedule
			Distribution dSy = schedSy.getQuality() ;
			float expectedQualitySy = dSy.calculateAvg();
			// Sx: the method's first outcome in t itself gets duration 0 and cost 0. t2 is cloned
			// only after these edits, so the scheduler sees them, and the edits stay in t after
			// this method returns.
			Method auxM2 = (Method) t.findNode(m);
			Outcome outc2 = (Outcome) auxM2.getOutcomes().nextElement();
			outc2.setDuration(new Distribution((float) 0, (float) 1));
			outc2.setCost(new Distribution((float) 0, (float) 1));

			try {
				File outputFile = new File ("t_taems.txt");
				FileWriter out = new FileWriter (outputFile);
				out.write(t.toTTaems((float) 1));
				out.close();
			} catch (IOException e) {
				log.log("IOException",2,FAC_PS); 
			}

			Taems t2 = (Taems) t.clone();
			t2.setScheduleVector(new Vector());
			Taems tSx = evaluateTaems(t2,true);

			Schedule schedSx = tSx.getFirstSchedule();
			time = ( (Integer) state.getProperty("Time")).intValue();
			se = schedSx.getNextTask(time);
			schedSx.delayStartTime(se,negTimeDL - time);
			try {
				File outputFile2 = new File ("tclone_taems.txt");
				FileWriter out2 = new FileWriter (outputFile2);
				out2.write(tSx.toTTaems((float) 1));
				out2.close();
			} catch (IOException e) {
				log.log("IOException",2,FAC_PS); 
			}

			// schedTb now holds Sx, the schedule in which the method is done under commitment, and
			// findSched later measures candidates against it.
			schedTb = schedSx;

			//and the avg quality of this schedule
			Distribution dSx = schedSx.getQuality() ;
			float expectedQualitySx = dSx.calculateAvg();

			//calculate the marginal quality as the difference
			float marginalQuality = expectedQualitySx - expectedQualitySy;
			//and add this as the outcome of the task
			Outcome outcm3 = ((Outcome) m3.getOutcomes().nextElement());
			outcm3.setQuality(new Distribution(marginalQuality, (float) 1));                

			//utility of a schedule: weighted sum of relative quality, cost and duration gains against the criteria thresholds

			Criteria crit = t.getScheduleCriteria();

			float qualityGain = (expectedQualitySx - crit.getQualityThreshold().floatValue())/crit.getQualityThreshold().floatValue();
			float costGain = (crit.getCostThreshold().floatValue() - schedSx.getCost().calculateAvg())/crit.getCostThreshold().floatValue();
			float durationGain = (crit.getDurationThreshold().floatValue() - schedSx.getDuration().calculateAvg())/crit.getDurationThreshold().floatValue();
			float utilitySx = qualityGain * crit.getGoodnessQuality().floatValue() + 
			costGain * crit.getGoodnessCost().floatValue() +
			durationGain * crit.getGoodnessDuration().floatValue();

			qualityGain = (expectedQualitySy - crit.getQualityThreshold().floatValue())/crit.getQualityThreshold().floatValue();
			costGain = (crit.getCostThreshold().floatValue() - schedSy.getCost().calculateAvg())/crit.getCostThreshold().floatValue();
			durationGain = (crit.getDurationThreshold().floatValue() - schedSy.getDuration().calculateAvg())/crit.getDurationThreshold().floatValue();
			float utilitySy = qualityGain * crit.getGoodnessQuality().floatValue() + 
			costGain * crit.getGoodnessCost().floatValue() +
			durationGain * crit.getGoodnessDuration().floatValue();

			// With a cost of 0, any strictly positive utility gain is enough to negotiate.
			float negotiationCost = 0 ;

			log.log("Utility(Sx) = "+utilitySx,2,FAC_PS);
			log.log("Utility(Sy) = "+utilitySy,2,FAC_PS);

			float marginalUtilityGain = utilitySx - utilitySy;
			log.log("marginalUtilityGain = "+marginalUtilityGain,2,FAC_PS);
			log.log("negotiationCost = "+negotiationCost,2,FAC_PS);

			// Written as a negated <=, so a NaN gain also counts as worth negotiating.
			if (!(marginalUtilityGain <= negotiationCost)) {
				log.log("marginalUtilityGain > negotiation_cost",2,FAC_PS);
			} else { // not worth negotiating: drop the method and stop here
				log.log("marginalUtilityGain <= negotiation_cost",2,FAC_PS);

				//need to remove ALL interrelationships from this task
				Enumeration inters;
				// The method is dropped from taemsAux, the clone in which its duration is 100, and
				// that clone is published in state as ConTaemsTask.
				inters = auxM.getAffectedInterrelationships();
				Interrelationship interAux = null;
				while (inters.hasMoreElements()){
					auxM.removeInterrelationship((Interrelationship) inters.nextElement());
				}
				auxM.excise();
				taemsAux.removeNode(auxM);
				state.setProperty("ConTaemsTask",taemsAux);
				// Returning here skips every nonlocal element still in nonlocalEls. Events already
				// built for earlier elements are still returned.
				return commitments;
			}

			//create the commitment, using est and dl

			Enumeration inInters = m.getAffectingInterrelationships();
			Interrelationship inter = null;
			Method mAux = null;
			Vector vecESTs = new Vector();
			while (inInters.hasMoreElements()) {
				inter = (Interrelationship) inInters.nextElement();
				if (inter instanceof EnablesInterrelationship){
					mAux = (Method) inter.getFrom();                      
					Method mAux3 = null;
					ScheduleElement schEl = null;
					boolean inSched = false;
					// A linear scan by label. After the break, schEl holds the matching element.
					for (Enumeration enumSch = schedSx.getElements(); enumSch.hasMoreElements(); ) {
						schEl = (ScheduleElement) enumSch.nextElement();
						mAux3 = schEl.getMethod();
						if (mAux.getLabel().equals(mAux3.getLabel())) {
							inSched = true;
							break;
						}
					}
					// enablers missing from the schedule add no constraint
					if (!inSched) continue;
					vecESTs.addElement(new Integer(schEl.getFinish()));
					log.log("Adding EST from enables "+mAux3.getLabel()+"  "+schEl.getFinish(),2,FAC_PS);

				}
			}

			// Each method that m enables and that appears on Sx adds its start time as a candidate
			// deadline.
			Enumeration outInters = m.getAffectedInterrelationships();
			inter = null;
			mAux = null;
			Vector vecDLs = new Vector();
			while (outInters.hasMoreElements()) {
				inter = (Interrelationship) outInters.nextElement();
				if (inter instanceof EnablesInterrelationship){
					mAux = (Method) inter.getTo();
					Method mAux3 = null;
					ScheduleElement schEl = null;
					boolean inSched = false;
					for (Enumeration enumSch = schedSx.getElements(); enumSch.hasMoreElements(); ) {
						schEl = (ScheduleElement) enumSch.nextElement();
						mAux3 = schEl.getMethod();

						if (mAux.getLabel().equals(mAux3.getLabel())) {
							inSched = true;
							break;
						}
					}
					// enabled methods missing from the schedule add no constraint
					if (!inSched) continue;
					vecDLs.addElement(new Integer(schEl.getStart()));
					log.log("Adding DL from enables "+mAux3.getLabel()+"  "+schEl.getStart(),2,FAC_PS);

				}
			}

			// Under a Seq QAF supertask, subtasks listed before m become predecessors and those
			// after it become successors. For example, subtasks A, m, B give seqBefore [A] and
			// seqAfter [B]. Every subtask is cast to Method.
			Enumeration superTasks = m.getSupertasks();
			Task auxTask = null;
			QAF auxQAF = null;
			Vector seqBefore = new Vector();
			Vector seqAfter = new Vector();
			while (superTasks.hasMoreElements()) {
				auxTask = (Task) superTasks.nextElement();
				auxQAF = auxTask.getQAF();
				if (auxQAF instanceof SeqMaxQAF || auxQAF instanceof SeqMinQAF || auxQAF instanceof SeqSumQAF) {
					Enumeration subtasks = auxTask.getSubtasks();
					boolean before = true;
					while (subtasks.hasMoreElements()) {
						mAux2 = (Method) subtasks.nextElement();
						if (mAux2.getLabel().equals(m.getLabel())) {
							before = false;
							// Skipping m itself keeps it out of both lists.
							continue;
						}
						if (before)
							seqBefore.addElement(mAux2);
						else
							seqAfter.addElement(mAux2);
					}
				}
			}

			Enumeration enumSeqBefore = seqBefore.elements();
			while (enumSeqBefore.hasMoreElements()) {
				mAux = (Method) enumSeqBefore.nextElement();
				Method mAux3 = null;
				ScheduleElement schEl = null;
				boolean inSched = false;
				for (Enumeration enumSch = schedSx.getElements(); enumSch.hasMoreElements(); ) {
					schEl = (ScheduleElement) enumSch.nextElement();
					mAux3 = schEl.getMethod();
					if (mAux.getLabel().equals(mAux3.getLabel())) {
						inSched = true;
						break;
					}
				}
				// predecessors missing from the schedule add no constraint
				if (!inSched) continue;
				vecESTs.addElement(new Integer(schEl.getFinish()));
				log.log("Adding EST from seq before "+mAux.getLabel()+"  "+schEl.getFinish(),2,FAC_PS);

			}

			Enumeration enumSeqAfter = seqAfter.elements();
			while (enumSeqAfter.hasMoreElements()) {
				mAux = (Method) enumSeqAfter.nextElement();
				Method mAux3 = null;
				ScheduleElement schEl = null;
				boolean inSched = false;
				for (Enumeration enumSch = schedSx.getElements(); enumSch.hasMoreElements(); ) {
					schEl = (ScheduleElement) enumSch.nextElement();
					mAux3 = schEl.getMethod();
					if (mAux.getLabel().equals(mAux3.getLabel())) {
						inSched = true;
						break;
					}
				}
				// successors missing from the schedule add no constraint
				if (!inSched) continue;
				vecDLs.addElement(new Integer(schEl.getStart()));
				log.log("Adding DL from seq after "+mAux.getLabel()+"  "+schEl.getStart(),2,FAC_PS);

			}

			// The EST is the latest candidate finish time, or negTimeDL when there is none. For
			// example, finishes 120 and 135 give an EST of 135.
			Enumeration enEst = vecESTs.elements();
			int intEST = (negTimeDL);
			
			if (enEst.hasMoreElements()) {
				intEST = ((Integer) enEst.nextElement()).intValue();
				
			}
			while (enEst.hasMoreElements()) {
				auxInt = ((Integer) enEst.nextElement()).intValue();
				if (auxInt > intEST) {
					intEST = auxInt;
				}
			}

			// The DL is the earliest candidate start time, or negTimeDL when there is none. For
			// example, starts 150 and 170 give a DL of 150.
			int intDL = (negTimeDL);
			Enumeration enDL = vecDLs.elements();
			if (enDL.hasMoreElements()) {
				intDL = ((Integer) enDL.nextElement()).intValue();
			}
			while (enDL.hasMoreElements()) {
				auxInt = ((Integer) enDL.nextElement()).intValue();
				if (auxInt < intDL) {
					intDL = auxInt;
				}
			}

			log.log("About to create commitment",2,FAC_PS);   
			// The commitment's task vector holds only the stripped clone m3, which carries the
			// marginal quality.
			v.addElement(m3);

			// The commitment goes from t's agent to an Agent labelled TA2_Agent, with type
			// est_and_dl_and_do, marginalQuality as its quality, and the EST and DL computed
			// above.
			Commitment com = new Commitment(m.getLabel(),
					"est_and_dl_and_do",
					t.getAgent(),
					new Agent("TA2_Agent"),
					v,1,marginalQuality,intEST,intDL,-1);

			com.setID(CID) ;
			// The receiver reads this attribute in processEvalPCoffer, processRefinePC and
			// findSched.
			com.setAttribute("marginalUtilityGain",new Float(marginalUtilityGain));

			log.log("Commitment created: "+com,2,FAC_PS);   
			Method meth3 = (Method) com.getTask();
			log.log("Created commitment contains: "+meth3.toString(),2,FAC_PS);   
			ta.addCommitment(com);

			meth4 = (TaskBase) com.getTask();
			log.log("Added commitment to ta, it contains: "+meth4.toString(),2,FAC_PS);

			// The event is both returned to the caller and registered against its schedule element
			// through addCoordinateEvent.
			CoordinateEvent ce = new CoordinateEvent(this, typeOfProtocol, CoordinateEvent.POSED, ta) ;
			ce.setCoordinateID(CID) ;
			commitments.addElement(ce) ;

			addCoordinateEvent(schElement, ce);
			log.log("TaskAssign created",0,FAC_PS);
		}      
		log.log("Coordinating over "+commitments.size()+" NLEs",2,FAC_PS);
		return commitments ;
	}

	/**
	 * Picks, from scheds, the element for the committed method with the lowest marginal utility
	 * cost. It returns that element only when the cost plus negCost is below the commitment's
	 * marginalUtilityGain, and null otherwise. It uses up the enumeration, shifts each schedule in
	 * place and needs schedTb to be set.
	 */
	private ScheduleElement findSched(Commitment com, Enumeration scheds, float negCost) {
		log.log("findSched: starting",2,FAC_PS);
		if ((scheds.hasMoreElements())) {
			Vector v = com.getTaskVector();
			// The first task in the commitment must be a Method. Anything else ends the process.
			TaskBase tb = (TaskBase) v.elementAt(0);
			log.log("findSched: got taskbase "+tb.getLabel(),2,FAC_PS);
			Method m= null;
			if (tb instanceof Method)
				m = (Method) v.elementAt(0);
			else {
				log.log("findSched: this taskbase is not a method: "+tb.toString(),0,FAC_PS);   
				System.exit(0);
			}
			Outcome outcM = (Outcome) m.getOutcomes().nextElement();
			// The method's first outcome carries the marginal quality that generateCommitment or
			// an improve step stored there.
			float marginalQualityM = outcM.getQuality().calculateAvg();
			log.log("findSched: got "+m.getLabel(),2,FAC_PS);
			log.log("findSched: marginal quality of "+m.getLabel()+" is "+marginalQualityM,2,FAC_PS);
			// Both callers check that this attribute exists before calling.
			float marginalUtilityGain = ((Float) com.getAttribute("marginalUtilityGain")).floatValue();

			ScheduleElement schedEl = null;
			ScheduleElement minSchedEl = null;
			int schedNum = 0;
			float minMarginalUtilityCost = 0 ;            
			boolean noMinYet = true;
			while (scheds.hasMoreElements()) {
				log.log("findSched: checking schedule "+schedNum, 2,FAC_PS);
				schedNum = schedNum+1;
				Schedule sched = (Schedule) scheds.nextElement();

				// schedNum is incremented first, so the dumps are named sched1, sched2 and so on.
				String schedName = "sched"+schedNum;


				// Each candidate is dumped to a file named sched1, sched2 and so on in the working
				// directory, replacing earlier files.
				try {
					File outputFile2 = new File (schedName);
					FileWriter out2 = new FileWriter (outputFile2);
					out2.write(sched.toString());
					out2.close();
				} catch (IOException e) {
					log.log("IOException",2,FAC_PS); 
				}


				//shift the schedule so that its first task starts at negTimeDL
				int time = ( (Integer) state.getProperty("Time")).intValue();
				ScheduleElement se = sched.getNextTask(time);
				sched.delayStartTime(se,negTimeDL - time);

				Enumeration schedEls = sched.getElements();
				Method auxM;
				boolean mNotFound=true;
				// Labels are matched, so a schedule holding a differently instanced copy of the
				// method still counts.
				while ((schedEls.hasMoreElements())&&(mNotFound)) {
					schedEl = (ScheduleElement) schedEls.nextElement();
					auxM = schedEl.getMethod();
					if (m.getLabel().equals(auxM.getLabel())) {
						log.log("findSched: found a nonlocal "+auxM.getLabel(),2,FAC_PS); 
						mNotFound=false;
						break;
					}
				}
				Distribution dTbs;
				if (mNotFound){
					//only schedules containing the committed method are evaluated
					continue;
				} else {
					dTbs = sched.getQuality();
				}

				float expectedQualitySv = dTbs.calculateAvg();
				log.log("findSched: "+"expectedQualitySv = "+expectedQualitySv,2,FAC_PS);

				log.log("findSched: "+"Starting new iteration",2,FAC_PS);
				// Removes the offered method's own quality credit. For example, a schedule quality
				// of 30 minus a marginal quality of 8 gives 22.
				float qualitySvMx = expectedQualitySv - marginalQualityM;

				float utilitySvMx;
				Criteria crit = super.conditioned.getScheduleCriteria();

				float qualityGain = (qualitySvMx - crit.getQualityThreshold().floatValue())/crit.getQualityThreshold().floatValue();
				float costGain = (crit.getCostThreshold().floatValue() - sched.getCost().calculateAvg())/crit.getCostThreshold().floatValue();
				float durationGain = (crit.getDurationThreshold().floatValue() - sched.getDuration().calculateAvg())/crit.getDurationThreshold().floatValue();
				utilitySvMx = qualityGain * crit.getGoodnessQuality().floatValue() + 
				costGain * crit.getGoodnessCost().floatValue() +
				durationGain * crit.getGoodnessDuration().floatValue();

				// The baseline utility from schedTb is the same for every candidate in this loop.
				Distribution dTb;
				dTb = schedTb.getQuality();
				float expectedQualityTb = dTb.calculateAvg();

				float utilityTb;

				qualityGain = (expectedQualityTb - crit.getQualityThreshold().floatValue())/crit.getQualityThreshold().floatValue();

				costGain = (crit.getCostThreshold().floatValue() - schedTb.getCost().calculateAvg())/crit.getCostThreshold().floatValue();
				durationGain = (crit.getDurationThreshold().floatValue() - schedTb.getDuration().calculateAvg())/crit.getDurationThreshold().floatValue();
				utilityTb = qualityGain * crit.getGoodnessQuality().floatValue() + 
				costGain * crit.getGoodnessCost().floatValue() +
				durationGain * crit.getGoodnessDuration().floatValue();

				// For example, utilityTb 1.3 and utilitySvMx 0.9 give a cost of 0.4. A lower cost
				// means the candidate loses less against the committed schedule.
				float marginalUtilityCost = utilityTb - utilitySvMx;

				// The first schedule that contains the method sets the minimum, and only a
				// strictly smaller cost replaces it, so ties keep the earlier schedule. The
				// attribute always holds the current minimum for later handlers.
				if (noMinYet) {
					noMinYet = false;
					minMarginalUtilityCost = marginalUtilityCost;
					minSchedEl = schedEl;
					com.setAttribute("marginalUtilityCost",new Float(marginalUtilityCost));
				} else if (marginalUtilityCost < minMarginalUtilityCost) {
					minMarginalUtilityCost = marginalUtilityCost;
					log.log("findSched: "+"new minMarginalUtilityCost = "+minMarginalUtilityCost,2,FAC_PS);
					minSchedEl = schedEl;
					com.setAttribute("marginalUtilityCost",new Float(marginalUtilityCost));
				}
				log.log("findSched: "+"goodness quality = "+crit.getGoodnessQuality().floatValue(),2,FAC_PS);
				log.log("findSched: "+"goodness cost = "+crit.getGoodnessCost().floatValue(),2,FAC_PS);
				log.log("findSched: "+"goodness duration = "+crit.getGoodnessDuration().floatValue(),2,FAC_PS);
				log.log("findSched: "+"quality threshold = "+crit.getQualityThreshold().floatValue(),2,FAC_PS);
				log.log("findSched: "+"cost limit = "+crit.getCostThreshold().floatValue(),2,FAC_PS);
				log.log("findSched: "+"duration limit = "+crit.getDurationThreshold().floatValue(),2,FAC_PS);

				log.log("findSched: "+"utilitySvMx = "+utilitySvMx,2,FAC_PS);
				log.log("findSched: "+"utilityTb = "+utilityTb,2,FAC_PS);
				log.log("findSched: "+"marginalUtilityCost = "+marginalUtilityCost,2,FAC_PS);
			}

			log.log("findSched: "+"minMarginalUtilityCost = "+minMarginalUtilityCost,2,FAC_PS);
			log.log("findSched: "+"marginalUtilityGain = "+marginalUtilityGain,2,FAC_PS);

			// The comparison is strict. For example, 0.4 + 0 < 0.5 returns the element, while a
			// cost of 0.5 returns null. When no schedule contained the method, minSchedEl is
			// already null.
			if (minMarginalUtilityCost+negCost < marginalUtilityGain) { 
				log.log("findSched: "+"marginalUtilityCost < marginalUtilityGain",2,FAC_PS); 
				log.log("findSched: "+"minSchedEl is "+minSchedEl,2,FAC_PS);
			} else {
				log.log("findSched: "+"setting minSchedEl to null",2,FAC_PS);
				minSchedEl = null;
			}
			return minSchedEl;
		} else { 
			log.log("findSched: "+"no schedules passed!",0,FAC_PS);   
			return null;
		}
	}

	/**
	 * Answers a proposed commitment. PCReject (REJECTED) when marginalUtilityGain is missing or no
	 * acceptable schedule is found, otherwise PCAccept (ACCEPTED). The reply carries com with its
	 * times restored.
	 */
	public void processEvalPCoffer(CoordinateEvent e) {
		log.log("processEvalPCoffer: starting",2,FAC_PS);
		Taems t = e.getTaems();
		Commitment com = t.getCommitment();
		float marginalUtilityGain = 0;

		if (!com.hasAttribute("marginalUtilityGain")) {
			log.log("processEvalPCoffer: no marginalUtilityGain in commitment!"+com ,0, FAC_PS);  
			CoordinateEvent evt = new CoordinateEvent(this, "PCReject", CoordinateEvent.REJECTED, t);
			evt.setCoordinateID(com.getID());
			startFireEvent(evt);
			return;
		} else  {
			marginalUtilityGain = ((Float) com.getAttribute("marginalUtilityGain")).floatValue();
			log.log("processEvalPCoffer: marginalUtilityGain = "+marginalUtilityGain,0, FAC_PS);  
		}

		//append the offered method to the task structure and run the scheduler to see if the commitment can be satisfied
		boolean rejectPC = true;


		Method m = (Method) com.getTask();

		// put commitments into new taems and then check whether a schedule is returned

		Taems tBs = (Taems) super.conditioned.clone();

		Task oldRoot = (Task) tBs.getNode();

		if (!(oldRoot.getLabel().equals("TbS"))) {

			Task newRoot = new Task();
			newRoot.setLabel("TbS");
			tBs.removeNode(oldRoot);
			tBs.addNode(newRoot);
			SumQAF qaf = new SumQAF();
			newRoot.setQAF(qaf);
			newRoot.addSubtask(oldRoot);

			newRoot.addSubtask((Method) m.clone());

			Task root = (Task) super.conditioned.getNode();
			if (root.getLabel().equals("TbS"))
				log.log("processEvalPCoffer: conditioned got TbS !",0, FAC_PS);
		} else {
			log.log("processEvalPCoffer: conditioned.clone already has TbS !",0, FAC_PS);
			Method auxM = (Method) tBs.findNode(m); 
			auxM = m;
		}

		//shift the commitment times so that they are relative to negTimeDL
		int time = ( (Integer) state.getProperty("Time")).intValue();
		int comDL;
		int comEST;
		int shift = negTimeDL - time;



		comDL = com.getDeadline();
		comEST = com.getEarliestStartTime();
		com.setDeadline(comDL-shift);
		com.setEarliestStartTime(comEST-shift);

		tBs.addCommitment(com);

		Taems tBsSch;        
		tBs.setScheduleVector(new Vector());
		// The same com object is inside tBs, so its times are restored only after the scheduler
		// has run, and before findSched and the reply.
		tBsSch = evaluateTaems(tBs,true); 

		//scheduler might return several schedules in the Taems; findSched picks the one with the least marginal utility cost

		Enumeration scheds = tBsSch.getSchedules();

		ScheduleElement schedEl = null;

		comDL = com.getDeadline();
		comEST = com.getEarliestStartTime();
		com.setDeadline(comDL+shift);
		com.setEarliestStartTime(comEST+shift);

		// No negotiation cost is added, so any cost strictly below the gain is accepted.
		if (scheds.hasMoreElements()) {
			schedEl = null;
			schedEl = findSched(com,scheds,0);
		}

		// rejectPC is true when no acceptable schedule was found.
		if (schedEl != null) {
			rejectPC = false;
		} else 
			rejectPC = true;

		String evtType ;
		int idtype ;
		if (rejectPC) {
			evtType = "PCReject";
			idtype = CoordinateEvent.REJECTED;
		} else {
			evtType = "PCAccept";
			idtype = CoordinateEvent.ACCEPTED;
		}

		// The reply wraps com in a new Taems and reuses the commitment's ID so the proposer can
		// match it.
		Taems ta = new Taems();
		ta.addCommitment(com);
		CoordinateEvent evt = new CoordinateEvent(this, evtType, idtype, ta);        
		evt.setCoordinateID(com.getID());
		startFireEvent(evt);        

	}


	/**
	 * Recomputes the marginal gain with this method at duration 0 and cost 0 under the commitment.
	 * Fires NextPC (POSED) when the gain exceeds the stored marginalUtilityCost plus negCost,
	 * otherwise Redo (REJECTED), or Redo at once when that attribute is missing. Needs schedNoMx
	 * from an earlier generateCommitment.
	 */
	public void processImprovePC(CoordinateEvent e) {

		Taems t = e.getTaems();
		Commitment com = t.getCommitment();
		log.log("processImprovePC: improving proposal",2,FAC_PS);

		float negCost = 0 ;

		if (!com.hasAttribute("marginalUtilityCost")) {
			log.log("processImprovePC: no marginalUtilityCost in commitment!"+com ,0, FAC_PS);  
			CoordinateEvent evt = new CoordinateEvent(this, "Redo", CoordinateEvent.REJECTED, t);
			evt.setCoordinateID(com.getID());
			startFireEvent(evt);
			return;
		}
		// Written by findSched when this commitment was evaluated.
		float marginalUtilityCost = ((Float) com.getAttribute("marginalUtilityCost")).floatValue();

		Method m = (Method) com.getTask();

		Schedule schedSy;

		float expectedQualitySy;

		//avg quality of the schedule computed without the nonlocal commitment
		schedSy = schedNoMx;
		Distribution dSy = schedSy.getQuality() ;
		expectedQualitySy = dSy.calculateAvg();


		// Unlike generateCommitment, the duration 0 and cost 0 edits are made on a clone of
		// conditioned, and the method must already exist there.
		Taems auxTaemsMx = (Taems) super.conditioned.clone();

		auxTaemsMx.setScheduleVector(new Vector());
		Method auxM2 = (Method) auxTaemsMx.findNode(m);
		Outcome outc2 = (Outcome) auxM2.getOutcomes().nextElement();
		outc2.setDuration(new Distribution((float) 0, (float) 1));
		outc2.setCost(new Distribution((float) 0, (float) 1));

		//need to make sure that the first task on schedule starts at negTimeDL 
		int time = ( (Integer) state.getProperty("Time")).intValue();
		int comDL;
		int comEST;
		int shift = negTimeDL - time;



		comDL = com.getDeadline();
		comEST = com.getEarliestStartTime();
		com.setDeadline(comDL-shift);
		com.setEarliestStartTime(comEST-shift);

		auxTaemsMx.addCommitment(com);

		Taems tSx = evaluateTaems(auxTaemsMx,true); 

		// The restore follows evaluateTaems immediately, so com leaves this method with its
		// original times.
		comDL = com.getDeadline();
		comEST = com.getEarliestStartTime();
		com.setDeadline(comDL+shift);
		com.setEarliestStartTime(comEST+shift);

		Schedule schedSx;

		// Only the first schedule is used. Assigning it to schedTb makes later findSched calls
		// measure against it.
		schedSx = tSx.getFirstSchedule();
		ScheduleElement se = schedSx.getNextTask(time);
		schedSx.delayStartTime(se,shift);
		schedTb = schedSx;

		//and the avg quality of this schedule
		Distribution dSx = schedSx.getQuality() ;
		float expectedQualitySx = dSx.calculateAvg(); 

		//subtract the avg quality of the schedule without the commitment

		float marginalQuality = expectedQualitySx - expectedQualitySy;
		// The quality of the method object held by com is overwritten, so the outgoing event
		// carries the new marginal quality.
		Outcome outcm = (Outcome) m.getOutcomes().nextElement();
		outcm.setQuality(new Distribution(marginalQuality,(float) 1));
		Criteria crit;
		float utilitySx;
		log.log("processImprovePC: changed marginal quality of "+m.getLabel()+" to "+marginalQuality+" new method = "+m.toString(), 2,FAC_PS);    


		crit = auxTaemsMx.getScheduleCriteria();

		float qualityGain = (expectedQualitySx - crit.getQualityThreshold().floatValue())/crit.getQualityThreshold().floatValue();
		float costGain = (crit.getCostThreshold().floatValue() - schedSx.getCost().calculateAvg())/crit.getCostThreshold().floatValue();
		float durationGain = (crit.getDurationThreshold().floatValue() - schedSx.getDuration().calculateAvg())/crit.getDurationThreshold().floatValue();
		utilitySx = qualityGain * crit.getGoodnessQuality().floatValue() + costGain * crit.getGoodnessCost().floatValue() + durationGain * crit.getGoodnessDuration().floatValue();

		float utilitySy;

		qualityGain = (expectedQualitySy - crit.getQualityThreshold().floatValue())/crit.getQualityThreshold().floatValue();
		costGain = (crit.getCostThreshold().floatValue() - schedSy.getCost().calculateAvg())/crit.getCostThreshold().floatValue();
		durationGain = (crit.getDurationThreshold().floatValue() - schedSy.getDuration().calculateAvg())/crit.getDurationThreshold().floatValue();
		utilitySy = qualityGain * crit.getGoodnessQuality().floatValue() + costGain * crit.getGoodnessCost().floatValue() + durationGain * crit.getGoodnessDuration().floatValue();


		log.log("Utility(Sx) = "+utilitySx,2,FAC_PS);
		log.log("Utility(Sy) = "+utilitySy,2,FAC_PS);

		float marginalUtilityGain = utilitySx - utilitySy;
		// The new gain is stored before the decision, so both NextPC and Redo carry it.
		com.setAttribute("marginalUtilityGain",new Float(marginalUtilityGain));
		// For example, a gain of 0.5 against a cost of 0.4 posts NextPC, while an equal gain of
		// 0.4 gives Redo.
		if (!(marginalUtilityGain <= marginalUtilityCost + negCost)) {
			Taems ta = new Taems();
			ta.addCommitment(com);
			CoordinateEvent evt = new CoordinateEvent(this, "NextPC", CoordinateEvent.POSED, ta);
			evt.setCoordinateID(com.getID());
			startFireEvent(evt);
		} else {
			Taems ta = new Taems();
			ta.addCommitment(com);
			CoordinateEvent evt = new CoordinateEvent(this, "Redo", CoordinateEvent.REJECTED, ta);
			evt.setCoordinateID(com.getID());
			startFireEvent(evt);
		}
	}

	/**
	 * Evaluates a counteroffer. It rejects when ItersOver or marginalUtilityCost is missing, and
	 * otherwise recomputes the gain the same way processImprovePC does. It accepts only when
	 * ItersOver is true and the gain beats the stored cost, or once more than 10 counteroffers
	 * have arrived this round.
	 */
	public void processEvalCounteroffer(CoordinateEvent e) {
		log.log("agent controller: evaluating counteroffer",2,FAC_PS);

		Taems t = e.getTaems();
		Commitment com = t.getCommitment();
		Method m = (Method) com.getTask();

		if (!com.hasAttribute("ItersOver")) {
			log.log("processEvalCounteroffer: no ItersOver attribute!"+com ,0, FAC_PS);  
			CoordinateEvent evt = new CoordinateEvent(this, "PCReject", CoordinateEvent.REJECTED, t);
			evt.setCoordinateID(com.getID());
			startFireEvent(evt);
			return;
		}

		if (!com.hasAttribute("marginalUtilityCost")) {
			log.log("processEvalCounteroffer: no marginalUtilityGain in commitment!"+com ,0, FAC_PS);  
			CoordinateEvent evt = new CoordinateEvent(this, "PCReject", CoordinateEvent.REJECTED, t);
			evt.setCoordinateID(com.getID());
			startFireEvent(evt);
			return;
		}
		float marginalUtilityCost = ((Float) com.getAttribute("marginalUtilityCost")).floatValue();
		log.log("processEvalCounteroffer: marginalUtilityCost = "+marginalUtilityCost,0,FAC_PS);

		// The ItersOver attribute must hold a Boolean.
		boolean over = ((Boolean) com.getAttribute("ItersOver")).booleanValue();

		// obtain the avg quality of the schedule if we're not doing the counteroffer nonlocal commitment

		Schedule schedSy ;
		// As in processImprovePC, the baseline is the schedNoMx left by generateCommitment.
		schedSy = schedNoMx;

		//calculate the avg quality of this schedule
		Distribution dSy = schedSy.getQuality() ;
		float expectedQualitySy = dSy.calculateAvg();

		// obtain the avg quality of the schedule if we're doing the counteroffer nonlocal commitment
		
        Taems auxTaemsMx = (Taems) super.conditioned.clone();

        auxTaemsMx.setScheduleVector(new Vector());
        Method auxM2 = (Method) auxTaemsMx.findNode(m);
        Outcome outc2 = (Outcome) auxM2.getOutcomes().nextElement();
        outc2.setDuration(new Distribution((float) 0, (float) 1));
        outc2.setCost(new Distribution((float) 0, (float) 1));

        //need to make sure that the first task on schedule starts at negTimeDL 
        int time = ( (Integer) state.getProperty("Time")).intValue();
        int comDL;
        int comEST;
        int shift = negTimeDL - time;



        comDL = com.getDeadline();
        comEST = com.getEarliestStartTime();
        com.setDeadline(comDL-shift);
        com.setEarliestStartTime(comEST-shift);

        auxTaemsMx.addCommitment(com);
		Taems tSx = evaluateTaems(auxTaemsMx,true); 
		//scheduler might return several schedules in the Taems, we'll just pick the first

		comDL = com.getDeadline();
		comEST = com.getEarliestStartTime();
		com.setDeadline(comDL+shift);
		com.setEarliestStartTime(comEST+shift);
		
		Schedule schedSx = tSx.getFirstSchedule();
		ScheduleElement se = schedSx.getNextTask(time);
		schedSx.delayStartTime(se,shift);
		// Later findSched calls will measure candidates against this schedule.
		schedTb = schedSx;

        //and the avg quality of this schedule
        Distribution dSx = schedSx.getQuality() ;
        float expectedQualitySx = dSx.calculateAvg(); 

        float marginalQuality = expectedQualitySx - expectedQualitySy;
        Outcome outcm = (Outcome) m.getOutcomes().nextElement();
        // Overwrites the quality of the method held by com, which is sent back in the reply.
        outcm.setQuality(new Distribution(marginalQuality,(float) 1));
        log.log("processImprovePC: changed marginal quality of "+m.getLabel()+" to "+marginalQuality+" new method = "+m.toString(), 2,FAC_PS);

        String evtType ;
        int idtype ;
        float negotiationCost = 0 ;
        
        Criteria crit = auxTaemsMx.getScheduleCriteria();
        float qualityGain = (expectedQualitySx - crit.getQualityThreshold().floatValue())
                               / crit.getQualityThreshold().floatValue();
        float costGain = (crit.getCostThreshold().floatValue() - schedSx.getCost().calculateAvg())
                               / crit.getCostThreshold().floatValue();
        float durationGain = (crit.getDurationThreshold().floatValue() - schedSx.getDuration().calculateAvg())
                               / crit.getDurationThreshold().floatValue();
        float utilitySx = qualityGain * crit.getGoodnessQuality().floatValue() + 
                          costGain * crit.getGoodnessCost().floatValue() + 
                          durationGain * crit.getGoodnessDuration().floatValue();

        qualityGain = (expectedQualitySy - crit.getQualityThreshold().floatValue())
                               / crit.getQualityThreshold().floatValue();
        costGain = (crit.getCostThreshold().floatValue() - schedSy.getCost().calculateAvg())
                               / crit.getCostThreshold().floatValue();
        durationGain = (crit.getDurationThreshold().floatValue() - schedSy.getDuration().calculateAvg())
                               / crit.getDurationThreshold().floatValue();
        float utilitySy = qualityGain * crit.getGoodnessQuality().floatValue() + 
                          costGain * crit.getGoodnessCost().floatValue() + 
                          durationGain * crit.getGoodnessDuration().floatValue();


        log.log("Utility(Sx) = "+ utilitySx,2,FAC_PS);
        log.log("Utility(Sy) = "+ utilitySy,2,FAC_PS);

        float marginalUtilityGain = utilitySx - utilitySy;
        com.setAttribute("marginalUtilityGain",new Float(marginalUtilityGain));

        boolean found = false;
        // The comparison is strict and negotiationCost is 0. For example, a gain of 0.5 against a
        // cost of 0.4 sets found, while 0.4 against 0.4 does not.
        if (marginalUtilityGain>marginalUtilityCost+negotiationCost) {
            found = true;
        }
        

        // counteroffers counts those since generateCommitment started this round's negotiations.
        // From the eleventh on, every call sends PCAccept, whatever over and found are.
        counteroffers++;
        if (over && found) {
            evtType = "PCAccept";
            idtype = CoordinateEvent.ACCEPTED;
            
        } else {
            evtType = "PCReject";
            idtype = CoordinateEvent.REJECTED;
        }
        // Records found whatever the event type turns out to be, so a reply rejected only because
        // ItersOver is false still carries it.
        com.setAttribute("AddACS",new Boolean(found));
        if (counteroffers>10){
            log.log("processEvalCounteroffer: internal counter overflowed, ending negotiation",0,FAC_PS);
            log.log("processEvalCounteroffer: ItersOver = "+over+", found sched = "+found,0,FAC_PS);
            evtType = "PCAccept";
            idtype = CoordinateEvent.ACCEPTED;
        }
        Taems ta = new Taems();
        ta.addCommitment(com);
        CoordinateEvent evt = new CoordinateEvent(this, evtType, idtype, ta);
        evt.setCoordinateID(com.getID());
        startFireEvent(evt);
	}

	/**
	 * Builds a counteroffer. On success the task vector becomes the scheduled method and EST/DL
	 * become that element's start and finish, sent as Counter (POSED). Otherwise Redo (REJECTED). A
	 * missing marginalUtilityGain attribute also gives Redo.
	 */
	public void processRefinePC(CoordinateEvent e) {
		Taems t = e.getTaems();
		Commitment com = t.getCommitment();

		log.log("processRefinePC: creating counteroffer",2,FAC_PS);

		if (!com.hasAttribute("marginalUtilityGain")) {
			log.log("processRefinePC: no marginalUtilityGain in commitment!"+com ,0, FAC_PS);
			CoordinateEvent evt = new CoordinateEvent(this, "Redo", CoordinateEvent.REJECTED, t);
			evt.setCoordinateID(com.getID());
			startFireEvent(evt);
			return;
		}


		// The offered method is taken from the commitment, and a clone of it is added under the
		// TbS root below.
		Method m = (Method) com.getTask();

		log.log("processRefinePC: m from com "+m.toString(),2,FAC_PS);   
		// put commitment into a schedulable taems
		Taems tBs = (Taems) super.conditioned.clone();
		Task oldRoot = (Task) tBs.getNode();
		if (!(oldRoot.getLabel().equals("TbS"))) {
			Task newRoot = new Task();
			newRoot.setLabel("TbS");
			tBs.removeNode(oldRoot);
			tBs.addNode(newRoot);
			SumQAF qaf = new SumQAF();
			newRoot.setQAF(qaf);
			newRoot.addSubtask(oldRoot);

			newRoot.addSubtask((Method) m.clone());

			Task root = (Task) super.conditioned.getNode();
			if (root.getLabel().equals("TbS"))
				log.log("processRefinePC: conditioned got TbS !",0, FAC_PS);
		} else {
			log.log("processRefinePC: conditioned.clone already has TbS !",0, FAC_PS);
		}

		//shift the commitment times so that they are relative to negTimeDL
		int time = ( (Integer) state.getProperty("Time")).intValue();
		int comDL;
		int comEST;
		int shift = negTimeDL - time;



		comDL = com.getDeadline();
		comEST = com.getEarliestStartTime();
		com.setDeadline(comDL-shift);
		com.setEarliestStartTime(comEST-shift);

		tBs.addCommitment(com);
		// findNode must locate the method in tBs, or this log line fails.
		log.log("processRefinePC: m from tBs "+((Method)tBs.findNode(m)).toString(),0, FAC_PS);   

		tBs.setScheduleVector(new Vector());
		Taems tBsSch = evaluateTaems(tBs,true); 

		//scheduler might return several schedules in the Taems
		Enumeration scheds = tBsSch.getSchedules();

		ScheduleElement schedEl = null;
		// The times are restored before findSched, so com keeps the proposer's time frame while
		// the candidates are compared.
		comDL = com.getDeadline();
		comEST = com.getEarliestStartTime();
		com.setDeadline(comDL+shift);
		com.setEarliestStartTime(comEST+shift);


		if (scheds.hasMoreElements()) {
			// findSched shifts the candidates so they start at negTimeDL, so the chosen element's
			// start and finish are in the same frame as com's restored times.
			schedEl = findSched(com,scheds,0);
		} 

		if (schedEl == null) {
			CoordinateEvent evt = new CoordinateEvent(this, "Redo", CoordinateEvent.REJECTED, t);
			evt.setCoordinateID(com.getID());
			startFireEvent(evt);
		} else {
			// For example, a chosen element starting at 150 and finishing at 160 gives the
			// counteroffer an EST of 150 and a DL of 160, with the scheduler's Method as the only
			// task.
			Vector v = new Vector();
			v.addElement(schedEl.getMethod());
			com.setTaskVector(v);
			com.setEarliestStartTime(schedEl.getStart());
			com.setDeadline(schedEl.getFinish());

			Taems ta = new Taems();
			ta.addCommitment(com);
			CoordinateEvent evt = new CoordinateEvent(this, "Counter", CoordinateEvent.POSED, ta);
			evt.setCoordinateID(com.getID());
			startFireEvent(evt);
		}
	}

	/**
	 * Logs a received coordinate event and dispatches it by its negotiation type.
	 */
	public void coordinateEventReceived(CoordinateEvent e) {
		log.log("commitmentEventReceived: "+e,2,FAC_PS);

		// This switch only logs the event's ID. What is done depends on the type string below.
		switch (e.getID()) {
		case CoordinateEvent.POSED:
			log.log("commitmentEventReceived POSED",2,FAC_PS);
			break;
		case CoordinateEvent.REJECTED:
			log.log("commitmentEventReceived REJECTED",2,FAC_PS);
			break;
		case CoordinateEvent.ACCEPTED:
			log.log("commitmentEventReceived ACCEPTED",2,FAC_PS);
			break;
		case CoordinateEvent.CANCELED:
			log.log("commitmentEventReceived CANCELED",2,FAC_PS);
			break;
		default:
			log.log("commitmentEventReceived Unknown: "+e.getID(),2,FAC_PS);
		}

		// Each type string matches at most one branch. Accepted is only logged, and typeFound only
		// decides whether the unknown type is logged.
		boolean typeFound = false;
		if (e.getType().equals("EvalCounteroffer")) {
			log.log("commitmentEventReceived type EvalCounteroffer"+e.getID(),2,FAC_PS);
			processEvalCounteroffer(e);
			typeFound = true;
		}
		if (e.getType().equals("ImprovePC")) {
			log.log("commitmentEventReceived type ImprovePC"+e.getID(),2,FAC_PS);
			processImprovePC(e);
			typeFound = true;
		}
		if (e.getType().equals("EvalPCoffer")) {
			log.log("commitmentEventReceived type EvalPCoffer"+e.getID(),2,FAC_PS);
			processEvalPCoffer(e);
			typeFound = true;
		}

		if (e.getType().equals("RefinePC")) {
			log.log("commitmentEventReceived type RefinePC"+e.getID(),2,FAC_PS);
			processRefinePC(e);
			typeFound = true;
		}
		if (e.getType().equals("Accepted")) {
			log.log("commitmentEventReceived type Accepted"+e.getID(),2,FAC_PS);
			typeFound = true;
		}
		if (!typeFound)
			log.log("commitmentEventReceived type Unknown: "+e.getID(),2,FAC_PS);
	}
}
