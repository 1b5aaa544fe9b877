/*
 * A two-level form of the same store: a Hashtable keyed by a first string holds Hashtables keyed
 * by a second string, whose values are Vectors. putEntry creates the inner table on first use, the
 * getters return null when a key is missing, and the vector-slot methods wrap getEntry and
 * putEntry.
 */
package agent.learn;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TwoHash {

    private Hashtable multihash=new Hashtable();
  
    public Enumeration get1stkeys() {
  	return multihash.keys();
    }

    public Enumeration get2ndkeys(String mx) {
  	if(multihash.containsKey(mx))
  	    return ((Hashtable)multihash.get(mx)).keys();
  	else
  	    return null;
    }

    public String printEntry(String mx,String my) {
        if(multihash.containsKey(mx) && 
           ((Hashtable)multihash.get(mx)).containsKey(my)) {
            Vector tmpvec=(Vector) ((Hashtable) multihash.get(mx)).get(my);
            return tmpvec.toString();
        } else
            return null;
    }
    
    public Vector getEntry(String mx,String my) {
        if(multihash.containsKey(mx)  && 
           ((Hashtable)multihash.get(mx)).containsKey(my))
            return (Vector) ((Hashtable) multihash.get(mx)).get(my);
        else
            return null;
    }

    /**
     * Leaves the inner table in place even when it becomes empty, so get2ndkeys still finds mx.
     */
    public void delEntry(String mx,String my) {
  	if(multihash.containsKey(mx) &&
           ((Hashtable)multihash.get(mx)).containsKey(my))
            ((Hashtable) multihash.get(mx)).remove(my);
    }


    public void putEntry(String mx,String my,Vector entry) {
  	Hashtable tmphash=(Hashtable) multihash.get(mx);
  	if(tmphash==null) //protect against nullpointer exception
  	    tmphash=new Hashtable();
  	tmphash.put(my,entry);
  	multihash.put(mx,tmphash);
    }

    public Object getVectorPos(String mx, String my,int pos) {
  	Vector nle=getEntry(mx,my);
  	if((nle!=null) && (pos>=0) && (pos<nle.size()))
  	    return nle.elementAt(pos);
  	else
  	    return null;
    }

    public void setVectorPos(String mx,String my,int pos,Object element) {
  	Vector nle=getEntry(mx,my);
  	if(nle!=null) {
  	    if(pos>=0) {
  		if(pos<nle.size())
  		    nle.setElementAt(element,pos);
  		else {
  		    // Pads with nulls up to pos; for example, size 2 and pos 4 give size 5 with slots 2
  		    // and 3 null.
  		    nle.setSize(pos+1);
  		    nle.setElementAt(element,pos);
  		}
  	    }
  	    else
  		System.err.println("setVectorPos: Error !!!!!! pos=" + pos);
  	}
  	else {
  	    // Here pos is not range-checked, so it must be zero or more.
  	    nle=new Vector();
  	    nle.setSize(pos+1);
  	    nle.setElementAt(element,pos);
  	    putEntry(mx,my,nle);
  	}
    }
}
