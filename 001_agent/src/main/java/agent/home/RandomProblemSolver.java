/*
 * Runs a scheduled task structure and records the qualities it earns, on top of
 * MyBasicProblemSolver's scheduling and coordination. begin() turns on AutoExecute and opens a
 * per-agent data file. invokeScheduler() fills the schedule vector with method labels, and
 * actionCompleted() removes the first label each time an action finishes. On each pulse(), queued
 * coordination is replayed, the schedule is logged, and a new schedule is made if none exists and
 * nothing is executing, or if the reset flag is set. Once the schedule vector is empty, the
 * qualities are written and the schedule is cleared.
 */
package agent.home;

import agent.mass.ProblemSolver;
import agent.mass.SimpleTaemsReader;
import agent.mass.TaemsAction;
import agent.negotiation.MyBasicProblemSolver;
import agent.simplest.ActionEvent;
import agent.simplest.Execute;
import agent.simplest.PropertyEvent;
import agent.simplest.State;

import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import taems.Method;
import taems.Schedule;
import taems.ScheduleElement;
import taems.Taems;

public class RandomProblemSolver extends MyBasicProblemSolver
{  
  /**
   * Stays null if the file could not be opened, so every later write and close checks it first.
   */
  protected FileWriter datafile; 
  protected SimpleTaemsReader reader;

  public void begin()
  {
    reader = (SimpleTaemsReader)State.findComponent("SimpleTaemsReader");
    // Execute runs the schedule (MyBasicProblemSolver turned that off)
    state.setProperty("AutoExecute", new Boolean(true));
    String filename = (String)state.getProperty("Name");
    if (filename == null)
      filename = "default";
    log.log("Using " + filename + ".dat ", 1);
    try
    {
      // On failure only a log line is written, and the agent goes on without a data file.
      datafile = new FileWriter(filename+".dat");
    }
    catch (IOException e)
    {
      log.log("error can't open this file "+filename+".dat ", 1);
    }
  }

  public void end()
  {
    if (datafile != null)
    {
      try
      {
    	  datafile.close();
      }
      catch (IOException e)
      {
        log.log("error can't close this file ", 1);
      }
    }
  }


  public void pulse()
  {
    int time = ((Integer)(state.getProperty("Time"))).intValue();


    // call coordinate again
    if (coordinateQueue != null && coordinateQueue.size()!=0)
    {
      callFSMCoordinate(coordinateQueue);
      // The queue is cleared after it is replayed, so the same entries are not sent again on the
      // next pulse.
      coordinateQueue.removeAllElements();
    }


    if (schedule != null && schedule.size()>0)
    {
      Enumeration e = conditioned.getFirstSchedule().getElements();
      String print = "";
      while (e.hasMoreElements())
      {
        ScheduleElement schElement = (ScheduleElement)e.nextElement();
	print+="["+schElement.getStart()+" - "+schElement.getLabel();
        if (checkCoordinationOk(schElement))
          print+=" (GREEN)";
	else
	  print+=" (NOT GOOD)";
	print+=" - "+schElement.getFinish()+"] ";
      }
      log.log(print,2,FAC_PS);

      // check if we see a problem in the schedule
      ScheduleElement se = conditioned.getFirstSchedule().getNextTask(time);
      log.log("Next task : " + se,2,FAC_PS);

      // The warning fires only one tick before a task starts, for example at time 9 for a task
      // starting at 10.
      if (se!=null && (time == se.getStart()-1))
      {
	if (!checkCoordinationOk(se)) 
          log.log("Coordination not finished, I couldn't delay the task",0,FAC_PS);
      }
    }

    // invoke a reschedule unless we have a task being executed right now
    if (((schedule == null && !execute.isExecuting()) || reset))
    {
      // The flag is cleared before scheduling, so one reset request causes exactly one reschedule.
      reset = false;
      invokeScheduler(false);
    }


    // write the qualities to the data file once everything is finished
    if (schedule != null && schedule.size()==0)
    {
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(2);

      String print = " Q Total\t";
      // The first column is the whole structure's quality, followed by one column per scheduled
      // method in schedule order.
      String result = "  "+conditioned.getNode().getCurrentQuality()+"\t";

      Enumeration e = conditioned.getFirstSchedule().getElements();
      while (e.hasMoreElements())
      {
        ScheduleElement schElement = (ScheduleElement)e.nextElement();
	print+= schElement.getLabel()+"\t";
        result+= schElement.getMethod().getCurrentQuality()+"\t";   
      }
      if (datafile != null)
      {
        try
        {
	  datafile.write(print+"\n");
	  datafile.write(result+"\n");
          datafile.flush();
        }
        catch (IOException ie)
        {
          log.log("error can't write this file ", 1);
        }
      }

      // export if we are done
      reader.makeAllStructures();
      // A null schedule lets the next pulse call invokeScheduler again once execute reports that
      // it is idle.
      schedule = null;
      return;
    }
  }


  public boolean invokeScheduler(boolean rescheduling)
  {
    conditioned = (Taems)state.getProperty("ConTaemsTask");

    // If the scheduler returns null, the method returns false and the current schedule and
    // conditioned structure stay as they are.
    Vector scheduleList = scheduler.scheduleTaems(conditioned, rescheduling);

    if (scheduleList != null)
    {
      scheduleNumber=0;
      conditioned.setScheduleVector(scheduleList);

      // The first task starts 2*TIMEOUT+1 ticks from now, so with Time 100 and TIMEOUT 5 it starts
      // at 111, leaving time for coordination.
      int time = ((Integer)(state.getProperty("Time"))).intValue()+2*TIMEOUT+1;
      schedule = null;
      Schedule s = conditioned.getFirstSchedule();
      log.log("Setting schedule start time to " + time,2,FAC_PS);
      s.setStartTime(time);

      // Holds labels in start order, because actionCompleted always removes index 0 and an empty
      // vector marks the run as finished.
      schedule = new Vector();
      String print = "invokeScheduler: ";
      Enumeration e = conditioned.getFirstSchedule().getElements();
      while (e.hasMoreElements())
      {
      ScheduleElement schElement = (ScheduleElement)e.nextElement();
 	  schedule.addElement(schElement.getLabel());
 	  print+="[" + schElement.getStart() + " - " + schElement.getLabel() + " - "+ schElement.getFinish()+"] ";
      }
      log.log(print,2,FAC_PS);

      coordinationOverSchedule = new Hashtable();
      callFSMCoordinate(generateCommitment(conditioned));
      log.log("Coordination Done",2,FAC_PS);
      return true;
    }
    return false;
  }

  public void propertyChanged(PropertyEvent e) 
  {
    String key = e.getKey().toString();

    if (key.equalsIgnoreCase("ConTaemsTask"))
    {
       log.log("Argh! NEW  Task structure received",2,FAC_PS);
       reset();
    }
  }

  // Once a method is completed, we remove it from the schedule 
 public void actionCompleted(ActionEvent e)
  {
    // Both branches remove the head label, so a zero quality only adds a log line and does not
    // change the schedule differently.
    TaemsAction a = (TaemsAction) e.getAction();
    Method m = a.getMethod();
    if (m.getCurrentQuality() == 0.0f)
    {
      log.log("Argh! The method "+m.getLabel()+" didnt get enough quality :(.  I must reschedule.",0,FAC_PS);
      if (!reset && schedule != null)
	schedule.removeElementAt(0);
    }
    else if (!reset && schedule != null)
    	schedule.removeElementAt(0);
  }

}
