package agent.simplest;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Beaninfo class for the Control class.
 */
public class ControlBeanInfo extends SimpleBeanInfo {
    
    @SuppressWarnings("rawtypes")
	static Class controlClass;

  /**
   * Gets the bean's <code>BeanDescriptor</code>.
   * Sets the display name to "Simple Control".
   *
   * @return BeanDescriptor describing this bean.
   */
    public BeanDescriptor getBeanDescriptor() {
	// Loads the Control class once and caches it for later descriptors.
	BeanDescriptor bd = new BeanDescriptor((controlClass==null ?	(controlClass=classForName("agent.simplest.Control")) : controlClass));
	bd.setDisplayName("Simple Control");
	return bd;
    }
    @SuppressWarnings("rawtypes")
   static Class classForName(String className)
    {
	try
	{
	    return Class.forName(className);
	}
	catch (ClassNotFoundException e)
	{
	    // A missing Control class is turned into an Error, so callers get no checked exception.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
