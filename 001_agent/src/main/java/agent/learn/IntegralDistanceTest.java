/*
 * Prints distances between pairs of distributions twice over: through IntegralDistance on two
 * LDist windows filled by addx, and through Distribution.compare on hand-built value/weight lists,
 * so the results can be checked against each other by eye.
 */
package agent.learn;

import utilities.Distribution;

/** test class for IntegralDistance methods
 */
public class IntegralDistanceTest {
	static LDist dists[] = new LDist[2];
	
	/**
	 * Adds label times times to every series of slot where; the first call for a slot creates the
	 * LDist with a window of 100, and that creation already counts as one observation.
	 */
	protected static void addx(Double label, int times, int where) {
		for (int i=0; i<times; i++) {
			if (dists[where] == null)
				dists[where] = new LDist("bla",100,label,label,label);
			else
				dists[where].addElement(label,label,label);
			System.out.println("dists[" + where + "] = " + dists[where].getCountDist(0));
		}
	}

	public static void main(String args[]) {
		// test 1
		Distribution a = new Distribution(new Float(2.7f), new Float(0.2f));
		a.appendTerm(new Float(8.0f),  new Float(0.4f));
		a.appendTerm(new Float(8.9f), new Float(0.05f));
		a.appendTerm(new Float(13.9f),new Float(0.15f));
		a.appendTerm(new Float(20.3f),new Float(0.2f));

		Distribution b = new Distribution(new Float(2.7f), new Float(0.1f));
		b.appendTerm(new Float(8.5f),  new Float(0.6f));
		b.appendTerm(new Float(13.9f),new Float(0.15f));
		b.appendTerm(new Float(21.2f), new Float(0.15f));
		
		// test 2
		Distribution c = new Distribution(new Float(1.0f), new Float(0.2f));
		c.appendTerm(new Float(2.0f), new Float(0.3f));
		c.appendTerm(new Float(3.0f), new Float(0.5f));
		
		Distribution d = new Distribution(new Float(0.5f), new Float(0.4f));
		d.appendTerm(new Float(2.5f), new Float(0.3f));
		d.appendTerm(new Float(3.0f), new Float(0.3f));
		
		// test 3
		Distribution e = new Distribution(new Float(0.0f), new Float(0.1f));
		e.appendTerm(new Float(1.0f),  new Float(0.1f));
		e.appendTerm(new Float(2.0f),  new Float(0.3f));
		e.appendTerm(new Float(4.0f), new  Float(0.4f));
		e.appendTerm(new Float(5.0f), new  Float(0.1f));
		
		// Slot 0 ends with 10, 10, 30, 40, 10 of values 0, 1, 2, 4, 5: exactly 100, so the window
		// drops nothing and the shares match the weights of e.
		addx(new Double(0), 10, 0);
		addx(new Double(1), 10, 0);
		addx(new Double(2), 30, 0);
		addx(new Double(4), 40, 0);
		addx(new Double(5), 10, 0);		
		
		Distribution f = new Distribution(new Float(2.0f), new Float(0.2f));
		f.appendTerm(new Float(3.0f), new Float(0.6f));
		f.appendTerm(new Float(4.0f), new Float(0.2f));

		// Slot 1 holds 20, 60, 20 of values 2, 3, 4, matching the weights of f.
		addx(new Double(2), 20, 1);	
		addx(new Double(3), 60, 1);	
		addx(new Double(4), 20, 1);	

		System.out.println("Dist0: " + dists[0]);
		System.out.println("Dist1: " + dists[1]);
		
		// Type 0 selects the quality tables.
		IntegralDistance dist = new IntegralDistance(dists,0);
		System.out.println("IntegralDistance = " + dist.getValue());		
		
		//Calc kumulativ Distribution function
		// a,b
		System.out.println("a = " + a);
		System.out.println("b = " + b);
		System.out.println("IntegralDistance = " + a.compare(b));		

		// c,d
		System.out.println("c = " + c);
		System.out.println("d = " + d);
		System.out.println("IntegralDistance = " + c.compare(d));
		
		// e,f
		System.out.println("e = " + e);
		System.out.println("f = " + f);
		System.out.println("IntegralDistance = " + e.compare(f));		
		// Both orders are printed, so any difference between the two directions shows.
		System.out.println("IntegralDistance = " + f.compare(e));		
	}
}
