package agent.simplest;

import java.io.Serializable;

/**
 * <p>
 * This is a generic class that points to objects.  This is used in
 * several places as a temporary place for objects while they are
 * being thrown around inside structures.
 */
public class GenericPointer implements Serializable {
    /**
     * A mutable holder: code given the pointer can replace the object it refers to.
     */
    public Object obj;

    public GenericPointer(Object o) {
	obj = o;
    }
}
