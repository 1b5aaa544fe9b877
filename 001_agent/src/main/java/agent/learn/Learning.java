package agent.learn;

/**
 * The learning component's log facility, read by the learners when they are instantiated.
 */
public class Learning
{
	/**
	 * Static, so every learner shares one facility; it is 0 until set.
	 */
	public static int FAC_LEARN;
}
