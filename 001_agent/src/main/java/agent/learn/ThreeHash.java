/*
 * Stores Vectors under a path of three string keys, as a Hashtable of Hashtables of Hashtables.
 * The outer table is made in the constructor, and putEntry creates the inner levels on demand with
 * the second- and third-level capacity and load factor. Lookups return null when any key on the
 * path is missing, and setVectorPos builds on getEntry and putEntry to change a single slot.
 */
package agent.learn;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ThreeHash
{

    private Hashtable threehash;
    /**
     * These are the defaults for the no-argument constructor: capacity 10 and load factor 0.75 at
     * every level.
     */
    private int c1=10;
    private float l1=0.75f;
    private int c2=10;
    private float l2=0.75f;
    private int c3=10;
    private float l3=0.75f;
  
    public ThreeHash(int cap1,float load1, int cap2,float load2, int cap3,float load3)
    {
	c1=cap1;
	c2=cap2;
	c3=cap3;
	l1=load1;
	l2=load2;
	l3=load3;
	threehash=new Hashtable(c1,l1);
    }

    public ThreeHash()
    {
		threehash=new Hashtable(c1,l1);	
    }
    
    public Enumeration get1stkeys()
    {
		return threehash.keys();
    }

    public Enumeration get2ndkeys(String mx)
    {
	if(threehash.containsKey(mx))
	    return ((Hashtable)threehash.get(mx)).keys();
	else
	    return null;
    }

    public Enumeration get3rdkeys(String mx,String my)
    {
	if(threehash.containsKey(mx))
	{
	    Hashtable tmphash=(Hashtable) threehash.get(mx);
	    if(tmphash.containsKey(my))
		return ((Hashtable) tmphash.get(my)).keys();
	}
	return null;
    }

    /**
     * Returns the stored Vector's toString, or null if any of the three keys is absent.
     */
    public String printEntry(String mx,String my,String mz)
    {
	Hashtable th1=(Hashtable) threehash.get(mx);
	Hashtable th2=null;
	if(th1!=null)
	    th2=(Hashtable) th1.get(my);
	if(th2!=null && th2.containsKey(mz))
	{
	    return (th2.get(mz)).toString();
	}
	else
	    return null;
    }
    
    public Vector getEntry(String mx,String my,String mz)
    {
	Hashtable th1=(Hashtable) threehash.get(mx);
	Hashtable th2=null;
	if(th1!=null)
	    th2=(Hashtable) th1.get(my);
	if(th2!=null)
	{
	    return (Vector) th2.get(mz);
        }
	else
	    return null;
    }

    /**
     * Removes only the leaf, and the inner tables stay even when empty, so get2ndkeys and
     * get3rdkeys still list their keys.
     */
    public void delEntry(String mx,String my,String mz)
    {
	Hashtable th1=(Hashtable) threehash.get(mx);
	Hashtable th2=null;
	if(th1!=null)
	    th2=(Hashtable) th1.get(my);
	if(th2!=null)
	{
	    if(th2.containsKey(mz))     
		th2.remove(mz);
	}
    }


    public void putEntry(String mx,String my,String mz,Vector entry)
    {
	Hashtable tmphash=(Hashtable) threehash.get(mx);
	Hashtable tmphash2=null;
	if(tmphash==null) //protect against nullpointer exception
	    tmphash=new Hashtable(c2,l2);
	else
	    tmphash2=(Hashtable) tmphash.get(my);
	if(tmphash2==null) //protect against nullpointer exception
	    tmphash2=new Hashtable(c3,l3);
	// entry must not be null, since Hashtable rejects null values. Putting existing inner tables
	// again just stores the same references.
	tmphash2.put(mz,entry);
	tmphash.put(my,tmphash2);
	threehash.put(mx,tmphash);
    }

      public Object getVectorPos(String mx, String my, String mz,int pos)
    {
	Vector nle=getEntry(mx,my,mz);
	if((nle!=null) && (pos>=0) && (pos<nle.size()))
	    return nle.elementAt(pos);
	else
	    return null;
    }

    public void setVectorPos(String mx,String my,String mz,int pos,Object element)
    {
	Vector nle=getEntry(mx,my,mz);
	if(nle!=null)
	{
	    if(pos>=0)
	    {
		if(pos<nle.size())
		    nle.setElementAt(element,pos);
		else
		{
		    // Growing pads with nulls: on a Vector of size 1, pos 3 sets size 4, leaving slots 1
		    // and 2 null.
		    nle.setSize(pos+1);
		    nle.setElementAt(element,pos);
		}
        }
	    else
		System.err.println("setVectorPos: Error !!!!!! pos=" + pos);
	}
	else
	{
	    // When no Vector exists yet, pos must be zero or more, because here it reaches Vector
	    // without the check above.
	    nle=new Vector();
	    nle.setSize(pos+1);
	    nle.setElementAt(element,pos);
	    putEntry(mx,my,mz,nle);
	}
    }

}
