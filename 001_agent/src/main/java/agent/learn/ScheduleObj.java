package agent.learn;

/**
 * Datatype for ScheduleTimeDB
 *
 * Features:
 *
 * - you can decide at creation time whether the value has been produced by a
 *   self-executed method
 * - the start and finish time are stored
 *
 */

public class ScheduleObj {
	/**
	 * Quality, cost and duration are boxed and may be null; start, finish and agentname too, and
	 * the first constructor leaves agentname null.
	 */
	private String name;
	private String agentname;
	private Double  quality, cost, duration;
	private Integer start, finish;
	private boolean selfexecuted;

	/**
	 * constructor without agent name
	 */

	public ScheduleObj(String n,Double q, Double c, Double d, Integer s, Integer f, boolean self) {
		name = n; quality = q; cost = c; duration = d; start = s; finish = f; selfexecuted = self;
	}

	/**
	 * constructor with agent name
	 */

	public ScheduleObj(String n,Double q, Double c, Double d, Integer s, Integer f, boolean self, String aname) {
		name = n; quality = q; cost = c; duration = d; start = s; finish = f; selfexecuted = self; agentname = aname;
	}

	public String getName() { return name; }
	public String getAgentName() { return agentname; }
	public Double getQuality() { return quality; }
	public Double getDuration() { return duration; }
	public Double getCost() { return cost; }

	/**
	 * gets a value, according to a index
	 */

	public Double getValue(int kind) {
		if (kind == 0) return quality;
		if (kind == 1) return cost;
		if (kind == 2) return duration;
		return null;
	}

	public Integer getStart()	{ return start; }
	public Integer getFinish()	{ return finish; }
	public boolean isSelfExecuted() { return selfexecuted; }

	/**
	 * The setters replace the value; SoftRelationLearning uses them to store log-space values in a
	 * copied object.
	 */
	public void setCost(double c) { cost = new Double(c); }
	public void setQuality(double q)  { quality = new Double(q); }
	public void setDuration(double d) { duration = new Double(d); }

	public String toString() {
		return ("["+"n="+name+", q="+quality+", c="+cost+", d="+duration+", s="+start+", f="+finish+", self="+selfexecuted+", aname="+agentname+"]");
	}
};
