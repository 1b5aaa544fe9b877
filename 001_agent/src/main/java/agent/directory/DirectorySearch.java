/*
 * Tracks one directory query from start to completion. It keeps the description searched for, a
 * start time, and optional time and hit limits. It collects the entries that answer the query and
 * records a finished flag for each queried host. Callers add entries and set host flags as replies
 * arrive, then poll hasCompleted with the current simulated time and areQueryHostsFinished.
 */
package agent.directory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DirectorySearch
{
  protected EntryDescription description;
  protected int start;
  /**
   * Duration and hits use -1 for no limit, and hasCompleted checks each one only when it is zero
   * or more.
   */
  protected int duration;
  protected int hits;
  protected String id;

  protected Vector entries = new Vector();
  protected Hashtable hosts = new Hashtable();

  public DirectorySearch(EntryDescription ed,
                         int start, int duration, int hits, String id)
  {
    this.description = ed;
    this.start = start;
    this.duration = duration;
    this.hits = hits;
    this.id = id;
  }

  public DirectorySearch(EntryDescription ed, int start, String id)
  {
    // Sets no time or hit limit, so hasCompleted never returns true for this search.
    this(ed, start, -1, -1, id);
  }

  public String getQueryID() { return id; }
  public int getStart() { return start; }
  public int getDuration() { return duration; }
  /**
   * With no duration limit this gives start - 1; for example, start 10 gives 9.
   */
  public int getFinish() { return getStart() + getDuration(); }
  public int getHits() { return hits; }
  public EntryDescription getDescription() { return description; }

//--Responses------------------------------------------------------

  public void addEntry(Entry e)
  {
    if(e == null) { return; }

    entries.addElement(e);
  }

  public boolean hasEntry(Entry e)
  {
    if(e == null) { return false; }
    Enumeration en = entries.elements();
    while(en.hasMoreElements())
    {
      Entry entry = (Entry)en.nextElement();
      // Compares through EntryBase.equals, so a different object with the same label, agent and
      // field values counts as already present.
      if(entry.equals(e))
      {
        return true;
      }
    }
    return false;
  }

  public void setQueryHostFinished(String host, boolean finished)
  {
    hosts.put(host, finished ? Boolean.TRUE : Boolean.FALSE);
  }

  public boolean isQueryHostFinished(String host)
  {
    // A host that was never registered counts as finished, so only hosts set to false hold the
    // search open.
    if(hosts.containsKey(host))
    {
      return ((Boolean)hosts.get(host)).booleanValue();
    } else {
      return true;
    }
  }

  public Enumeration getQueryHosts()
  {
    return hosts.keys();
  }

  /**
   * Also true when no hosts were registered at all.
   */
  public boolean areQueryHostsFinished()
  {
    Enumeration e = getQueryHosts();
    while(e.hasMoreElements())
    {
      if(!isQueryHostFinished(((String)e.nextElement())))
      {
        return false;
      }
    }
    return true;
  }

  public boolean hasCompleted(int simTime)
  {
    // Time limit: with start 10 and duration 5, the search completes at simTime 15 and later.
    if(duration >= 0 && simTime >= start + duration) { return true; }
    // With hits 3 the search completes at the third response.
    if(hits >= 0 && numResponses() >= hits) { return true; }
    return false;
  }

  public int numResponses()
  {
    return entries.size();
  }

  public boolean hasResponses()
  {
    return numResponses() > 0;
  }

  public Enumeration getResponses()
  {
    return entries.elements();
  }

  public String toString()
  {
    return "DirectorySearch (" +
      getQueryID() + "): " +
      numResponses() + " responses";
  }
}
