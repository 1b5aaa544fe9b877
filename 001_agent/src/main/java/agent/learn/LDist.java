/*
 * Keeps a sliding window of recent observations for one task, each a quality, cost and duration
 * value added together. addElement appends to three parallel Vectors in arrival order and keeps a
 * Hashtable per series counting each distinct value; once the window is full, the oldest
 * observation leaves both. The statistics read either the raw Vectors (median, quartile spread,
 * mean, variance) or the count keys (mode, min, max), and getTaemsDist turns counts into
 * value/probability pairs. The Distribution-based constructor fills only the count tables and
 * datasize.
 */
package agent.learn;

import agent.mass.DoubleCompare;
import agent.mass.SortVector;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import utilities.Distribution;

/**
 * L-distribution
 */
public class LDist {
	/**
	 * Selects the series a type argument refers to; each method handles other numbers its own way,
	 * e.g. getSortedKeys returns null where getCountDist returns an empty table.
	 */
	public static final int QUALITY  = 0;
	public static final int COST     = 1;
	public static final int DURATION = 2;
	
	protected String taskname;
	/**
	 * Upper bound addElement keeps; it is checked against the quality Vector, which stays the same
	 * length as the other two.
	 */
	protected int winsize;
	protected Vector quality = new Vector();
	protected Vector cost = new Vector();
	protected Vector duration = new Vector();
	/**
	 * Maps each distinct Double value in the window to an Integer count; Double keys match by
	 * value.
	 */
	protected Hashtable quality_count = new Hashtable();
	protected Hashtable cost_count = new Hashtable();
	protected Hashtable duration_count = new Hashtable();
	/**
	 * Count the statistics divide by: the number of observations when filled by addElement, or
	 * numofdata when built from Distributions.
	 */
	protected int datasize;
	protected boolean errorflag = false;

	/**
	 * Builds only a marker for errorp; name, window and data stay at their defaults.
	 */
	public LDist(boolean error) {
		errorflag = error;
	}
	
	public LDist(String actionname, int wsize) {
		taskname = actionname;
		winsize = wsize;
	}
	
	public LDist(String actionname, int wsize, Double q,Double c,Double d) {
		taskname = actionname;
		winsize = wsize;
		addElement(q,c,d);
	}
	
	/**
	 * Each Distribution is read as alternating value and probability Floats; the stored count is
	 * numofdata times the probability cut to an int, so 10 and 0.25 give 2. Keys are the floats
	 * widened to double, and the raw Vectors stay empty.
	 */
	public LDist(String actionname, int wsize, Distribution q,Distribution c,Distribution d, int numofdata) {
		taskname = actionname;
		winsize = wsize;
		datasize = numofdata;
		for (int i=0; i<q.size(); i+=2) {
			Float tmpval = (Float)q.elementAt(i);
			Float tmpcount = (Float)q.elementAt(i+1);
			Double tmp = new Double(numofdata*tmpcount.floatValue());
			quality_count.put(new Double(tmpval.doubleValue()),new Integer(tmp.intValue()));
		}
		for (int i=0; i<c.size(); i+=2) {
			Float tmpval = (Float)c.elementAt(i);
			Float tmpcount = (Float)c.elementAt(i+1);
			Double tmp = new Double(numofdata*tmpcount.floatValue());
			cost_count.put(new Double(tmpval.doubleValue()),new Integer(tmp.intValue()));
		}
		for (int i=0; i<d.size(); i+=2) {
			Float tmpval = (Float)d.elementAt(i);
			Float tmpcount = (Float)d.elementAt(i+1);
			Double tmp = new Double(numofdata*tmpcount.floatValue());
			duration_count.put(new Double(tmpval.doubleValue()),new Integer(tmp.intValue()));
		}
	}
	
	/**
	 * Distinct values of one series, in the order SortVector.sort gives with DoubleCompare;
	 * unknown types return null.
	 */
	public Vector getSortedKeys(int type) {
		SortVector sval = new SortVector(new DoubleCompare());
		 Enumeration e = null;
		 if (type == QUALITY)
		 	e = quality_count.keys();
		 else if (type == COST)
		 	e = cost_count.keys();
		 else if (type == DURATION)
		 	e = duration_count.keys();
		 else
		 	return null;
		 
		while (e.hasMoreElements()) {
			sval.addElement(e.nextElement());
		}
			
		sval.sort();
		return sval;
	}
	
	/**
	 * Returns the live Vector, not a copy; getCountDist likewise hands out the live table, which
	 * KolmoSmirDistance reads directly.
	 */
	public Vector getDataDist(int type) {
		if (type == QUALITY)
			return quality;
		else if (type == COST)
			return cost;
		else if (type == DURATION)
			return duration;
		else
			return new Vector();
	}	
		
	public Hashtable getCountDist(int type) {
		if (type == QUALITY)
			return quality_count;
		else if (type == COST)
			return cost_count;
		else if (type == DURATION)
			return duration_count;
		else
			return new Hashtable();
	}
	
	/**
	 * Inserting probability then value at index 0 leaves each pair as value followed by
	 * count/datasize, e.g. 30 of 100 gives 0.3; pairs come out in reverse Hashtable enumeration
	 * order.
	 */
	public Distribution getTaemsDist(int type) {
		Distribution tmptaems = new Distribution();
		Hashtable tmphash = null;
		
		if (type == QUALITY)
			tmphash = quality_count;
		else if (type == COST)
			tmphash = cost_count;
		else if (type == DURATION)
			tmphash = duration_count;
		
		if (tmphash != null) {
			Double tmpkey;
			Integer tmpcount;
			Enumeration keys = tmphash.keys();
			while (keys.hasMoreElements()) {
				tmpkey = (Double)keys.nextElement();
				tmpcount = (Integer)tmphash.get(tmpkey);
				tmptaems.insertElementAt(new Float(Double.toString(tmpcount.doubleValue()/datasize)),0);
				tmptaems.insertElementAt(new Float(tmpkey.toString()),0);
			}
			return tmptaems;
		} else
			return new Distribution();
	}	
						
								
	
	public int getWinSize() {
		return winsize;
	}
	
	public String getTaskName() {
		return taskname;
	}
	
	public int getStatNum() {
		return datasize;
	}
	
	/**
	 * Sorts a copy of the raw series and takes the middle of all of it; an empty series makes
	 * calcMedian read index -1, which Vector rejects.
	 */
	public double getMedian(int type) {
		SortVector sval = new SortVector(new DoubleCompare());
		Vector tmpvec = new Vector();
		if (type == QUALITY)
			tmpvec = quality;
		else if (type == COST)
			tmpvec = cost;
		else if (type == DURATION)
			tmpvec = duration;
		Enumeration values = tmpvec.elements();
		while (values.hasMoreElements()) {
			sval.addElement(values.nextElement());
		}
			
		sval.sort();
		return calcMedian(sval,0,sval.size());
	}
	
	/**
	 * Median of the sorted range [startpos, endpos): four elements from 0 average indices 1 and 2,
	 * five take index 2.
	 */
	private double calcMedian(Vector sortedvec,int startpos,int endpos) {
		int esize = endpos-startpos;
		double median = Double.MIN_VALUE;
		// bei gerader Anzahl Elemente den Mittelwert der Medianelemente nehmen
		if (esize%2 == 0) {
			median = ((Double)sortedvec.elementAt(startpos+esize/2-1) +
			                   (Double)sortedvec.elementAt(startpos+esize/2))
			            /2.0;
		} else {
			median = (Double)sortedvec.elementAt(startpos+esize/2);
		}
		return median;
	}
	
	/**
	 * Takes the median of each half split at size/2, then subtracts the first value above the
	 * lower median from the last value not above the upper one. For 1..8 the medians are 2.5 and
	 * 6.5, giving 6 - 3 = 3; for 1..5 they are 1.5 and 4, giving 4 - 2 = 2.
	 */
	public double getInterQuart(int type) {
		SortVector sval = new SortVector(new DoubleCompare());
		Vector tmpvec = new Vector();
		if (type == QUALITY)
			tmpvec = quality;
		else if (type == COST)
			tmpvec = cost;
		else if (type == DURATION)
			tmpvec = duration;
		Enumeration values = tmpvec.elements();
		while (values.hasMoreElements()) {
			sval.addElement(values.nextElement());
		}
			
		sval.sort();
		
		int vsize = sval.size();
		// A single value has no lower half to take a median of, and spreads nothing.
		if (vsize == 1)
			return 0.0;
		double median_l = calcMedian(sval,0,vsize/2);
		double median_r = calcMedian(sval,vsize/2,vsize);
		Enumeration sorted = sval.elements();
		double tmpval;
		double oldval = Double.MIN_VALUE;
		double l_value = Double.MIN_VALUE;
		double r_value = Double.MAX_VALUE;
		boolean l_notyet = true;
		boolean r_notyet = true;
		// If no value exceeds a half-median, the matching bound keeps its start value,
		// Double.MIN_VALUE or Double.MAX_VALUE.
		while (sorted.hasMoreElements()) {
			tmpval = (Double)sorted.nextElement();
			if (tmpval > median_l && l_notyet) {
				l_value = tmpval;
				l_notyet = false;
			}
				if (tmpval > median_r && r_notyet) {
				r_value = oldval;
				r_notyet = false;
			}
			oldval = tmpval;	
		}
		return r_value-l_value;
	}
				
	/**
	 * A tie keeps whichever key the Hashtable enumerates first, since only a strictly larger count
	 * replaces it; an empty table gives Double.MIN_VALUE.
	 */
	public double getMode(int type) {
		double newvalue = Double.MIN_VALUE;
		Double currkey;
		int tmpcount;
		Hashtable tmphash = new Hashtable();
		if (type == QUALITY)
			tmphash = quality_count;
		else if (type == COST)
			tmphash = cost_count;
		else if (type == DURATION)
			tmphash = duration_count;
		int count = 0;
		Enumeration keys = tmphash.keys();
		while (keys.hasMoreElements()) {
			currkey = (Double)keys.nextElement();
			tmpcount = ((Integer)tmphash.get(currkey)).intValue();
			if (tmpcount > count) {
				count = tmpcount;
				newvalue = currkey;
			}
		}
		return newvalue;
	}
	
	/**
	 * Scans count keys, so each distinct value is seen once; an empty table gives
	 * -Double.MAX_VALUE.
	 */
	public double getMax(int type) {
		double currkey;
		double maxval = -Double.MAX_VALUE;
		Hashtable tmphash = new Hashtable();
		if (type == QUALITY)
			tmphash = quality_count;
		else if (type == COST)
			tmphash = cost_count;
		else if (type == DURATION)
			tmphash = duration_count;

		Enumeration keys = tmphash.keys();
		while (keys.hasMoreElements()) {
			currkey = (Double)keys.nextElement();
			if (currkey > maxval)
				maxval = currkey;
		}
		return maxval;
		
	}

	public double getMin(int type) {
		double currkey;
		Hashtable tmphash = new Hashtable();
		if (type == QUALITY)
			tmphash = quality_count;
		else if (type == COST)
			tmphash = cost_count;
		else if (type == DURATION)
			tmphash = duration_count;
		double minval = Double.MAX_VALUE;
		Enumeration keys = tmphash.keys();
		while (keys.hasMoreElements()) {
			currkey = (Double)keys.nextElement();
			if (currkey < minval)
				minval = currkey;
		}
		return minval;
	}
	/** arithmetic average */	

	public double getMean(int type) {
		// Sums the raw series but divides by datasize; for 2, 3, 4 that is 9 / 3 = 3, and an empty
		// window with datasize 0 gives NaN.
		double newvalue, accvalue = 0;
		Vector tmpvec = new Vector();
		if (type == QUALITY)
			tmpvec = quality;
		else if (type == COST)
			tmpvec = cost;
		else if (type == DURATION)
			tmpvec = duration;

		Enumeration values = tmpvec.elements();
		while (values.hasMoreElements()) {
			newvalue = ((Double)values.nextElement()).doubleValue();
			accvalue += newvalue;
		}
		return accvalue/getStatNum();
	}
	
	public double getRange(int type) {
		double maxi = getMax(type);
		double mini = getMin(type);
		// An empty table makes getMax return less than getMin, and the range is then
		// Double.MIN_VALUE.
		if (maxi >= mini)
			return maxi-mini;
		else
			return Double.MIN_VALUE;
	}
	
	public double getStandDev(int type) {
		return Math.sqrt(getVar(type));
	}
	
	/**
	 * Population variance, dividing by n rather than n - 1: for 2, 3, 4 it is (1 + 0 + 1) / 3,
	 * about 0.667.
	 */
	public double getVar(int type) {
		double newvalue, accvalue = 0;
		Vector tmpvec = new Vector();
		if (type == QUALITY)
			tmpvec = quality;
		else if (type == COST)
			tmpvec = cost;
		else if (type == DURATION)
			tmpvec = duration;

		double mean = getMean(type);		
		Enumeration values = tmpvec.elements();
		while (values.hasMoreElements()) {
			newvalue = ((Double)values.nextElement()).doubleValue();
			accvalue += Math.pow(newvalue-mean,2);
		}
		return accvalue/getStatNum();
	}				
	
	/**
	 * When the window is full, first drops the oldest observation and lowers its counts, then
	 * appends the new one; with a window of 2, adding 5, 5, 7 leaves {5:1, 7:1}. Hashtable rejects
	 * null values with a NullPointerException.
	 */
	public void addElement(Double qualvalue, Double cosvalue, Double durvalue) {
// Loesche alten Wert
		int tmpval;
		Double q0,c0,d0;
		if (quality.size() >= winsize) {	
			q0 = (Double)quality.elementAt(0);
			c0 = (Double)cost.elementAt(0);
			d0 = (Double)duration.elementAt(0);
			quality.removeElementAt(0);
			cost.removeElementAt(0);
			duration.removeElementAt(0);
			// The evicted value came from the Vector, so its count entry exists; a count of 1
			// removes the key so min, max and mode stop seeing it.
			tmpval = ((Integer)quality_count.get(q0)).intValue();
			if (tmpval > 1)
				quality_count.put(q0,new Integer(tmpval-1));
			else
				quality_count.remove(q0);
				
			tmpval = ((Integer)cost_count.get(c0)).intValue();
			if (tmpval > 1)
				cost_count.put(c0,new Integer(tmpval-1));
			else
				cost_count.remove(c0);
				
			tmpval = ((Integer)duration_count.get(d0)).intValue();
			if (tmpval > 1)
				duration_count.put(d0,new Integer(tmpval-1));
			else
				duration_count.remove(d0);
			datasize--;
		}	
			
	
		quality.addElement(qualvalue);
		cost.addElement(cosvalue);
		duration.addElement(durvalue);
		if (quality_count.containsKey(qualvalue))
			quality_count.put(qualvalue,new Integer(((Integer)quality_count.get(qualvalue)).intValue()+1));
		else
			quality_count.put(qualvalue,new Integer(1));

		if (cost_count.containsKey(cosvalue))
			cost_count.put(cosvalue,new Integer(((Integer)cost_count.get(cosvalue)).intValue()+1));
		else
			cost_count.put(cosvalue,new Integer(1));
			
		if (duration_count.containsKey(durvalue))
			duration_count.put(durvalue,new Integer(((Integer)duration_count.get(durvalue)).intValue()+1));
		else
			duration_count.put(durvalue,new Integer(1));

		datasize++;
	}
	
	public boolean errorp() {
		return errorflag;
	}
	
	/**
	 * Empties the data but keeps the task name, window size and error flag.
	 */
	public void reset() {
		quality_count.clear();
		cost_count.clear();
		duration_count.clear();
		quality.removeAllElements();
		cost.removeAllElements();
		duration.removeAllElements();
		datasize = 0;
	}
	
	public String toString() {
		return "[LDist: Name=" + taskname + ", winsize=" + winsize + ", Quality=" + quality_count 
				+  ", Cost=" +  cost_count + ", Duration=" + duration_count + "]";
	}
}
