/*
 * Describes the Execute component to JavaBeans tools under the display name "Simple Execute",
 * loading its class by name on first request and caching it in a static field.
 */
package agent.simplest;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class ExecuteBeanInfo extends SimpleBeanInfo {

    static Class executeClass;

    public BeanDescriptor getBeanDescriptor() {
	BeanDescriptor bd = 
	    new BeanDescriptor((executeClass == null) ? 
			       (executeClass = classForName("agent.simplest.Execute")) :
			       executeClass);
	bd.setDisplayName("Simple Execute");
	return bd;
    }

    static Class classForName(String name) {
	try {
	    return Class.forName(name);
	} catch(ClassNotFoundException e) {
	    // Turns the checked lookup failure into an unchecked error, so getBeanDescriptor needs no
	    // throws clause.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
