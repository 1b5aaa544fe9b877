package agent.learn;

import java.io.Serializable;
import java.util.Vector;

/**
 * The method names the learners work on: all methods known (a method's index there is its row
 * and column id) and the methods executed locally.
 */
public class LearnPropertyEventHandler implements Serializable
{
	protected Vector allMethods, localMethods;

	public LearnPropertyEventHandler(Vector all, Vector local)
	{
		// The vectors are kept, not copied. Later changes by the caller show here, and reordering
		// allMethods changes the methods' row and column ids.
		allMethods = all;
		localMethods = local;
	}

	public Vector getAllMethods()
	{
		return allMethods;
	}

	public Vector getLocalMethods()
	{
		return localMethods;
	}
}
