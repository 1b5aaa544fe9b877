package agent.learn;

import java.util.Enumeration;
import java.util.Hashtable;

/** calculates Kolmogoroff-Smirnoff distance between two LDist-objects
 
*/
public class KolmoSmirDistance {
	
	/**
	 * This starts below any real distance, so with both count tables empty getValue returns -1.
	 */
	protected double distance = -1.0;
	private Hashtable hash0;
	private Hashtable hash1;

	/** creates KMD, calculates max. absolute distance between empirical distributions 
	 */
	public KolmoSmirDistance(LDist dists[],int type) {
		
		// Type 0 is quality, 1 cost and 2 duration. n0 and n1 are the numbers of values held, used
		// to turn counts into fractions.
		hash0 = dists[0].getCountDist(type);
		hash1 = dists[1].getCountDist(type);
		int n0 = dists[0].getStatNum();
		int n1 = dists[1].getStatNum();
		double dist;
		
		Hashtable allx = new Hashtable();
		Enumeration e;
		Double tmpval;
		Integer tmpcount;
		Double tmpkey;
		int F0,F1;
		Integer marker = new Integer(0);
		
		// Liste aller Messwerte erzeugen: allx
		e = hash0.keys();
		while (e.hasMoreElements())
			allx.put(e.nextElement(),marker);
		e = hash1.keys();
		while (e.hasMoreElements())
			allx.put(e.nextElement(),marker);
		
		// max. absoluter Abstand zwischen den Verteilungsfunktionen finden
		double x;
		
		e = allx.keys();
		// For each value x in either sample, F0 and F1 count the values <= x, so F/n is the
		// empirical cumulative distribution at x. Each step scans both tables in full.
		while (e.hasMoreElements()) {
			tmpval = (Double)e.nextElement();
			x = tmpval.doubleValue();
			F0 = 0;
			F1 = 0;			
			Enumeration e2 = hash0.keys();
			while (e2.hasMoreElements()) {
				tmpkey = (Double)e2.nextElement();
				if (x >= tmpkey.doubleValue()) {
					tmpcount = (Integer)hash0.get(tmpkey);
					F0 += tmpcount.intValue();
				}
			}	
			e2 = hash1.keys();
			while (e2.hasMoreElements()) {
				tmpkey = (Double)e2.nextElement();
				if (x >= tmpkey.doubleValue()) { 
					tmpcount = (Integer)hash1.get(tmpkey);
					F1 += tmpcount.intValue();
				}
			}
			// Abstand berechnen, evtl KMD anpassen
			dist = Math.abs((double)F0/n0 - (double)F1/n1);
			if (dist > distance)
				distance = dist;
		}
	}
	/** get KMD value
	 * @return double  distance
	 */
	public double getValue() {
		return distance;
	}
}
