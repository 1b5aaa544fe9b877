/*
 * Fills two LDist windows of 15 with repeated values and prints the Kolmogorov-Smirnov distance
 * between their quality series.
 */
package agent.learn;

public class KolmoSmirDistanceTest {
	static LDist dists[] = new LDist[2];
	
	protected static void addx(Double label, int times, int where) {
		for (int i=0; i<times; i++) {
			if (dists[where] == null)
				dists[where] = new LDist("bla",15,label,label,label);
			else
				dists[where].addElement(label,label,label);
			System.out.println("dists[" + where + "] = " + dists[where].getCountDist(0));
		}
	}

	public static void main(String args[]) {
		addx(new Double(2.71), 3, 0);
		addx(new Double(7.39), 1, 0);
		addx(new Double(20.09),7, 0);
		addx(new Double(54.6), 3, 0);
		addx(new Double(148.41),1, 0);
		// Slot 1 receives 100 values into a window of 15, so only the last 15 survive: ten of 54.6
		// and five of 148.41.
		addx(new Double(2.71), 5, 1);
		addx(new Double(7.39), 20, 1);
		addx(new Double(20.09), 50, 1);
		addx(new Double(54.6), 20, 1);
		addx(new Double(148.41),5, 1);
		
		System.out.println("Dist0: " + dists[0]);
		System.out.println("Dist1: " + dists[1]);
		
		KolmoSmirDistance dist = new KolmoSmirDistance(dists,0);
		System.out.println("KMD = " + dist.getValue());		
	}
}
