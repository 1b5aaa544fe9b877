/*
 * Records a learned relation between two methods: its type string, a status, a confidence and
 * optionally an LDist of its strength, all set by a constructor, with only getters to read them.
 */
package agent.learn;

import java.io.Serializable;

/** learning non-local-effect
 */
public class LNle implements Serializable {
	
	protected String fromMethod;
	protected String toMethod;
	
	protected String type;
	/**
	 * Candidate values for type; the constructors store any string without checking.
	 */
	static final String Enables = "enables";
	static final String Disables = "disables";
	static final String SoftRel = "softrel";
	static final String Uses = "uses";
	static final String Limits = "limits";
	
	Double confidence;
    String status;    
    static final String Exists = "X";
    static final String NoExists = "N";
    
    LDist power;
  
    // Konstruktoren
	public LNle(String mx,String my,String t,String stat,double conf,LDist p) {
		// The first argument becomes toMethod and the second fromMethod, in every constructor.
		fromMethod = my;
		toMethod = mx;
		type = t;
		status = stat;
		confidence = new Double(conf);
		power = p;
	}
	
	public LNle(String mx,String my,String t,String stat,double conf) {
		fromMethod = my;
		toMethod = mx;
		type = t;
		status = stat;
		confidence = new Double(conf);
		power = null;
	}
	
	public LNle(String mx,String my,String t,String stat) {
		fromMethod = my;
		toMethod = mx;
		type = t;
		status = stat;
		// Without a confidence argument it defaults to 1.0, and power stays null as in the
		// five-argument form.
		confidence = new Double(1.0);
		power = null;
	}
	
	// get-Methoden
	public String getFromMethod() {
		return fromMethod;
	}
	
	public String getToMethod() {
		return toMethod;
	}
	
	public String getType() {
		return type;
	}
	
	public String getStatus() {
		return status;
	}
	
	public Double getConfidence() {
		return confidence;
	}
	
	public LDist getPowerDist() {
		return power;
	}
	
	public String toString() {
		return "[LNle: from=" + fromMethod + ", to=" + toMethod + ", rel=" + type + ", stat=" + status
				   + ", conf="+ confidence + ", pow=" + power + "]";
	}
		
}
