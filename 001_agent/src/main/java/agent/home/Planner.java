/*
 * Picks one task out of a TAEMS structure and returns a labelled copy of its conditional view.
 * getValidPlans keeps leaf tasks that pass two checks: their COM_ attributes must meet the
 * structure's first commitment, and their other attributes must be met by the table from
 * setPreConditions. getBestPlans then takes the valid task with the highest COM_minimum_qual.
 * planTaems fetches that label's structure from PreprocessTaemsReader and tags every node with a
 * per-call number. setPreConditions must come before planning, because the precondition test reads
 * the table directly.
 */
package agent.home;

import agent.mass.PreprocessTaemsReader;
import agent.mass.State;
import agent.simplest.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import taems.Commitment;
import taems.Node;
import taems.Taems;
import taems.Task;

public class Planner
{
  protected PreprocessTaemsReader ppTaemsReader;
  protected Log log;
  protected State state;
  /**
   * Maps each precondition attribute name to an Integer for the available amount; it is compared
   * against a plan's required Integer of the same name.
   */
  protected Hashtable preConditions;
  int FAC_PS;
  /**
   * Bumped once per planTaems call before use, so the first returned structure carries suffix _1.
   */
  protected int ID_number = 0;

  // Planner returns the Task that matches best the Preconditions and the commitment
  public Planner(Log localLog, int localFAC_PS, State localState, PreprocessTaemsReader localPpTaemsReader)
  {
    super();

    this.log = localLog;
    this.state = localState;
    this.FAC_PS = localFAC_PS;
    this.ppTaemsReader = localPpTaemsReader;
  }

  public void setPreConditions (Hashtable pre)
  {
    preConditions = pre;
  }

  // Test validity of subtask
  public boolean testCommitmentCompliance (Task plan, Commitment commit)
  {
    // Scans the plan's attribute names and stops at the first failure. Names starting with COM_ in
    // any letter case are checked against the commitment, and all other names are skipped here.
    Enumeration planPreConditions;
    boolean isPlanValid = true;
    int actualValue;
    int requiredValue;
    float actualFValue;
    float requiredFValue;
    Object preCondName;
    String param;

    planPreConditions = plan.getAttributes();

    // Assuming no precondition, isPlanValid won't be changed... make test on nodes missing from vector
    while (planPreConditions.hasMoreElements() && isPlanValid)
    {
      preCondName = planPreConditions.nextElement();

      if (((String)(preCondName)).regionMatches(true, 0, "COM_", 0, 4))
      {
        param = ((String)preCondName).substring(4);

        log.log ("....Testing commitment requirement : " + param , 0, FAC_PS);

        // minimum_qual must be a Float of at least the commitment's minimum quality; duration must
        // be an Integer no larger than its deadline. For example, a duration of 12 against a
        // deadline of 10 fails. Other COM_ names, such as COM_cost, are logged and accepted.
        if (param.equals("minimum_qual"))
        {
          requiredFValue = commit.getMinimumQuality();
          actualFValue = ((Float)(plan.getAttribute(preCondName))).floatValue();

          if (actualFValue < requiredFValue)
          {
            log.log ("-----> invalid : quality " + actualFValue + " (needed " + requiredFValue + ")", 0, FAC_PS);
            isPlanValid = false;
          }
        }
        if (param.equals("duration"))
        {
          requiredValue = commit.getDeadline();
          actualValue = ((Integer)(plan.getAttribute(preCondName))).intValue();

          if (actualValue > requiredValue)
          {
            log.log ("-----> invalid : duration " + actualValue + " (needed " + requiredValue + ")", 0, FAC_PS);
            isPlanValid = false;
          }
        }
      }
    }

    if (isPlanValid)
    {
      log.log ("-----> valid", 0, FAC_PS);
    }
    else
    {
      log.log ("-----> invalid", 0, FAC_PS);
    }

    return isPlanValid;
  }


  // Test validity of subtask
  public boolean testPreConditionCompliance (Task plan)
  {
    Enumeration planPreConditions;
    boolean isPlanValid = true;
    int actualValue;
    int requiredValue;
    Object preCondName;

    planPreConditions = plan.getAttributes();

    // Assuming no precondition, isPlanValid won't be changed... make test on nodes missing from vector
    while (planPreConditions.hasMoreElements() && isPlanValid)
    {
      preCondName = planPreConditions.nextElement();

      // Checks only attributes without the COM_ prefix, the reverse of testCommitmentCompliance.
      if (! ((String)(preCondName)).regionMatches(true, 0, "COM_", 0, 4))
      {
	log.log ("....Testing precond : " + preCondName , 0, FAC_PS);
	// A required name missing from preConditions fails the plan. If it is present, the available
	// value must be at least the required one: needing 3 with 2 available fails.
	if (! preConditions.containsKey (preCondName))
	  isPlanValid = false;

        if (preConditions.containsKey (preCondName))
	  {
	    requiredValue = ((Integer)(plan.getAttribute(preCondName))).intValue();
	    actualValue = ((Integer)(preConditions.get (preCondName))).intValue();

	    if (actualValue < requiredValue)
	      {
		isPlanValid = false;
		log.log ("-----> invalid : " + preCondName + " " + actualValue + " (needed " + requiredValue + ")", 0, FAC_PS);
	      }
	  }
      }
    }

    if (isPlanValid)
      {
	log.log ("-----> valid", 0, FAC_PS);
      }
    else
      {
	log.log ("-----> invalid", 0, FAC_PS);
      }

    return isPlanValid;
  }


  // Get valid plans
  public Vector getValidPlans (Taems planStructure) {
    // Initialization
    Vector listValidPlans = new Vector();
    Task plan;
    Enumeration possiblePlans = planStructure.findNodes(new Task());
    Enumeration commitments = planStructure.getCommitments();
    Commitment commit;
    boolean isPlanValid;

    // Only the first commitment is used; without one, an empty vector is returned.
    if (!commitments.hasMoreElements()) {
      log.log ("Error in call of getValidPlans : no commitment specified", 0, FAC_PS);
      return listValidPlans;
    }
    commit = (Commitment) commitments.nextElement();

    // main loop
    while (possiblePlans.hasMoreElements()) {
      isPlanValid = true;
      plan = (Task) possiblePlans.nextElement();
      log.log ("Testing validity of plan : " + plan.getLabel(),
        0, FAC_PS);

      // Tasks with subtasks are rejected, but both compliance tests still run on them, so their
      // log lines appear anyway.
      if (plan.hasSubtasks())
      {
        isPlanValid = false;
      }
      if(!testCommitmentCompliance(plan, commit))
      {
      	isPlanValid = false;
      }

      if (!testPreConditionCompliance(plan))
      {
	isPlanValid = false;
      }

      if (isPlanValid)
      {
        log.log ("Plan " + plan.getLabel() + " is valid",
          3, FAC_PS);
        listValidPlans.addElement (plan);
      }
      else
      {
        log.log ("Plan " + plan.getLabel() + " is not valid",
          3, FAC_PS);
      }
    }
    return (listValidPlans);
  }
  /**
   * Always returns a vector of exactly one task. Only a strictly higher quality replaces the
   * current best, so for qualities 2.0, 5.0, 5.0 the second task wins. If no task scores above 0,
   * including an empty input, the result is a fresh unlabelled Task. Cost and duration are stored
   * with the best task but do not affect the choice.
   */
  public Vector getBestPlans (Vector listPlans)
  {
    Task plan;
    Task bestPlan = new Task();
    boolean isNewBestPlan = false;
    Vector listBestPlans = new Vector();

    float quality = 0;
    int cost = 1000;
    int duration = 1000;

    float best_quality = 0;
    int best_cost = 1000;
    int best_duration = 1000;

    log.log ("Sorting plans", 4, FAC_PS);

    Enumeration validPlans = listPlans.elements();
    while (validPlans.hasMoreElements())
    {
      isNewBestPlan = false;

      plan = (Task) validPlans.nextElement();

      if (plan.hasAttribute("COM_minimum_qual"))
      {
        // When a plan lacks an attribute, the previous plan's value carries over.
        quality = ((Float)plan.getAttribute("COM_minimum_qual")).floatValue();
      }
      if (plan.hasAttribute ("COM_cost"))
      {
        cost = ((Integer)plan.getAttribute("COM_cost")).intValue();
      }
      if (plan.hasAttribute("COM_duration"))
      {
        duration = ((Integer)plan.getAttribute("COM_duration")).intValue();
      }
      if (quality > best_quality)
      {
        isNewBestPlan = true;
      }
      if (isNewBestPlan)
      {
        log.log ("Plan " + plan.getLabel() + " is new Best Plan",
          5, FAC_PS);
        bestPlan = plan;
        best_quality = quality;
        best_cost = cost;
        best_duration = duration;
      }
    }
    log.log ("Best Plan : " + bestPlan.getLabel(), 4, FAC_PS);
    listBestPlans.addElement (bestPlan);

    return listBestPlans;
  }
  /**
   * Appends "_" and the ID to every node label, so "Fan" with ID 3 becomes "Fan_3"; calling it
   * twice on the same structure stacks the suffixes.
   */
  public void idTaems (Taems plan, int ID)
  {
    Node element;

    Enumeration allNodes = plan.getAllNodes();
    while (allNodes.hasMoreElements())
    {
      element = (Node) allNodes.nextElement();
      element.setLabel (element.getLabel() + "_" + ID);
    }

  }
  public Taems planTaems (Taems planStructure) {
    Taems result = new Taems();

    ID_number++;

    Vector listValidPlans = getValidPlans (planStructure);
    Vector listBestPlans = getBestPlans (listValidPlans);
    // getBestPlans always returns one element, so firstElement succeeds even when no plan was
    // valid.
    String Label = ((Task) listBestPlans.firstElement()).getLabel();

    // Get the plan structure for the chosen label
    Hashtable ht = new Hashtable();
    // The Label and View keys tell makeTaemsStructure which task to rebuild and that the
    // Conditional view is wanted.
    ht.put ("Label", Label);
    ht.put ("View", "Conditional");

    result = ppTaemsReader.makeTaemsStructure (ht);
    idTaems (result, ID_number);
    log.log ("Planner returning TAEMS structure : " + result.toString(), 
      3, FAC_PS);

    return result;
  }
}
