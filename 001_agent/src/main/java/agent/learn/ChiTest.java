/*
 * A hand check of ChiSquare. It first compares two count profiles over the values 0 and 1. It then
 * compares a count profile with an Outcome quality distribution over four values, and prints the
 * value, the degrees of freedom and the significance of each test.
 */
package agent.learn;

import taems.Outcome;

import utilities.Distribution;

/**
 * This class is used to make some hand tests to the Chi Square class in order to
 * verify its function correctness
 * <br><br>
 */
public class ChiTest 
{

	static LDist[] dists = new LDist[2]; 

	protected static void addx(Double label, int times, int where)
	{
		for (int i=0; i<times; i++)
		{
			// The first call for a slot creates the LDist, and every later call prints a marker,
			// so the marker lines show how many additions reused it.
			if (dists[where] == null)
			{
				dists[where] = new LDist("bla", 100,label, label, label);
			} else
			{
				System.out.println("rababer");
			}
			dists[where].addElement(label, label, label);
		}
	}

	public static void main(String[] args) 
	{

		// Both profiles share the keys 0 and 1, so the first test gets 2-1 = 1 degree of freedom.
		addx(new Double(0), 115, 0);
		addx(new Double(1), 29, 0);

		addx(new Double(0), 100, 1);
		addx(new Double(1), 99, 1);

		System.out.println("Use-2: "+ dists[0]);
		System.out.println("not Use-2: "+ dists[1]);

		ChiSquare chi = new ChiSquare(dists, 0);
		System.out.println("ChiSquare = "+ chi.getValue() +" df="+ chi.getDf() +" sign="+ chi.getProb());
		
		// testing Chis against outcome distributions 
		dists = new LDist[2];

		addx(new Double(0.50), 10, 0);
		addx(new Double(1.00), 20, 0);
		addx(new Double(4.00), 30, 0);		
		addx(new Double(5.00), 40, 0);

		Distribution d1 = new Distribution();
		Distribution d2 = new Distribution();
		Distribution d3 = new Distribution();
		
		Outcome o1 = new Outcome("bla",d1,d2,d3,(float)1.0);
		
		System.out.println("holla");
		
		// Elements alternate between a value and its probability, and ChiSquare reads them in
		// pairs. The probabilities sum to 1.0 and are scaled by getStatNum() to give expected
		// counts.
		o1.getQuality().addElement(new Float(0.50));
		o1.getQuality().addElement(new Float(0.11));
		
		o1.getQuality().addElement(new Float(1.00));
		o1.getQuality().addElement(new Float(0.19));
		
		o1.getQuality().addElement(new Float(4.00));
		o1.getQuality().addElement(new Float(0.31));
		
		o1.getQuality().addElement(new Float(5.00));
		o1.getQuality().addElement(new Float(0.39));


		// The outcome values match the four profile keys, so coldist has four keys and df is 3.
		chi = new ChiSquare(dists[0], o1, 0);
		System.out.println("ChiSquare = "+ chi.getValue() +" df="+ chi.getDf() +" sign="+ chi.getProb());
	
	}

}
