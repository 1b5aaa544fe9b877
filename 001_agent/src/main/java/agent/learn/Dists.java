package agent.learn;

import java.util.Hashtable;

/** A Hashtable of the LDist of each method's unaffected quality, cost and duration, by method name.
 */
public class Dists extends Hashtable {

}
