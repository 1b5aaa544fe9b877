package agent.learn;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import taems.Outcome;

import utilities.Distribution;

/**
 * Used for Cumulative distribution signification test <br><br> 
 *
 * This class employs the GammaFunct class which is used 
 * to calculate the probability of a look up in a Chi^2 distribution <br><br>
 * 
 */
public class ChiSquare 
{

	/**
	 * Field df: the degrees of freedom of the distribution <br><br>
	 */
	protected int df;
	
	/**
	 * Field chisquareval: calculated Chi^2 value <br><br>
	 */
	protected double chisquareval = 0.0;
	
	/**
	 * Field significance: the significance level of the Chi^2 <br><br>
	 */
	protected double significance = 1.0;

	/**
	 * Field coldist: contains the collapsed distribution for the given datasets <br><br>
	 */
	protected Hashtable coldist = new Hashtable();
	
	/**
	 * sumrows is the sum of all events supported by the Distribution <br><br>
	 */
	protected double sumrows;
	
	/**
	 * This method constructs the class for a certain dataset within the LDist class <br><br>
	 * 
	 * <i>This test initially was designed to evaluate the signification
	 * of the Cumulative profile distribution occurences</i> <br><br>
	 * 
	 * @param dists is an LDist array of the different profiles used in a certain transition rule where chisquare is to be applied <br>
	 * @param type is int which determines which dataset is to be treated <br> <br>
	 */
	public ChiSquare(LDist[] dists, int type) 
	{		
		// to collapse the dataset
		for (int i=0;i<dists.length;i++)
		{
			// Null profiles are skipped in both passes.
			if (dists[i] != null)
			{
				Enumeration e = dists[i].getCountDist(type).keys();
				
				while (e.hasMoreElements()) 
				{
					// for the key (datapoint)
					Double tmpkey = (Double)e.nextElement();
					
					// for the value (counter)
					Integer tmpval = (Integer)dists[i].getCountDist(type).get(tmpkey);
					
					if (coldist.containsKey(tmpkey)) 
					{
						// Counts for the same datapoint are summed across all profiles. sumrows
						// becomes the grand total of all counts.
						coldist.put(tmpkey, new Integer(((Integer)coldist.get(tmpkey)).intValue() + tmpval.intValue()));
					} else 
					{
						coldist.put(tmpkey, tmpval);
					}
					sumrows += tmpval.doubleValue();
				}
			}
		}
		
		// One degree of freedom fewer than the number of distinct datapoints, so a single
		// datapoint gives df 0.
		df = (coldist.size()-1)*(1);

		// to calculate the chi^2 value
		Enumeration e = coldist.keys();
		
		while (e.hasMoreElements()) 
		{
			// for the key (datapoint)
			Double tmpkey;
			tmpkey = (Double)e.nextElement();
			
			for (int i=0;i<dists.length;i++)
			{
				if (dists[i] != null)
				{	
					// for the value (counter)
					Integer tmpobj = (Integer)dists[i].getCountDist(type).get(tmpkey);
					double observ, expect;
					if (tmpobj != null)
					{
						observ = tmpobj.doubleValue();
					} else 
					{
						observ = 0.0;
					}

					// The expected count is the profile size times the datapoint's share of the
					// grand total. A profile of 100 with a datapoint holding 30 of 200 gives an
					// expectation of 15.
					expect = dists[i].getStatNum()*((Integer)(coldist.get(tmpkey))).doubleValue()/sumrows;
									
					// process the chi^2 value 
					chisquareval += Math.pow((observ - expect), 2.0)/expect;
				}
			}
		}

		// process the significance
		significance = GammaFunct.getGammaQ((double)df / 2.0, chisquareval / 2.0);
	}

	/**
	 * This method constructs the class for a certain dataset within the LDist class 
	 * an a user defined distribution  <br><br>
	 * 
	 * <i>This test initially was designed to evaluate the signification
	 * of a Cumulative Outcome Distribution vs the profiling</i> <br><br>
	 * 
	 * @param dist1 is an LDist of the profile used in a certain transition rule where chisquare is to be applied <br>
	 * @param dist2 is and Outcome which normally represents the outcome of an NLE <br>
	 * @param type is int which determines which dataset is to be treated <br>
	 * 		  	   (0 = QUALITY)(1 = COST)(2 = DURATION) <br> <br>
	 */
	public ChiSquare(LDist dist1, Outcome dist2, int type) 
	{
		double observ, expect;
		int num = dist1.getStatNum();
		
		// to collapse the dataset
		Hashtable outcometable = new Hashtable();  
		
		if (dist1 != null)
		{
			Enumeration e = dist1.getCountDist(type).keys();
			
			while (e.hasMoreElements()) 
			{
				// for the key (datapoint)
				Double tmpkey = (Double)e.nextElement();
				
				// for the value (counter)
				Integer tmpval = (Integer)dist1.getCountDist(type).get(tmpkey);
				
				if (coldist.containsKey(tmpkey)) 
				{
					// In this constructor coldist holds Double values, not the Integer values used
					// by the other constructor.
					coldist.put(tmpkey, new Double(((Double)coldist.get(tmpkey)).doubleValue() + tmpval.doubleValue()));
				} else 
				{
					coldist.put(tmpkey, new Double(tmpval.doubleValue()));
				}
				sumrows += tmpval.doubleValue();
			}
		}
		
		Distribution vec2 = null;

		if (dist2 != null)
		{
			if (type == LDist.QUALITY)
				vec2 = dist2.getQuality();
			else if (type == LDist.COST)
				vec2 = dist2.getCost();
			else if (type == LDist.DURATION)
				vec2 = dist2.getDuration();
					
			// The distribution is a flat list of value/probability pairs, so even indexes are
			// values and odd indexes are probabilities. A type outside 0 to 2 leaves vec2 null.
			for (int i = 0; i < vec2.size(); i = i+2) 
			{
				// for types within the Distribution 
				Float tmpelem = (Float)vec2.elementAt(i);
				Float tmpprob = (Float)vec2.elementAt(i+1);
				
				// creating a Double instance for each Float data type
				Double tmpelem2 = new Double(tmpelem.doubleValue());
				// The probability is scaled to the profile's count. With a probability of 0.11 and
				// 100 samples, that is 11.
				Double tmpprob2 = new Double(tmpprob.doubleValue() * num);
				
				outcometable.put(tmpelem2, tmpprob2);
				
				// in the case, it is already being calculated based on the LDist.getCountDist()
				if (coldist.containsKey(tmpelem2)) 
				{
					coldist.put(tmpelem2, new Double(((Double)coldist.get(tmpelem2)).doubleValue() + tmpprob2.doubleValue()));
				} else
				{
					coldist.put(tmpelem2, tmpprob2);
				}
				sumrows += tmpprob2;
			}
		}
	
		df = (coldist.size()-1)*(1);
		
		// to calculate the chi^2 value
		Enumeration e = coldist.keys();

		while (e.hasMoreElements()) 
		{
			// for the key (datapoint)
			Double tmpkey;
			
			tmpkey = (Double)e.nextElement();

			// for the value (counter)
			Integer tmpobj;
			
				// Each datapoint adds two terms, one for the observed profile count and one for
				// the scaled outcome count. Both are compared with the same expectation.
				tmpobj = (Integer)dist1.getCountDist(type).get(tmpkey);
				
				if (tmpobj != null) 
				{
					observ = tmpobj.doubleValue();
				} else
				{ 
					observ = 0.0;
				}
				
				expect = num*((Double)(coldist.get(tmpkey))).doubleValue()/sumrows;
				
				// process the chi^2 value 
				chisquareval += Math.pow((observ - expect), 2.0)/expect;

			// for the probability
			Double tmpval = (Double)outcometable.get(tmpkey);
			
			if (tmpval != null) 
			{
				observ = tmpval.doubleValue();
			} else
			{ 
				observ = 0.0;
			}
			
			expect = num*((Double)(coldist.get(tmpkey))).doubleValue()/sumrows;
			
			// process the chi^2 value 
			chisquareval += Math.pow((observ - expect), 2.0)/expect;

		}
		// process the significance
		significance = GammaFunct.getGammaQ((double)df / 2.0, chisquareval / 2.0);
 
	}

	/**
	 * Returns the degrees of freedom
	 *
	 * @return df
	 */	
	public int getDf() 
	{
		return df;
	}
	
	/**
	 * Returns the chi^2 value
	 *
	 * @return chisquareval
	 */	
	public double getValue() 
	{
		return chisquareval;
	}
	
	/**
	 * Returns the probability (alpha)
	 *
	 * @return significance
	 */
	public double getProb() 
	{
		return significance;
	}

	/**
	 * To override the toString() method 
	 * <br><br>
	 */
	public String toString()
	{
		return "[ChiSquare:  val= "+ chisquareval +" df="+ df +" sign="+ significance +" ]";
	}
}
