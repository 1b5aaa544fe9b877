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
		for (int v=30;v<100;v++)
		{
			for(double t=1.0; t<14.0; t=t+0.2)
			{
				Double alpha = BetaFunct.Student(t,v);
				System.out.println("[t="+t+"][v="+v+"] -> alpha="+alpha+" F="+Math.pow(t,2.0)+" inverse="+BetaFunct.InverseStudent(alpha.doubleValue(), 1e-20, 0.001, v));
			}
		}
	}

}
