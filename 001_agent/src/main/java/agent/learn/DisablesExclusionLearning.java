package agent.learn;

import agent.simplest.Log;
import agent.simplest.State;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/*
 Learns disables relationships from the schedule: every method scheduled before
 a method that achieved quality is recorded as not disabling it.
*/
public class DisablesExclusionLearning implements Serializable
{
    /**
     * Learns that methods run before a method that achieved quality do not disable it.
     */
    ThreeHash nles_DB;
    LearnControl learnControl;
    protected Log log;
    protected int FAC_LEARN = Learning.FAC_LEARN;

    /**
	 * The instantiate method for the DisablesExclusionLearning class 
	 * <br><br>
	 * @param in_nles_DB takes object of the learning component
	 * @param in_learnControl takes object of the learn control
	 * @see agent.learn.Learning
	 * @see agent.learn.LearnControl 
	 */
	public void Instantiate(ThreeHash in_nles_DB, LearnControl in_learnControl)
	{
		nles_DB = in_nles_DB;
		learnControl = in_learnControl;
		log = (Log)State.findComponent("Log");
		// Re-read here so that a facility ID assigned after construction is picked up.
		FAC_LEARN = Learning.FAC_LEARN;
	}

	/**
	 * The update method for this class. It is the main update function of the class.<br><br> 
	 * 
	 * <i>Note: this method is programmed in order to process methods names 
	 * comming in strings and not as LearnElemets.</i><br><br>
	 * 
	 * 
	 * @param n is a String and includes the current recognized bridge
	 * @param q is a double which represents the quality as a result of the invokation
	 * @param cleansched is a Vector which contains the current clean schedule whenever the sched
	 * qual is calculated. 
	 */
	public void update(String n, double q, Vector cleansched)
	{
		String status;
		Double conf;
		
		// Once n is reached this stays false, so only methods ahead of n in the schedule are
		// recorded. If n is absent from the schedule, every method counts as before it.
		boolean before = true;
			
		// Zero or negative quality teaches nothing.
		if(q>0)
		{
			Enumeration scheduled = cleansched.elements();
			
			String tmpname;
			
			while (scheduled.hasMoreElements()) 
			{
				ScheduleObj tmpsched = (ScheduleObj)scheduled.nextElement();
				tmpname = tmpsched.getName();
				
				if (tmpname.equals(n))
					before = false; 
				
				if (before)
				{
					// update bridge -> n
					Vector tmpvec = nles_DB.getEntry(n, tmpname, "disables");
					if (tmpvec!=null)
					{
						status = (String)tmpvec.elementAt(0);
						conf = (Double)tmpvec.elementAt(1);
						
						log.log(tmpname + " --> " + n + " : s="+status+" c="+conf,5,FAC_LEARN);
						// The entry is rewritten and the change flagged only when it differs from
						// status N with confidence 1.0, so repeated confirmations leave the flag
						// untouched.
						if(status.equals("X")||(conf.doubleValue()!=1.0))
						{
							learnControl.setNlestructChanged(true);
							nles_DB.setVectorPos(n, tmpname, "disables", 1, new Double(1.0));
							nles_DB.setVectorPos(n, tmpname, "disables", 0, "N");
						}
					}else
					{
						// A missing entry is created as not-disabling with confidence 1.0.
						learnControl.setNlestructChanged(true);
						nles_DB.setVectorPos(n, tmpname, "disables", 1, new Double(1.0));
						nles_DB.setVectorPos(n, tmpname, "disables", 0, "N");
					}
				}
			}
		}
	}
	
}
