package agent.learn;

import java.util.Hashtable;

/** A Hashtable that can be used to store subscribeInfos with each method entry.
 *
 */

public class SubscribeDB extends Hashtable {

}
