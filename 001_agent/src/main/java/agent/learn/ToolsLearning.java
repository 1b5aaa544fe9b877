package agent.learn;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Methods are identified by their position in learnPropHandler.getAllMethods(), and Instantiate
 * must run before any other call.
 */
public class ToolsLearning implements Serializable
{
    LearnPropertyEventHandler learnPropHandler;

    public void Instantiate(LearnPropertyEventHandler in_learnPropHandler){
	
		learnPropHandler = in_learnPropHandler;
    }


    //cleans the scheduleobjects vector from 0 scheduleobjects put resulting elements into current
    //schedule and returns binary array
    public int [] cleanScheduleGetZero(Vector sched, Vector resultvec) {

	// Every method starts at 0, so the else branch only restates the default.
	int[] resultarray=new int[learnPropHandler.getAllMethods().size()];
	Enumeration e=sched.elements();
	
	while(e.hasMoreElements())
	    {
		ScheduleObj tmpobj=(ScheduleObj) e.nextElement();
		if((tmpobj!=null) && (tmpobj.getQuality()>0.0))
		    {
			resultvec.addElement(tmpobj);
			resultarray[learnPropHandler.getAllMethods().indexOf(tmpobj.getName())]=1;
		    }
		//take an unoccuring method on the schedule
		else if (tmpobj!=null)
		    resultarray[learnPropHandler.getAllMethods().indexOf(tmpobj.getName())]=0;
	    } //iterate through the schedule objects
	return resultarray;
    } //clean up schedule



    // CLEAN SCHEDULE SAME WITHOUT BINARY ARRAY
    public void cleanSchedule(Vector sched, Vector resultvec){ //iterate through the schedule objects, skipping null or zero quality
	Enumeration e = sched.elements();
	while(e.hasMoreElements())
	    {
		ScheduleObj tmpobj=(ScheduleObj) e.nextElement();
		if((tmpobj!=null) && (tmpobj.getQuality()>0.0))
		    {
			resultvec.addElement(tmpobj);
		    }
	    }
    } // clean schedule


    /**
     * Only the first pos entries are considered; pos must not be larger than sched.size().
     */
    public void cleanUptoSchedule(Vector sched, int pos, Vector resultvec){
	Vector tmpvec=new Vector();

	for(int k=0;k<pos;k++)
	    tmpvec.addElement(sched.elementAt(k));
	cleanSchedule(tmpvec,resultvec);
    } //clean up to schedule




    /**
     * Result: every method except the one at pos, minus those already scheduled with positive
     * quality before pos.
     */
    public void restSchedule(Vector sched,int pos,Vector restschedule){
	//gets the rest of the schedule (not fixed)

	Vector cleansched=new Vector();
	cleanUptoSchedule(sched,pos,cleansched);
	String n=((ScheduleObj)sched.elementAt(pos)).getName();
	Enumeration methods = learnPropHandler.getAllMethods().elements();
	while(methods.hasMoreElements())
	    {
		String mx=(String) methods.nextElement();
		if(!mx.equals(n))
		    restschedule.addElement(mx);
	    }
	Enumeration scheduled=cleansched.elements();
	while(scheduled.hasMoreElements())
	    {
		ScheduleObj tmpsched=(ScheduleObj) scheduled.nextElement();
		if(!tmpsched.getName().equals(n))
		    restschedule.removeElement(tmpsched.getName());
	    }
    }
}
