/*
 * Negotiates commitments over enables interrelationships, acting either as the initiator that
 * proposes a commitment or as the responder that evaluates one. On the initiator side,
 * generateCommitment prices the current plan with and without each enabled target method and poses
 * one commitment per target owned by another agent. On the responder side, processEvalComm models
 * the commitment as an extra method, reschedules, and accepts only if utility does not drop.
 * coordinateEventReceived dispatches incoming events by type. The reply handlers combine both
 * sides' utilities, append a line to the file SEresults, and update conditioned.
 */
package agent.gpgp2;

import agent.coordinate.CoordinateEvent;
import agent.negotiation.MyBasicProblemSolver;
import agent.simplest.State;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import taems.Commitment;
import taems.Criteria;
import taems.EnablesInterrelationship;
import taems.Interrelationship;
import taems.Method;
import taems.Outcome;
import taems.Schedule;
import taems.ScheduleElement;
import taems.Taems;
import taems.Task;

import utilities.Distribution;

public class SEnableProblemSolver extends MyBasicProblemSolver{

	/**
	 * noCommIniUtility and commIniUtility are set by generateCommitment on the initiator.
	 * origRespUtility and commRespUtility are computed by processEvalComm on the responder and
	 * then reread from commitment attributes when the reply reaches the initiator.
	 */
	float noCommIniUtility, commIniUtility, origRespUtility, commRespUtility;
	/**
	 * Becomes true once generateCommitment has built a commitment. It gates writing to the results
	 * file, so only the initiator records outcomes.
	 */
	boolean imIni = false;
	/**
	 * Holds the "Time" state property at commitment creation; the reply handlers subtract it to
	 * get the negotiation duration.
	 */
	int negStartTime = 0;
	/**
	 * Reopened in append mode and closed around each single write.
	 */
	FileWriter result;

    public void init() {
      super.init();
	}

	/**
	 * Builds one commitment for each schedule element of t's first schedule whose method label
	 * equals the target label of an enables interrelationship in t. The returned vector holds only
	 * the POSED events for targets that have an agent.
	 */
	public Vector generateCommitment(Taems t){
	    Vector commitments = new Vector();
	    Schedule s = t.getFirstSchedule();
	    Enumeration enumOfNLE = t.findNodes(new EnablesInterrelationship());
        //iterate over all enables interrelationships
        while(enumOfNLE.hasMoreElements()){
            EnablesInterrelationship NLE =
              (EnablesInterrelationship)enumOfNLE.nextElement();
            Enumeration e = s.getElements();
            while (e.hasMoreElements()) {
                ScheduleElement schElement = (ScheduleElement)e.nextElement();
                Method m = schElement.getMethod();
                // Matching is by label, so every schedule element with that label yields its own
                // commitment.
                if(NLE.getTo().getLabel().equals(
                      m.getLabel())){
                    String typeOfProtocol="";
                    Taems ta =new Taems(); //taems structure
                    Vector v =new Vector(); //vector containing the Methods in TSE commitment
                    // The target's scheduled start time becomes the commitment's time value intDL,
                    // because the target must be enabled before it starts.
                    int intDL = schElement.getStart();

                      //commitment quality calculations --start
                    Taems taemsAux= (Taems)super.conditioned.clone();
                    taemsAux.setScheduleVector(new Vector());
                    //need to find destMeth in the taemsAux structure
                    Method destMeth = (Method)taemsAux.findNode(m);
                    //we assume a non-qaf enabling interrelationship, ie, one which does not affect quality
                    //we remove the interrelatioships so we can prune the method w/out affecting the schedule
                    Enumeration affectingIRs;
                    // Both incoming and outgoing interrelationships are excised before the node is
                    // removed, so no remaining link refers to the deleted method.
                    affectingIRs = destMeth.getAffectingInterrelationships();
                    while(affectingIRs.hasMoreElements()){
                      Interrelationship inter=(Interrelationship)affectingIRs.nextElement();
                      inter.excise();
                    }
                    Enumeration affectedIRs;
                    affectedIRs = destMeth.getAffectedInterrelationships();
                    while(affectedIRs.hasMoreElements()){
                      Interrelationship inter=(Interrelationship)affectedIRs.nextElement();
                      inter.excise();
                    }
                    // The method is detached from its first supertask and from the structure,
                    // giving the plan as it would be without the enablement.
                    Task taskM = destMeth.firstSupertask();
                    taskM.removeSubtask(destMeth);
                    taemsAux.removeNode(destMeth);
                    // The utility of this pruned plan is the initiator's baseline if no commitment
                    // is made.
                    Taems tSx = evaluateTaems(taemsAux, true);
                    float noCommQuality = getSimpleQuality(tSx.getFirstSchedule());
                    noCommIniUtility = calcUtility(noCommQuality,tSx.getFirstSchedule());
                    log.log("generateCommitment: no comm ini quality = " + noCommQuality +
                           " no comm ini utility = " + noCommIniUtility,2,FAC_PS);

                         //commitment quality calculations ... calculate marginal quality
                    float commQuality = getSimpleQuality(s);
                    // The utility with the commitment is taken from the existing schedule s, which
                    // still contains the target method.
                    commIniUtility = calcUtility(commQuality, s);
                    log.log("generateCommitment: comm ini quality = " + commQuality +
                        " comm ini utility = " + commIniUtility,2,FAC_PS);
                    // The value used here is the full quality of s, not a difference from the
                    // pruned plan. It feeds the Commitment constructor.
                    float marginalQuality = commQuality;
                    if(marginalQuality < 0){
                          log.log("generateCommitment: marginal quality is "+marginalQuality +" !",0,FAC_PS);
                          System.exit(0);
                    }

                    // The same random ID is placed on the commitment and on its event, so replies
                    // can be matched back to this request.
                    long CID = State.getRandom().nextLong();
                    v.addElement(m.clone());
                    log.log("About to create commitment",0,FAC_PS);
                    // v holds a clone of the target method. The commitment runs from the
                    // interrelationship's agent to the target's agent.
                    Commitment com=new Commitment("SSE", "deadline", NLE.getAgent(),
                      NLE.getTo().getAgent(), v, 1, marginalQuality, -1, intDL, -1);
                    com.setAttribute("sourceMethodName",NLE.getFrom().getLabel());
                    com.setAttribute("destMethodName",NLE.getTo().getLabel());
                    // Recording imIni and the start time here is what lets processAccepted and
                    // processRejectedFrmResp report results later.
                    imIni = true;
                    negStartTime = ((Integer)state.getProperty("Time")).intValue();
                    log.log("Commitment created",0,FAC_PS);
                    // When the interrelationship has a cost, its maximum becomes the commitment's
                    // quantity; otherwise the quantity is left as constructed.
                    if(NLE.getCost() == null){
                        log.log("NLE Cost is null!",0,FAC_PS);
                    }else{
                        com.setQuantity(NLE.getCost().calculateMax());
                    }
                    com.setID(CID);
                    ta.addCommitment(com);
                    // A target without an agent only logs the other protocol name; no event is
                    // created, so that commitment is dropped.
                    if(NLE.getTo().getAgent() != null){
                      log.log("Creating SSEnablesIni evt",0,FAC_PS);
                      typeOfProtocol = "SSEnablesIni";
                      log.log("Using Single Shot Enables for "+
                              NLE.getTo().getLabel()+
                              " ("+NLE.getTo().getAgent().getLabel()+")",
                              2, FAC_PS);
                      CoordinateEvent ce = new CoordinateEvent(this, typeOfProtocol, CoordinateEvent.POSED, ta);
                      commitments.addElement(ce);
                      ce.setCoordinateID(CID);
                      // Links the event to the schedule element that triggered it, through an
                      // inherited method.
                      addCoordinateEvent(schElement,ce);
	                  log.log("Single Shot Comm created",0,FAC_PS);
                    }else{
                      typeOfProtocol = "new_dsharp_request";
	                  log.log("Using DSharp for "+
                              NLE.getTo().getLabel(),
                              2, FAC_PS);
                    }
                }
            }
        }
        // The count covers posed events, not every commitment built.
        log.log("Coordinating over "+ commitments.size()+
                   " NLEs",2,FAC_PS);
        return commitments;
    }

    /**
     * Runs on the initiator when the responder accepts. Combined utility sums both sides. Example:
     * origResp 2 plus noCommIni 3 gives combOrig 5; commResp 1.5 plus commIni 4 gives combComm
     * 5.5; the marginal is 0.5. The two attributes must hold Float values, as processEvalComm
     * stores them.
     */
    public void processAccepted(CoordinateEvent ce){
        Commitment com;
        Taems t = ce.getTaems(); //taems structure
        log.log("processAccepted: taems struc created",2,FAC_PS);
        com = t.getCommitment();
        origRespUtility = ((Float)com.getAttribute("origRespUtility")).floatValue();
        commRespUtility = ((Float)com.getAttribute("commRespUtility")).floatValue();

        float combOrigUtility = origRespUtility + noCommIniUtility;
        float combCommUtility = commRespUtility + commIniUtility;
        float combMargUtility = combCommUtility - combOrigUtility;
        int negEndTime = ((Integer)state.getProperty("Time")).intValue();
        // Elapsed "Time" since generateCommitment posed the commitment.
        int negDuration = negEndTime-negStartTime;

        log.log("processAccepted: combOrigUtility = "+combOrigUtility,2,FAC_PS);
        log.log("processAccepted: combCommUtility = "+combCommUtility,2,FAC_PS);
        if(imIni){
           try{
             // Each outcome appends one space-separated line: iters, roundA, roundB, Acc or Rej,
             // the combined original, committed and marginal utilities, and the duration.
             result = new FileWriter("SEresults",true);
             result.write(
                iters + " " + roundA + " " + roundB +
                " Acc " + combOrigUtility + " " + combCommUtility +
                " " + combMargUtility + " " + negDuration + "\n");
             result.close();
           }catch(IOException e){
             log.log("IOException",2,FAC_PS);
           }

        }
       log.log("processAccepted: comm created",2,FAC_PS);

       //add comm commitment to conditioned schedule
       if(conditioned == null){
          log.log("processAccepted: conditioned is null!!",0,FAC_PS);
       }else{
          // The accepted commitment is recorded in conditioned, and the plan is otherwise left
          // unchanged.
          conditioned.addCommitment(com);
       }
    }//processAccepted

    /**
     * Runs on the initiator after a rejection. It records the outcome, then drops the enabled
     * method from its own plan.
     */
    public void processRejectedFrmResp(CoordinateEvent ce){

       Taems t = ce.getTaems(); //taems structure
       Commitment com;
       com = t.getCommitment();  //back at negotiation initiator

       origRespUtility = ((Float)com.getAttribute("origRespUtility")).floatValue();
       commRespUtility = ((Float)com.getAttribute("commRespUtility")).floatValue();

       float combOrigUtility = origRespUtility + noCommIniUtility;
       float combCommUtility = 0;
       float combMargUtility = 0;
       // Here -1 means the responder had no usable schedule with the commitment. The combined
       // committed utility then equals the original, and the marginal stays 0.
       if(commRespUtility == -1){
           //no schedule with comm calc
           combCommUtility = combOrigUtility;
       }else{
           combCommUtility = commRespUtility + commIniUtility;
           combMargUtility = combCommUtility - combOrigUtility;
       }
       int negEndTime = ((Integer)state.getProperty("Time")).intValue();
       int negDuration = negEndTime-negStartTime;

       log.log("processRejected: combOrigUtility = "+combOrigUtility,2,FAC_PS);
       log.log("processRejected: combCommUtility = "+combCommUtility,2,FAC_PS);
       if(imIni){
           try{
             result = new FileWriter("SEresults",true);
             result.write(
                iters + " " + roundA + " " + roundB +
                " Rej " + combOrigUtility + " " + combCommUtility +
                " " + combMargUtility + " " + negDuration + "\n");
             result.close();
           }catch(IOException e){
             log.log("IOException",2,FAC_PS);
           }
       }

       //We assume a non-qaf enabling interrelationship, ie, one which does not affect
       //quality. We excise it and its dest method from the tSN
       Taems taemsAux=(Taems)conditioned.clone();
       taemsAux.setScheduleVector(new Vector());
       Method dummy = new Method();
       dummy.setLabel((String)com.getAttribute("destMethodName"));
       Method destMeth = (Method)taemsAux.findNode(dummy);
       //Now remove the dest Method and interrelationship
       Enumeration affectingIRs;
       affectingIRs = destMeth.getAffectingInterrelationships();
       while(affectingIRs.hasMoreElements()){
         Interrelationship inter=(Interrelationship)affectingIRs.nextElement();
         inter.excise();
       }
       Enumeration affectedIRs;
       affectedIRs = destMeth.getAffectedInterrelationships();
       while(affectedIRs.hasMoreElements()){
         Interrelationship inter=(Interrelationship)affectedIRs.nextElement();
         inter.excise();
       }
       Task taskM = destMeth.firstSupertask();
       taskM.removeSubtask(destMeth);
       taemsAux.removeNode(destMeth);
       //And evaluate the resulting aux Taems Structure
       Taems tSx = evaluateTaems(taemsAux, true);
       if(tSx == null){
         log.log("processRejectedFrmResp: tSx is null!!",0,FAC_PS);
       }else{
         // conditioned is replaced by the pruned, re-evaluated plan. When evaluation returns null,
         // conditioned keeps the method.
         conditioned = tSx;
         float quality = getSimpleQuality(tSx.getFirstSchedule());
         log.log("processRejectedFrmResp: utility of sched without comm: "+quality,2,FAC_PS);
       }
   }

    /**
    * called when the agent receives a request to consider an commmitment.
    * It ends the agent's status as `negotiating`.
    * It must fire an accepted or reject CE event.
    *
    */
    public void processEvalComm(CoordinateEvent ce){
        boolean accept = false;
        boolean found = false;
        ScheduleElement schElement = null;
        Method m = null;
        Schedule s = null;
        Taems taemsAux2 = null;
        log.log("Processing the "+ce.getType()+" event.",3);
        Taems t = ce.getTaems(); //taems structure
        Commitment com;
        com = t.getCommitment();
        //get the method Name
        if(!com.hasAttribute("sourceMethodName")){
            log.log("processEvalTSE: no sourceMethodName attribute!"+com,0,FAC_PS);
            // This path fires a new event, while the other rejections reuse ce.
            CoordinateEvent evt = new CoordinateEvent(this,"Rejected",CoordinateEvent.REJECTED,t);
            evt.setCoordinateID(com.getID());
            startFireEvent(evt);
            isNegotiating = false;
            return;
        }
        String sourceMethodName=(String)com.getAttribute("sourceMethodName");

        Method dummy = new Method();
        dummy.setLabel(sourceMethodName);
        // The source method is looked up by label in the responder's current plan; if it is
        // absent, the process exits.
        m = (Method)conditioned.findNode(dummy);
        if(m==null){
            log.log("processEvalTSE: method with name "+sourceMethodName+
                " not found in taems structure !",0,FAC_PS);
            System.exit(0);
        }

         float expectedQualityNoComm;
            // Baseline utility of the current plan, before any commitment.
            expectedQualityNoComm = getSimpleQuality(conditioned.getFirstSchedule());
            origRespUtility = calcUtility(expectedQualityNoComm, conditioned.getFirstSchedule());
            log.log("processEvalComm: expectedQualityNoComm = " + expectedQualityNoComm,2,FAC_PS);

        // create a dummy enabling method, add it to the enablee and calculate the schedule.
        if(!found){
            // The commitment is modelled as a new method commMeth with one outcome. Its duration
            // and cost distributions are built from 0 and its quality from the commitment's
            // minimum quality. It hangs under the root task and is joined to the source method by
            // a new enables interrelationship.
            Taems taemsAux= (Taems)conditioned.clone();
            taemsAux.setScheduleVector(new Vector());
            Method commMeth = new Method();
            commMeth.setLabel("CommMeth"+ com.getLabel());
            Outcome outc = new Outcome("outc"+com.getLabel());
            outc.setDuration(new Distribution(0,1));
            outc.setQuality(new Distribution(com.getMinimumQuality(),1));
            outc.setCost(new Distribution(0,1));
            commMeth.addOutcome(outc);
            //need to find m in the taemsAux structure
            Method dummy2 = new Method();
            dummy2.setLabel(sourceMethodName);
            Method sourceMeth = (Method)taemsAux.findNode(dummy2);
            Task root = taemsAux.getNode();

            log.log("processEvalTSE: root task is "+root.getLabel(),2,FAC_PS);
            root.addSubtask(commMeth);
            EnablesInterrelationship enables = new EnablesInterrelationship();
            enables.setLabel("enable"+com.getLabel());
            enables.setCost(new Distribution(0,1));
            enables.setDelay(new Distribution(0,1));
            enables.setDuration(new Distribution(0,1));
            //should we set the interrelationship to be local to avoid unnecessary
            //communication? ... yes
            enables.setAgent(root.getAgent());
            sourceMeth.addInterrelationship(enables,commMeth);
            // Giving the source method the commitment's deadline forces the new schedule to meet
            // it.
            sourceMeth.setDeadline(com.getDeadline());
            taemsAux2 = evaluateTaems(taemsAux,true);
            s = taemsAux2.getFirstSchedule();
            // If no schedule exists, the commitment is rejected. commRespUtility is sent as -1,
            // which processRejectedFrmResp reads as "no schedule with the commitment".
            if(s == null){
                //no schedule possible...
                log.log("processEvalTSE: commitment rejected - no schedule possible",2,FAC_PS);
                com.setAttribute("origRespUtility", new Float(origRespUtility));
                com.setAttribute("commRespUtility", new Float(-1));
                Taems infoTaems = new Taems();
                infoTaems.addCommitment(com);
                ce.setType("Rejected");
                ce.setTaems(infoTaems);
                ce.setID(CoordinateEvent.REJECTED);
                ce.setCoordinateID(com.getID());
                startFireEvent(ce);
                isNegotiating = false;
                return;
            }

            // see if sourceMethName in the selected schedule
            boolean sourceInSched=false;
            // Stops at the first element whose method label is the source method. That element is
            // kept in schElement for the log lines below.
            Enumeration schedEls = s.getElements();
            //iterate over all methods in the schedule
            while(schedEls.hasMoreElements()){
                ScheduleElement schEl = (ScheduleElement)schedEls.nextElement();
                if(schEl.getMethod().getLabel().equals(sourceMethodName)){
                       schElement = schEl;
                       sourceInSched=true;
                }
                if(sourceInSched){break;}
            } // end iteration over schedule elements
            // A schedule that leaves out the source method cannot honour the commitment, so it is
            // rejected with the same -1 marker.
            if(!sourceInSched){
                //enabler method not in the schedule...
               log.log("processEvalTSE: commitment rejected - best schedule does not have enabler method "+ sourceMethodName ,2,FAC_PS);
               com.setAttribute("origRespUtility", new Float(origRespUtility));
               com.setAttribute("commRespUtility", new Float(-1));
               Taems infoTaems = new Taems();
               infoTaems.addCommitment(com);
               ce.setTaems(infoTaems);
               ce.setType("Rejected");
               ce.setID(CoordinateEvent.REJECTED);
               ce.setCoordinateID(com.getID());
               startFireEvent(ce);
               isNegotiating = false;
               return;
            }
        }// end create comm meth

        if(found){
            log.log("processEvalTSE: source method "+
                           schElement.getMethod().getLabel() +
                           " found in a precalculated schedule, its finish time is "+
                           schElement.getFinish(),2,FAC_PS);
        }else{
            log.log("processEvalTSE: source method "+
                           schElement.getMethod().getLabel() +
                           " not found in a precalculated schedule, its finish time is "+
                           schElement.getFinish(),2,FAC_PS);
        }

        float expectedQualityComm;
        expectedQualityComm = getSimpleQuality(s);
        log.log("processEvalComm: expectedQualityComm with comm qual = " + expectedQualityComm,2,FAC_PS);
        // The quality of commMeth is counted by getSimpleQuality but is not real work. Example:
        // schedule quality 10 with minimum quality 2 leaves 8.
        expectedQualityComm = expectedQualityComm - com.getMinimumQuality();
        log.log("processEvalComm: expectedQualityComm without comm qual = " + expectedQualityComm,2,FAC_PS);

        commRespUtility = calcUtility(expectedQualityComm, s);
        log.log("processEvalComm: commRespUtility = " + commRespUtility,2,FAC_PS);
        log.log("processEvalComm: origRespUtility = " + origRespUtility,2,FAC_PS);
        // Ties accept. Example: commRespUtility 1.2 against origRespUtility 1.2 gives acceptance,
        // while 1.1 gives rejection.
        if(commRespUtility >= origRespUtility ){
           accept = true;
        }

       if(accept){
            log.log("processEvalComm: commitment accepted",2,FAC_PS);
            // The rescheduled structure becomes conditioned, so the responder's plan now includes
            // commMeth and the source deadline.
            if(taemsAux2 != null){
               conditioned = taemsAux2;
            }
            conditioned.addCommitment(com);
            // Both utilities are attached so the initiator can combine them with its own.
            com.setAttribute("origRespUtility", new Float(origRespUtility));
            com.setAttribute("commRespUtility", new Float(commRespUtility));
            Taems infoTaems = new Taems();
            infoTaems.addCommitment(com);
            ce.setTaems(infoTaems);
            ce.setType("Accepted");
        }else{
            com.setAttribute("origRespUtility", new Float(origRespUtility));
            com.setAttribute("commRespUtility", new Float(commRespUtility));
            Taems infoTaems = new Taems();
            infoTaems.addCommitment(com);
            ce.setTaems(infoTaems);
            log.log("processEvalComm: commitment rejected",2,FAC_PS);
            ce.setType("Rejected");
        }
        // The incoming event object itself is refired as the reply, carrying only the commitment
        // and the commitment's ID.
        ce.setID(0);
        ce.setCoordinateID(com.getID());
        startFireEvent(ce);
        isNegotiating = false;
        return;
    }

    public void coordinateEventReceived(CoordinateEvent e){
        log.log("commitmentEventReceived: "+e,2,FAC_PS);
        // The switch on the event ID only logs; actual handling is chosen by the type string
        // below.
        switch (e.getID()){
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
        boolean typeFound = false;
        // The type checks are independent ifs on different strings, so at most one handler runs.
        // processEvalComm clears isNegotiating itself; the two reply types clear it here.
        if(e.getType().equals("EvalComm")){
          log.log("commitmentEventReceived type EvalComm"+e.getID(),2,FAC_PS);
          processEvalComm(e);
          typeFound = true;
        }
        if(e.getType().equals("Accepted")){
          log.log("commitmentEventReceived type Accepted"+e.getID(),2,FAC_PS);
          processAccepted(e);
          isNegotiating = false;
          typeFound = true;
        }
        if(e.getType().equals("RejectedFrmResp")){
          log.log("commitmentEventReceived type RejectedFrmResp"+e.getID(),2,FAC_PS);
          processRejectedFrmResp(e);
          isNegotiating = false;
          typeFound = true;
        }
        if(!typeFound){
          log.log("commitmentEventReceived type Unknown: "+e.getID(),2,FAC_PS);
        }
      }


	/**
	 * Sums the average quality of the first outcome of every scheduled method, ignoring any other
	 * outcomes. An empty schedule gives 0, and each method needs at least one outcome or
	 * nextElement throws.
	 */
	private float getSimpleQuality(Schedule s){
    float quality;
    quality = 0;
    Enumeration e = s.getElements();
    while (e.hasMoreElements()) {
        ScheduleElement schElement = (ScheduleElement)e.nextElement();
        Method m = schElement.getMethod();
        Outcome outc = (Outcome)m.getOutcomes().nextElement();
        Distribution qual = outc.getQuality();
        quality = quality + qual.calculateAvg();
    }// while enumeration
    return quality;
  }

	/**
	 * Weighted sum of three normalized gains taken from conditioned's schedule criteria, whichever
	 * plan s belongs to. It returns 0 if s, its cost or its duration is null. Example: quality 6
	 * against threshold 10 gives 0.6; cost average 5 against 20 gives 0.75; duration average 50
	 * against 100 gives 0.5; with all goodness weights 1 the utility is 1.85.
	 */
	private float calcUtility(float quality, Schedule s ){
		  Criteria crit;
        float qualityGain, costGain, durationGain;
        float utility;
        if(s == null){
           return 0;
        }
        if(s.getCost()==null){
           return 0;
        }
        if(s.getDuration()==null){
           return 0;
        }
		  crit = conditioned.getScheduleCriteria();
		  qualityGain = quality/crit.getQualityThreshold();
		  // Cost and duration gains are positive when below threshold and negative when above it,
		  // so exceeding a threshold lowers utility.
		  costGain =
		     ((crit.getCostThreshold() - s.getCost().calculateAvg()) /
		      crit.getCostThreshold());
		  durationGain = (crit.getDurationThreshold() - s.getDuration().calculateAvg()) /
		           crit.getDurationThreshold();
		  utility =
         qualityGain*crit.getGoodnessQuality() +
			   costGain*crit.getGoodnessCost() +
        	   durationGain*crit.getGoodnessDuration();
       return utility;
	}

}//SEnableProblemSolver
