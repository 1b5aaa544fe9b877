package agent.learn;

/**
 * This class is used to make some hand tests to the BetaFunct and Student distribution class 
 * in order to verify its function correctness */

public class BetaTest 
{
	/**
	 * Sweeps degrees of freedom 30 to 99 and t from 1.0 to below 14.0 in 0.2 steps, printing t
	 * squared next to each result.
	 */
	public static void main(String[] argv)
	{
		for (int x=30;x<100;x++)
		{
			for(double y=1.0; y<14.0; y=y+0.2)
			{
				Double tmp = BetaFunct.Student(y,x);
				System.out.println("[t="+y+"][v="+x+"] -> alpha="+tmp+" F="+Math.pow(y,2.0)+" inverse="+BetaFunct.InverseStudent(tmp.doubleValue(), 1e-20, 0.001, x));
			}
		}
	}

}
