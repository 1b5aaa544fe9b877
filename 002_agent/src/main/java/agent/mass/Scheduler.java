package agent.mass;

import agent.base.AgentComponent;

import java.util.Enumeration;
import java.util.Vector;

import taems.Criteria;
import taems.EnablesInterrelationship;
import taems.Interrelationship;
import taems.Method;
import taems.Schedule;
import taems.ScheduleElement;
import taems.SeqMaxQAF;
import taems.Taems;
import taems.Task;
import taems.TaskBase;

/**
 * The component "Scheduler": schedules the methods of a task structure for this agent,
 * one after the other from the State's current Time on.
 * <p>
 * The methods are those the root's QAFs need: every subtask of a task with a sum, min or
 * sequence QAF, in their order, and for a max QAF the one subtask whose own schedule rates
 * best (by the structure's criteria, else by quality). Methods that enable others (directly or
 * through their tasks) are moved before them. Each starts when the one before has finished,
 * but not before its and its tasks' earliest start time, and takes its expected duration.
 */
public class Scheduler extends AgentComponent {

	protected agent.simplest.State state;
	protected agent.simplest.Log log;
	protected int FAC_SCHED;

	public Scheduler() {
		addDependency("Log");
		addDependency("State");
	}

	public void init() {
		this.state = (agent.simplest.State) State.findComponent("State");
		this.log = (agent.simplest.Log) State.findComponent("Log");
		this.FAC_SCHED = log.getFacilityID("Scheduler");
		// Called last; the base init does nothing.
		super.init();
	}

	/**
	 * @param rescheduling true if the structure was scheduled before; it is scheduled afresh anyway
	 * @return a Vector with the schedule of the structure's root, or null if there is none: a
	 *   method would finish after its or its tasks' deadline, has no outcome, or the enables
	 *   interrelationships form a cycle
	 */
	public Vector scheduleTaems(Taems t, boolean rescheduling) {
		// The rescheduling flag plays no part here; the strict rules always apply.
		return schedule(t, true, false);
	}

	/**
	 * Like scheduleTaems, but methods that miss their tasks' deadlines, have no outcomes or wait on
	 * each other are scheduled all the same.
	 * @param rescheduling true if the structure was scheduled before (as when a commitment is
	 *   evaluated): then a method that affects others (an enabler) may not finish after its own
	 *   deadline
	 * @return a Vector with the schedule, or null if the structure has no method to schedule or,
	 *   when rescheduling, an enabler would finish after its own deadline
	 */
	public Vector evaluateTaems(Taems t, boolean rescheduling) {
		return schedule(t, false, rescheduling);
	}

	private Vector schedule(Taems t, boolean strict, boolean ownDeadlines) {
		Task root = t == null ? null : t.getNode();
		Schedule s = root == null ? null : schedule(root, t.getScheduleCriteria(), strict, ownDeadlines);
		if (s == null) {
			log.log("No schedule for " + (t == null ? null : t.getLabel()), 1, FAC_SCHED);
			return null;
		}
		log.log(s.toString(), 3, FAC_SCHED);
		Vector v = new Vector();
		// The one schedule is returned as the Vector's only element.
		v.addElement(s);
		return v;
	}

	/** @return the schedule of the methods under n, or null (see scheduleTaems and evaluateTaems) */
	private Schedule schedule(TaskBase n, Criteria c, boolean strict, boolean ownDeadlines) {
		Vector methods = new Vector();
		choose(n, c, strict, ownDeadlines, methods);
		Vector elements = new Vector();
		// "Time" must be an Integer. The first method can start no earlier than the current time.
		int time = ((Integer) state.getProperty("Time")).intValue();
		while (!methods.isEmpty()) {
			int i = 0;
			while (i < methods.size() && waits((Method) methods.elementAt(i), methods)) i++;
			// Every remaining method waits on another, which is a cycle. Strict mode fails;
			// otherwise the first method is taken anyway.
			if (i == methods.size()) {
				if (strict) return null;
				i = 0;
			}
			Method m = (Method) methods.elementAt(i);
			methods.removeElementAt(i);
			// A deadline of 0 means none. The earliest positive deadline of the method and its
			// tasks applies.
			int start = time, deadline = 0;
			for (Enumeration e = lineage(m).elements(); e.hasMoreElements(); ) {
				TaskBase tb = (TaskBase) e.nextElement();
				// For example, with the previous method finishing at 10, the method's earliest
				// start 4 and its task's 12, it starts at 12.
				start = Math.max(start, tb.getEarliestStartTime());
				if (tb.getDeadline() > 0 && (deadline == 0 || tb.getDeadline() < deadline)) deadline = tb.getDeadline();
			}
			// The duration is rounded to the nearest int: start 12 and duration 3.6 give a finish
			// of 16.
			time = start + Math.round(m.getCurrentDuration());
			// Any affected interrelationship, not only enables, makes a late method fail when
			// ownDeadlines is set.
			if (strict && (!m.getOutcomes().hasMoreElements() || deadline > 0 && time > deadline)
				|| ownDeadlines && m.getDeadline() > 0 && time > m.getDeadline() && m.getAffectedInterrelationships().hasMoreElements()) return null;
			elements.addElement(new ScheduleElement(m, start, time));
		}
		return elements.isEmpty() ? null : new Schedule(n, elements);
	}

	/** Adds the methods under n that its QAFs need to the vector. */
	private void choose(TaskBase n, Criteria c, boolean strict, boolean ownDeadlines, Vector methods) {
		// A method reached through several supertasks is listed once, at its first place.
		if (n instanceof Method && !methods.contains(n)) methods.addElement(n);
		if (!(n instanceof Task)) return;
		TaskBase best = null;
		float rating = 0;
		for (Enumeration e = ((Task) n).getSubtasks(); e.hasMoreElements(); ) {
			TaskBase sub = (TaskBase) e.nextElement();
			// Only a SeqMaxQAF task picks a single subtask. Each candidate is scheduled on its own
			// from the current Time. A tie keeps the earlier subtask, and the first schedulable
			// one wins even with a negative rating.
			if (!(((Task) n).getQAF() instanceof SeqMaxQAF)) choose(sub, c, strict, ownDeadlines, methods);
			else {
				Schedule s = schedule(sub, c, strict, ownDeadlines);
				float r = s == null ? 0 : rate(s, c);
				if (s != null && (best == null || r > rating)) {
					best = sub;
					rating = r;
				}
			}
		}
		// If no subtask can be scheduled, nothing under this task is added.
		if (best != null) choose(best, c, strict, ownDeadlines, methods);
	}

	/** @return the schedule's utility by the criteria (a zero threshold counts as 1), or its quality */
	private float rate(Schedule s, Criteria c) {
		float q = s.getQuality().calculateAvg();
		if (c == null) return q;
		// For example, goodness quality 1 with quality 10 and threshold 0 gives 10. Goodness cost
		// 0.5 with cost 4 and threshold 2 takes away 1. Goodness duration 0 takes nothing, so the
		// rating is 9.
		return c.getGoodnessQuality().floatValue() * q / nonzero(c.getQualityThreshold())
			- c.getGoodnessCost().floatValue() * s.getCost().calculateAvg() / nonzero(c.getCostThreshold())
			- c.getGoodnessDuration().floatValue() * s.getDuration().calculateAvg() / nonzero(c.getDurationThreshold());
	}

	private static float nonzero(Float f) {
		return f.floatValue() == 0 ? 1 : f.floatValue();
	}

	/** @return true if another of the methods enables m or one of its tasks, directly or through its own tasks */
	private boolean waits(Method m, Vector methods) {
		for (Enumeration e = lineage(m).elements(); e.hasMoreElements(); )
			for (Enumeration irs = ((TaskBase) e.nextElement()).getAffectingInterrelationships(); irs.hasMoreElements(); ) {
				Interrelationship ir = (Interrelationship) irs.nextElement();
				if (!(ir instanceof EnablesInterrelationship)) continue;
				for (int i = 0; i < methods.size(); i++)
					if (methods.elementAt(i) != m && lineage((TaskBase) methods.elementAt(i)).contains(ir.getFrom())) return true;
			}
		return false;
	}

	/** @return n and all the tasks above it */
	private static Vector lineage(TaskBase n) {
		Vector v = new Vector();
		v.addElement(n);
		// The loop walks up breadth-first; contains keeps a node with several supertasks, or a
		// loop, from being added twice.
		for (int i = 0; i < v.size(); i++)
			for (Enumeration e = ((TaskBase) v.elementAt(i)).getSupertasks(); e.hasMoreElements(); ) {
				Object t = e.nextElement();
				if (!v.contains(t)) v.addElement(t);
			}
		return v;
	}
}
