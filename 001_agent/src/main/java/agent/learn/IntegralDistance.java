package agent.learn;

import agent.mass.DoubleCompare;
import agent.mass.SortVector;

import java.util.Hashtable;

/** calculates the integral distance between two LDist-objects: the area between their empirical
 * distribution functions
 */
public class IntegralDistance {

	protected double distance = 0.0;

	public IntegralDistance(LDist dists[],int type) {
		// The count tables map each value, a Double, to how often it occurs. The sample sizes n0
		// and n1 must be positive, or the distance becomes NaN or infinite.
		Hashtable hash0 = dists[0].getCountDist(type);
		Hashtable hash1 = dists[1].getCountDist(type);
		int n0 = dists[0].getStatNum();
		int n1 = dists[1].getStatNum();

		// all values of both samples, ascending
		Hashtable allx = new Hashtable(hash0);
		// Only the keys are used, so counts overwritten by hash1 do not matter.
		allx.putAll(hash1);
		SortVector x = new SortVector(new DoubleCompare());
		x.addAll(allx.keySet());
		x.sort();

		// F0 and F1 count the values <= x_i; between x_i and x_i+1 the distribution functions
		// are F0/n0 and F1/n1
		int F0 = 0, F1 = 0;
		// The last value adds no area, since nothing lies beyond it. Fewer than two distinct
		// values give a distance of 0.
		for (int i = 0; i < x.size()-1; i++) {
			F0 += count(hash0, x.elementAt(i));
			F1 += count(hash1, x.elementAt(i));
			// Example: samples {1, 3} and {2}. From 1 to 2 the area is |1/2 - 0| * 1 = 0.5, and
			// from 2 to 3 it is |1/2 - 1| * 1 = 0.5, so the distance is 1.0.
			distance += Math.abs((double)F0/n0 - (double)F1/n1)
					* ((Double)x.elementAt(i+1) - (Double)x.elementAt(i));
		}
	}

	private static int count(Hashtable h, Object key) {
		Integer c = (Integer)h.get(key);
		return c == null ? 0 : c.intValue();
	}

	/** get the integral distance
	 * @return double  distance
	 */
	public double getValue() {
		return distance;
	}
}
