package agent.learn;

import java.io.Serializable;

/**
 * Tells the learning component that a learner changed the structure of the NLE database.
 */
public class LearnControl implements Serializable
{
	protected boolean nlestructChanged;

	public void setNlestructChanged(boolean changed)
	{
		// True means a learner changed the structure; false until set.
		nlestructChanged = changed;
	}
}
