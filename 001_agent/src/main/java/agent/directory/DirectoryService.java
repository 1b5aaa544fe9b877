package agent.directory;

import agent.base.AgentComponent;
import agent.base.AgentEvent;
import agent.base.ListenerVector;
import agent.simplest.Communicate;
import agent.simplest.Log;
import agent.simplest.MessageEvent;
import agent.simplest.MessageEventListener;
import agent.simplest.PropertyEvent;
import agent.simplest.PropertyEventListener;
import agent.simplest.State;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import utilities.EnumerationEnumeration;
import utilities.KQMLMessage;

/**
 * A service that maintains a local directory of entries describing agents,
 * organized by entry descriptions.  Local clients can maintain the directory
 * through this service, and other agents can add or remove entries and query
 * the directory through KQML messages.  Remote queries can be kept so that
 * later changes to matching entries are sent to the querying agent.
 *<p>
 * Directory service configuration is represented by properties in the State component.
 * Valid state properties are:
 * <BR><TABLE>
 * <TR><TD> Property </TD><TD> Description </TD></TR>
 * <TR><TD> DirectoryEntries </TD><TD> File describing default directory entries. </TD></TR>
 * <TR><TD> MaintainDirectoryQueries </TD><TD> Maintain past remote queries so that
 *    changes are propagated dynamically. </TD></TR>
 * </TABLE>
 */
public class DirectoryService 
  extends AgentComponent 
  implements MessageEventListener, PropertyEventListener, MouseListener
{ 
  /** 
   * @serial 
   */
  static final long serialVersionUID = 1234567890L;

  /** One way to add a directory entry to another directory agent */
  protected static String DIR_ADD = "DrA";
  /** One way to remove a directory entry to another directory agent */
  protected static String DIR_REMOVE = "DrK";
  /** Way of querying for things */
  protected static String DIR_QUERY = "DrQ";
  /** Use of this DIR response means: the following is an entry */
  protected static String DIR_REPLY = "DrR";
  /** Marks the end of the replies to a query */
  protected static String DIR_NONE = "DrN";  

  /** log component pointer */
  protected Log log;
  /** state component pointer */
  protected State state;
  /** communicate (message) component pointer */
  protected Communicate communicate;

  /** listener vector */
  protected ListenerVector listeners = new ListenerVector();

  /** list of local searchs */
  protected Vector searches = new Vector();

  /** list of known descriptions */
  protected Vector descriptions = new Vector();
  /** Entries.  Entries are organized by referencing description. */
  protected Hashtable entries = new Hashtable();

  /** Remote queries - associates EntryDescription with a vector of matching entries */
  protected Hashtable queries = new Hashtable();

  /** facility ID for logging */
  protected int FAC_DIR;

  /** menu handle */
  private PopupMenu menu = new PopupMenu("Directories");    

  /** maintain the current set of defined queries and their values */
  protected boolean maintainqueries = true;

  /** 
   * property name for the name of the file to read that contains default 
   * directory entries 
   */
  public static final String DIRECTORYENTRIES = "DirectoryEntries";

  /** 
   * property name for the property that guides whether past remote queries
   * are automatically notified if there result data has changed 
   */
  public static final String MAINTAINDIRECTORYQUERIES = "MaintainDirectoryQueries";
  
  /** constructor */
  public DirectoryService()
  {
    // Init dependencies on other system components
    addDependency("Log");
    addDependency("State");
    addDependency("Communicate");
    
    // Define state parameters - see also above
    State.addParameterInfo("DirectoryEntries", "String",
			   "Name of the file containing default directory entries");
    State.addParameterInfo("MaintainDirectoryQueries", "Boolean",
			   "Past remote queries are automatically notified if "
			   + "result data has changed.", Boolean.TRUE);

    // config popup menu
    add(menu);
    // The menu is attached to this component and opened from its own mouse events.
    addMouseListener(this);
    
  } /* constructor() */

  /**
   * override to provide post-instantiation construction
   */
  public void init()
  {
    // Get pointers to components we'll be using
    log = (Log)State.findComponent("Log");
    // These lookups depend on the components named in the constructor's addDependency calls.
    state = (State)State.findComponent("State");
    communicate = (Communicate)State.findComponent("Communicate");

    // Obtain routing facility ID for logging
    FAC_DIR = log.getFacilityID(this);
    
    // Listens to state
    state.addPropertyEventListener(this);

    // listens to messages for adding directory entries
    communicate.addMessageEventListener(this);

  } /* init() */

  /** 
   * read and parse any and all default entries specifed in the 
   * propery "DirectoryEntries" 
   */
  public void readDefaultEntries()
  {
    // Get filename for default entry file
    String filename = (String)state.getProperty(DIRECTORYENTRIES);
    
    if(filename == null)
    {
      log.log("Hmm...no " + DIRECTORYENTRIES + " filename found - is that ok?", 1, FAC_DIR);
      return;
    }

    // Open file
    log.log("Reading default directory entries", 2, FAC_DIR);
    

    BufferedReader file = null;
    try {

      // A null reader ends loading with an error log. An IOException closes the reader and
      // abandons the remaining lines.
      file = state.getExtendedEntryReader(filename);
      if(file == null)
      {
	log.log("Error reading from directory file: " + filename, 0, FAC_DIR);
	return;
      }

      // read each line
      while(file.ready())
      {
	String str = file.readLine().trim();
      
	// Skip comments and blank lines
	if(str.startsWith("#") || str.equals("")) continue;
	
	// An entry
	if(str.startsWith("["))
	{
	  // An entry starts with a "[" line and gathers later lines, joined without separators, up to
	  // a "]" line. At end of file the buffer is parsed as it stands.
	  StringBuffer buf = new StringBuffer(str);

	  while(file.ready())
	  {
	    str = file.readLine().trim();

	    // Skip comments and blank lines
	    if(str.startsWith("#") || str.equals("")) continue;

	    // An entry
	    if(str.startsWith("["))
	    {   
	      buf.append(str);
	    }
	    // last line of entry
	    else if(str.startsWith("]"))
	    {
	      buf.append(str);	  
	      break;
	    }
	    // unknown line in file
	    else
	    {
	      log.log("Unknown line in directory file: " + str, 1, FAC_DIR);
	    }
	    
	  } /* while */
	  
	  // A block starting with "[D" is parsed as a description and one starting with "[E" as an
	  // entry. A ParseException drops only this block.
	  str = buf.toString();
	  
	  try
	  {

	    // entry description
	    if(str.startsWith("[D"))
	    {
	      // Descriptions from the file belong to this agent, as named by its Name property.
	      EntryDescription ed = new EntryDescription(
		    (String)state.getProperty("Name"), str);
	      ed.setAgent((String)state.getProperty("Name"));
	      
	      addDescription(ed);
	    }
	    // entry - fill into entry vector
	    else if(str.startsWith("[E"))
	    {
	      // addEntry stores an entry only under descriptions already known. An entry listed before
	      // its description in the file is not kept.
	      Entry en = new Entry((String)state.getProperty("Name"), str);
	      addEntry(en);
	    }
	    // unknown stuff
	    else
	    {
	      log.log("Unknown entry in directory file: " + str, 1, FAC_DIR);
	    }
	  }
	  catch (ParseException ex)
	  {
	    log.log("Bad entry in directory file: " + str, 1, FAC_DIR);
	  }
	}
	// unknown line in file
	else
	{
	  log.log("Unknown line in directory file: " + str, 1, FAC_DIR);
	}

      } /* while */
      
      // Close file
      file.close();
      
    }
    catch(IOException e)
    {
      log.log("Error: Default directory file error: " + e, 0, FAC_DIR);
      try { if(file != null) file.close(); } catch(IOException ce) { }
      return;
    }    
    
  } /* readDefaultEntrys() */

  /**
   * change modes to ONLINE
   */
  public void begin()
  {
    super.begin();
    
  } /* begin() */

  /**
   * update pulse based on searches that exist at each pulse.
   */
  public void pulse()
  {
    // Continue all outstanding searches
    int time = ((Integer)state.getProperty("Time")).intValue();
    
    // Only searches that have not completed at the current Time are continued. Completed ones stay
    // in the list until removed or reset.
    for(Iterator i = searches.iterator(); i.hasNext(); )
    {
      DirectorySearch search = (DirectorySearch)i.next();
      if(!search.hasCompleted(time)) continueSearch(search);
    }
    
  } /* pulse() */

  /** clear stuff */
  public void reset()
  {
    // Clears searches only. Descriptions, entries and remote queries are kept.
    searches.clear();

  } /* reset() */


  // Event Stuff
  // =======================================================================

  /**
   * Adds a listener for directory events.
   * @param l the listener class that should be added
   */
  public void addDirectoryEventListener(DirectoryEventListener l)
  {
    listeners.add(l);
    
  } /* addDirectoryEventListener() */
  
  /**
   * Removes a listener from the listener list. 
   * @param l the listener class that should be removed
   */    
  public void removeDirectoryEventListener(DirectoryEventListener l)
  {
    listeners.remove(l);
    
  } /* removeDirectoryEventListener() */
  
  /**
   * Fires event.  Called by processEvent
   */
  protected void fireEvent(AgentEvent event)
  {
    // Only DirectoryEvent instances are expected here. Once a listener cancels the event, later
    // listeners are not called.
    DirectoryEvent e = (DirectoryEvent)event;
    
    log.log("Firing a directory event", 4, FAC_DIR);

    // For all listeners
    for(java.util.Enumeration en = listeners.elements();
	en.hasMoreElements(); )
    {
      // call generic event processor
      DirectoryEventListener l = (DirectoryEventListener)en.nextElement();

      // If this event has been cancelled, stop firing it
      if(!e.isActive()) break;

      switch( e.getID() )
      {
      case DirectoryEvent.ENTRY_ADDED :
	l.entryAdded(e);
	break;

      case DirectoryEvent.ENTRY_REMOVED :
	l.entryRemoved(e);
	break;

      case DirectoryEvent.DESCRIPTION_ADDED :
	l.descriptionAdded(e);
	break;

      case DirectoryEvent.DESCRIPTION_REMOVED :
	l.descriptionRemoved(e);
	break;

      case DirectoryEvent.QUERY_RECEIVED :
	l.queryReceived(e);
	break;

      case DirectoryEvent.RESPONSE_RECEIVED :
	l.responseReceived(e);
	break;
      }

    } /* for */

    // Print log message
    if(log != null) log.log(e, 2, FAC_DIR);
    log.log("Fired a directory event", 5, FAC_DIR);
    
  } /* fireEvent() */
  
  // =======================================================================


  /** add a directory description */
  public void addDescription(EntryDescription d)
  {
    descriptions.addElement(d);
    entries.put(d, new Vector());

    // fire event
    startFireEvent(new DirectoryEvent(this, d, d.getAgent(), DirectoryEvent.DESCRIPTION_ADDED));
    
    log.log("Added description to directory service: " + d.toString(), 
	    2, FAC_DIR);
    
    generateMenu();
  }

  /** remove a directory description */
  public void removeDescription(EntryDescription d)
  {
    for(Enumeration e = getDescriptions(); e.hasMoreElements(); )
    {
      EntryDescription td = (EntryDescription)e.nextElement();

      // check identity or equality
      if((td == d) || td.equals(d))
      {     
	descriptions.removeElement(td);
	// Entries held only under this description are dropped with it, and no ENTRY_REMOVED events
	// are fired for them.
	entries.remove(td);
	
	// fire event
	startFireEvent(new DirectoryEvent(this, td, td.getAgent(), DirectoryEvent.DESCRIPTION_REMOVED));

	log.log("Removed description from directory service: " + d.toString(), 
		2, FAC_DIR);

	break;
      }
    }

    generateMenu();
  }

  /** return a description based on its label */
  public EntryDescription getDescription(String l)
  {
    for(Enumeration e = getDescriptions(); e.hasMoreElements(); )
    {
      EntryDescription des = (EntryDescription)e.nextElement();
      
      if(des.getLabel().equals(l)) return des;
    }

    return null;
  } /* getDescription() */

  /** return all directory descriptions */
  public java.util.Enumeration getDescriptions()
  {
    return descriptions.elements();
  }

  /** return an iterator over all current searches */
  public Iterator getSearches()
  {
    return searches.iterator();
  }

  /** 
   * add a search to the current directory search table.
   * Searches are the service's representation of a client's search of the directory.
   */
  public void addSearch(DirectorySearch search)
  {
    log.log("Adding directory search: " + search, 3, FAC_DIR);
    searches.addElement(search);
  }
  
  /** remove a search from the current directory search table */
  public void removeSearch(DirectorySearch search)
  {
    log.log("Removing directory search: " + search, 3, FAC_DIR);
    searches.removeElement(search);
  }

  /** find a directory search first by query id */
  public DirectorySearch findSearch(String id)
  {
    for(Iterator i = getSearches(); i.hasNext(); )
    {
      DirectorySearch search = (DirectorySearch)i.next();
      if(search.getQueryID().equals(id)) return search;
    } 

    return null;
  }

  /**
   * do a search immediately on local resources given a description and search 
   * parameters.  Searches are asyncrhonous, but because the only resource is the
   * local machine, then the result is immediate.
   */
  public DirectorySearch searchForEntries(EntryDescription e, int d, int h)
  {
    try
    {
      // generate a unique query ID
      String id = String.valueOf(State.getRandom().nextInt());

      int time = ((Integer)state.getProperty("Time")).intValue();
      DirectorySearch search = new DirectorySearch(
	 new EntryDescription(e.getAgent(), e.toString()), time, d, h, id);
      addSearch(search);
      // "Local" is marked unfinished while matching runs and finished once done, so local results
      // are tracked like those of any other host.
      search.setQueryHostFinished("Local", false);
      
      // Search for results
      Enumeration en = findEntries(search.description);
      // getEntries can yield the same entry once per description holding it. hasEntry keeps the
      // search from receiving or reporting it twice.
      while(en.hasMoreElements()) 
      {
	Entry entry = (Entry)en.nextElement();
	
	// Check for redundant entry
	if(!search.hasEntry(entry))
	{
	  // fire off response event
	  startFireEvent(new DirectoryEvent(this, entry, entry.getAgent(), search.getQueryID(), search, DirectoryEvent.RESPONSE_RECEIVED) );
	  
	  // If not duplicate, add to query, as well
	  search.addEntry(entry);
	}

	// Are we done yet?
	if(search.hasCompleted(time)) break;
      }

      // Mark this local host as finished with the search
      search.setQueryHostFinished("Local", true);

      return search;
    }
    catch (ParseException ex)
    {
      log.log("Error: Problem generating DirectorySearch\n" + ex.toString(), 
	      0, FAC_DIR);
      return null;
    }

  } /* searchForEntries() */

  /**
   * Continue an outstanding search.  Returns whether the search has completed.
   */
  protected boolean continueSearch(DirectorySearch search)
  {
    // check to see if the query is dead
    int time = ((Integer)state.getProperty("Time")).intValue();
    if(search.hasCompleted(time)) return true;

    log.log("continueSearch isn't implemented yet: " + search,
	    1, FAC_DIR);
    return search.hasCompleted(time);
     
  } /* continueSearch() */

  /** Send a query for the given search to a neighbor. */
  public void sendQuery(String agent, DirectorySearch search)
  {
    log.log("Sending query to " + agent + ": " + search.toString(),
	    2, FAC_DIR);

    // send off the query to that agent
    KQMLMessage m = new KQMLMessage("ask", "(" + DIR_QUERY + " " + search.getFinish() + 
	  " " + search.getHits() + " " + search.getDescription().toString() + ")"
	  ,agent);
    // The reply's in-reply-to field carries this id back, and findSearch matches on it.
    m.addField("reply-with", search.getQueryID());
    m.addField("sequence", "-1");
    communicate.sendMessage(m);

    // Add new search host
    search.setQueryHostFinished(agent, false);
  }

  /** do a query sending it off to one neighbor.  Returns the search for that query. */
  public DirectorySearch sendQuery(String agent, EntryDescription e, int d, int h)
  {
    // generate a unique query ID
    String id = String.valueOf(State.getRandom().nextInt());
   
    // Ask the other person
    int time = ((Integer)state.getProperty("Time")).intValue();
    try
    {
      // Generate search object
      DirectorySearch search = new DirectorySearch(
	  new EntryDescription(e.getAgent(), e.toString()), time, d, h, id);
      
      // register the search, so the replies find it, then send the query
      addSearch(search);
      // The search is registered before the query goes out, so a reply can find it through its
      // reply-with id.
      sendQuery(agent, search);

      return search;
    }
    catch (ParseException ex)
    {
      log.log("Error: Problem generating DirectorySearch\n" + ex.toString(), 
	      0, FAC_DIR);
      return null;
    }

  } /* sendQuery() */

  /** return a filtered list of the directory entry matching the given parameters */
  public Enumeration findEntries(EntryDescription d)
  {
    Vector v = new Vector();
    
    // An entry stored under several descriptions appears here once per description.
    Enumeration e = getEntries();
    
    log.log("Searching for entries matching " + d.toString(), 3, FAC_DIR);
    
    // Get matching entries
    while(e.hasMoreElements())
    {
      Entry entry = (Entry)e.nextElement();
      if(d.checkEntry(entry)) v.addElement(entry);
    }

    log.log("Found " + v.size() + " results", 3, FAC_DIR);

    return v.elements();

  } /* findEntries() */

  /** 
   * Add an entry to the directory under every matching description.  The added
   * event is fired only once, even if several descriptions match.
   */
  public void addEntry(Entry e)
  {
    // Entries are stored only under existing descriptions they satisfy. If none match, the entry
    // is logged as not added and kept nowhere.
    Enumeration en = getDescriptions();
    boolean added = false;

    Vector removed = new Vector();

    log.log("Attempting to add entry " + e.toString(), 2, FAC_DIR);
    
    // Look at all directory descriptions
    while(en.hasMoreElements())
    {
      // get next description
      EntryDescription d = (EntryDescription)en.nextElement();

      // check to see if matches
      if(d.checkEntry(e))
      {
	Vector v = (Vector)entries.get(d);
	boolean already = false;

	// Iterate over list of entries and check for redundancs
	for(Iterator it = v.iterator(); it.hasNext(); )
	{
	  Entry te = (Entry)it.next();
	  
	  log.log("Comparing to entry: " + te, 5, FAC_DIR);

	  // First check, see if the entries are completely equal
	  if(te.equals(e))
	  {
	    log.log("Equal entry is already present", 3, FAC_DIR);
	    already = true;
	    break;
	  }	  
	  // check to see if the one already present should be removed in favor of new
	  // message
	  else if(te.matches(e))
	  {
	    // A stored entry that matches the new one without being equal is replaced by it. It is
	    // recorded in removed, so remote queries that held it get the new entry instead.
	    log.log("Removing existing matching entry: " + te, 3, FAC_DIR);
	    
	    // Only the first equal or matching entry in each description's vector is handled; the loop
	    // then ends.
	    if(!removed.contains(te)) removed.add(te);

	    it.remove();
	    break;
	  }
	}

	// An entry may sit under several matching descriptions. The added event is fired only for the
	// first one, so listeners hear of each entry once.
	if(!already)
	{
	  // Add entry
	  v.addElement(e);

	  // fire event  
	  if(!added)
	    startFireEvent(new DirectoryEvent(this, e, e.getAgent(), DirectoryEvent.ENTRY_ADDED)); 
	  
	  added = true;
	}

      } /* if (check) */

    } /* while */

    // notify remote classes
    if(added && maintainqueries)
    {
      // for all remote queries
      en = queries.keys();
      // Remote queries are updated only when the entry was stored locally and query upkeep is
      // enabled.
      while(en.hasMoreElements())
      {
	// for each matching local query
	EntryDescription ed = (EntryDescription)en.nextElement();
	Vector results = (Vector)queries.get(ed);

	// For each removed entry, see if new overrides
	for(Enumeration ren = removed.elements(); ren.hasMoreElements(); )
	{
	  Entry re = (Entry)ren.nextElement();

	  // When a query's results held a superseded entry, the new entry replaces it there and is
	  // sent to that query's agent. The contains test below then stops a second send to the same
	  // query.
	  if(results.contains(re))
	  {
	    results.remove(re);
	    if(!results.contains(e)) results.add(e);
 	    addEntry(ed.getAgent(), e);
	    break;
	  }
	}

	// check old results and notify remote vector
	if(!results.contains(e) 
	    && ed.checkEntry(e))
	{
	  // Reached only when the new entry fits a remote query it was not yet sent to. It is recorded
	  // first, so later calls treat it as already known.
	  results.add(e);
	  addEntry(ed.getAgent(), e);
	}
      }
    } /* if(maintainqueries) */

    // No entries matched description(s)
    if(!added)
    {
      log.log("Entry " + e.getLabel() + " was not added", 3, FAC_DIR);
    }
    
  } /* addEntry() */

  /** 
   * Send an add/update directory entry message to some other agent.  This instructs
   * the agent to add the given entry to its directory.
   */
  public void addEntry(String agent, Entry e)
  {
    log.log("Sending new entry to " + agent + ": " + e, 2, FAC_DIR);
    
    KQMLMessage m = new KQMLMessage("tell", "(" + DIR_ADD + " " + e.toString() 
				    + ")", agent);
    m.addField("sequence", "-1");
    communicate.sendMessage(m);
  }

  /** 
   * remove an entry from the directory.  Entries equal to the given one are
   * removed from every matching description.
   */
  public void removeEntry(Entry e)
  {
    // for all matching descriptions
    Enumeration en = getDescriptions();
    // Fires the removed event once, however many descriptions held the entry.
    boolean removed = false;

    log.log("Attempting to remove entry " + e.toString(), 2, FAC_DIR);

    while(en.hasMoreElements())
    {
      EntryDescription d = (EntryDescription)en.nextElement();

      if(d.checkEntry(e))
      {
	Vector v = (Vector)entries.get(d);

	// Iterate through entries and remove entry one at a time
	for(Enumeration ev = v.elements(); ev.hasMoreElements();)
	{
	  Entry te = (Entry)ev.nextElement();

	  if(te.equals(e))
	  {
	    v.removeElement(te);

	    // fire event  
	    if(!removed)
	      startFireEvent(new DirectoryEvent(this, e, e.getAgent(), DirectoryEvent.ENTRY_REMOVED));
	    
	    removed = true;
	  }
	}

      } /* if check */

    } /* while entries */

    // notify remote classes
    if(maintainqueries)
    {
      // check existing directory queries
      en = queries.keys();
      // Runs whether or not anything was removed locally. Only queries whose results still hold an
      // equal entry are told to remove it.
      while(en.hasMoreElements())
      {
	EntryDescription ed = (EntryDescription)en.nextElement();
	Vector results = (Vector)queries.get(ed);
	
	// check old results and notify remote vector
	if(results.contains(e))
	{
	  results.remove(e);
	  removeEntry(ed.getAgent(), e);
	}
      }
    } /* if(maintainqueries) */

  } /* removeEntry() */

  /** send entry remove to some other agent */
  public void removeEntry(String agent, Entry e)
  {
    log.log("Sending entry remove request to " + agent + ": " + e, 2, FAC_DIR);

    KQMLMessage m = new KQMLMessage("tell", "(" + DIR_REMOVE + " " + e.toString() 
				    + ")", agent);
    m.addField("sequence", "-1");
    communicate.sendMessage(m);
  }
  
  /** return current set of entries */
  public Enumeration getEntries()
  {
    Vector v = new Vector();

    // get each description
    Enumeration e = entries.elements();
    while(e.hasMoreElements()) v.addElement( ((Vector)e.nextElement()).elements());

    // Chains the per-description enumerations into one. A Vector changed during iteration affects
    // what is returned.
    return new EnumerationEnumeration(v, true);
  }

  /** 
   * Provide a special directory access function that returns all entries that have
   * the Service field. This function is for finding sources of Directory entries
   *
   * @returns Enumeration of Entry-s
   */
  public Enumeration getDirectories()
  {
    EntryDescription des = new EntryDescription((String)state.getProperty("Name"));
    des.addField("Service", "(_Dir != null)");

    return findEntries(des);
  }
  

  /** if a property is changed */
  public void propertyChanged(PropertyEvent e)
  {
    String key = e.getKey().toString();

    // The property value must be a Boolean, since it is cast directly.
    if(key.equalsIgnoreCase(MAINTAINDIRECTORYQUERIES))
	maintainqueries = ((Boolean)e.getProperty()).booleanValue();    
  }

  /** if a property is removed */
  public void propertyRemoved(PropertyEvent e)
  {
  
  } /* propertyRemoved() */

  /** property added */
  public void propertyAdded(PropertyEvent e)
  {
    String key = e.getKey().toString();

    // If default entries property, then read files
    if(key.equalsIgnoreCase(DIRECTORYENTRIES))
    {
      // Setting DirectoryEntries loads the file at once. Any other added property is treated as a
      // change.
      readDefaultEntries();
    }
    else
    {
      propertyChanged(e);
    }
  }

  /** when a message is sent */
  public void messageSent(MessageEvent e)
  {
    // Nothing to do
  } /* messageSent() */
    
  /** when a message received */
  public void messageReceived(MessageEvent e)
  {
    // Only connections of type 1 are handled by this service
    if(e.getConnection().getType() != 1) return;

    // If we have an add directory entry message
    KQMLMessage m = (KQMLMessage)e.getMessage();

    String perf = m.getPerformative();
    String word = m.contentWord();

    if(perf.equalsIgnoreCase("tell"))
    {    
      if(word.equals(DIR_ADD))
      {
	String data = m.contentData();
	
	try
	{
	  Entry en = new Entry(m.getSourceAddr(), data);
	  addEntry(en);
	}
	catch (ParseException ex)
	{
	  log.log("Error parsing directory add: " + data, 0, FAC_DIR);
	}
      }
      else if(word.equals(DIR_REMOVE))
      {
	String data = m.contentData();
	
	try
	{
	  Entry en = new Entry(m.getSourceAddr(), data);
	  removeEntry(en);
	}
	catch (ParseException ex)
	{
	  log.log("Error parsing directory remove: " + data, 0, FAC_DIR);
	}
      }
    }
    else if(perf.equalsIgnoreCase("reply"))
    {
      if(word.equals(DIR_REPLY))
      {
	String data = m.contentData();
	String id = m.getField("in-reply-to");
	DirectorySearch search = findSearch(id);

	int time = ((Integer)state.getProperty("Time")).intValue();
	
	try
	{
	  // A reply is added to the local directory before the search is checked. Replies for unknown
	  // or completed searches still enter the directory.
	  Entry en = new Entry(m.getSourceAddr(), data);	  
	  addEntry(en);

	  // only care if the local search exists
	  if(search != null)
	  {	
	    // If the search has not yet completed and its not a duplicates
	    if(!search.hasCompleted(time))
	    {
	      // If the search does not have the response, add it and fire an event
	      if(!search.hasEntry(en))
	      {
		log.log("Got DirReply for search " + search.getQueryID(), 2, FAC_DIR);

		search.addEntry(en);
	  
		// Fire a directory event
		startFireEvent(new DirectoryEvent(this, en, m.getSourceAddr(), id, 
					  search, DirectoryEvent.RESPONSE_RECEIVED) );
	      }
	      else log.log("Ignorning duplicate DirReply for search " 
			   + search.getQueryID(), 3, FAC_DIR);
	    }
	    else log.log("Ignoring DirReply for completed search " 
			 + search.getQueryID(), 3, FAC_DIR);
	  } /* search */
	  else
	  {
	    // With no local search for the id, the response event is still fired, carrying a null
	    // search.
	    log.log("Received a DirReply that has no corresponding local search description", 
		      3, FAC_DIR);
	    // Fire a directory event
	    startFireEvent(new DirectoryEvent(this, en, m.getSourceAddr(), 
			id, null, DirectoryEvent.RESPONSE_RECEIVED) );
	  }
	  
	  
	}
	catch (ParseException ex)
	{
	  log.log("Error parsing directory reply: " + data, 0, FAC_DIR);
	}
      }
      else if(word.equals(DIR_NONE))
      {
	String id = m.getField("in-reply-to");
	DirectorySearch search = findSearch(id);

	// DrN marks only the sending host finished. The event below is fired either way, with a null
	// entry, and with a null search if the id is unknown.
	if(search != null)
	{
	  log.log("Got DirNone for search " + search.getQueryID(),
		     2, FAC_DIR);
	  search.setQueryHostFinished(m.getSourceAddr(), true);
	}
	else
	{
	  log.log("Received a DirNone that has no corresponding local search description", 
		  3, FAC_DIR);
	}

	// Fire a directory event
	startFireEvent(new DirectoryEvent(this, (Entry)null, m.getSourceAddr(), 
			      id, search, DirectoryEvent.RESPONSE_RECEIVED) );

	
      }

    } /* reply */
    else if(perf.equalsIgnoreCase("ask"))
    {
      if(word.equals(DIR_QUERY))
      {
	// parameters - finish time, number of hits, description
	String id = m.getField("reply-with");
	
	// Query content is "<finish> <hits> <description...>", the same order that sendQuery writes.
	// The first token is read only to move past it.
	StringTokenizer tok = new StringTokenizer(m.contentData(), " ");
	// finish time is parsed but not used
	Integer.parseInt(tok.nextToken());
	int hits = Integer.parseInt(tok.nextToken());
	StringBuffer data = new StringBuffer("");

	// Get all of data (date time will be spaces)
	while(tok.hasMoreTokens())
	{
	  // Rejoins the remaining tokens with single spaces, because the description itself may
	  // contain spaces. Runs of several spaces become one.
	  data.append(tok.nextToken());
	  if(tok.hasMoreTokens()) data.append(" ");
	}
	
	try
	{
	  // parse entry description
	  EntryDescription ed = 
	    new EntryDescription(m.getSourceAddr(), data.toString());

	  log.log("Working on query " + id + " from " + m.getSourceAddr(),
			  2, FAC_DIR);

	  // Labels the stored query with the asker's reply-with id, so each remote query held in the
	  // queries table can be told apart.
	  ed.setLabel(id);

	  // set event received
	  startFireEvent(new DirectoryEvent(this, ed, m.getSourceAddr(), 
					    id, 
			      DirectoryEvent.QUERY_RECEIVED) );

	  // Send back response
	  Enumeration en = findEntries(ed);
	  // Records what was sent to this asker. Later adds and removes are compared against this
	  // vector, so an entry is pushed to the asker only once.
	  Vector results = new Vector();

	  // Create responses
	  while(en.hasMoreElements())
	  {
	    // The limit is tested before each entry is taken, so at most `hits` replies are sent and a
	    // limit of 0 sends none. A negative limit never counts down to 0, so every match is sent.
	    // Example: hits 2 with 5 matches sends 2 DrR replies, then stops.
	    if(hits-- == 0) 
	    {
	      log.log("Reached hits limit on query " + id, 3, FAC_DIR);
	      break; 
	    }
	    Entry entry = (Entry)en.nextElement();

	    KQMLMessage reply = new KQMLMessage("reply", "(" + DIR_REPLY 
		  + " " + entry.toString() + ")", m.getSourceAddr());
	    reply.addField("in-reply-to", id);
	    reply.addField("sequence", "-1");
	    communicate.sendMessage(reply);

	    // add this entry to the query current list (for redundancy control)
	    results.addElement(entry);
	  } /* incremental replies */
	  
	  // Note, we always add the description because some set of queries may
	  // generate no replies to start with
	  if(maintainqueries) queries.put(ed, results);
	
	  // send finished flag
	  KQMLMessage reply = new KQMLMessage("reply", "(" + DIR_NONE + ")", 
					      m.getSourceAddr());
	  // DrN is always sent, even with no matches or a reached limit. The asker's search uses it to
	  // mark this host finished.
	  reply.addField("in-reply-to", id);
	  reply.addField("sequence", "-1");
	  communicate.sendMessage(reply);
	 
	}
	catch (ParseException ex)
	{
	  log.log("Error parsing directory query: " + data, 0, FAC_DIR);
	}
      }
    } /* if (qeuries) */
    
  } /* messageReceived() */

  // ===================================================================================


  /** generate a popup menu */
  private void generateMenu()
  { 
    menu.removeAll();
    
    // for each directory generate menu items
    Enumeration e = getDescriptions();
    while(e.hasMoreElements())
    {
      EntryDescription d = (EntryDescription)e.nextElement();

      // note, we use the label
      MenuItem item = new MenuItem(d.getLabel() + " Description");

      item.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e)
	{
	  String s = e.getActionCommand();
	  // The item text is "<label> Description". Cutting at the suffix recovers the label, which
	  // getDescription then looks up.
	  s = s.substring(0, s.indexOf(" Description"));
	  EntryDescription ent = getDescription(s);
	  System.err.println(s + ": " + ent.toString());
	}});
      
      menu.add(item);

      // note, we use the label
      item = new MenuItem(d.getLabel() + " Entries");

      item.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e)
	{
	  String s = e.getActionCommand();
	  s = s.substring(0, s.indexOf(" Entries"));
	  EntryDescription ent = getDescription(s);
	  Enumeration en = findEntries(ent);
	  while(en.hasMoreElements())
	  {
	    Entry entry = (Entry)en.nextElement();
	    System.err.println(entry.toString());
	  }
	}});

      menu.add(item);

      // Separators go only between description groups, never after the last one.
      if(e.hasMoreElements()) menu.addSeparator();
    }
    
  } /* generateMenu() */


  /** has popup menu */
  public boolean hasPopupMenu()
  {
    return true;
  } /* hasPopupMenu() */

  /** process mouse event */
  public void processMouseEvent(MouseEvent e)
  {  
    // Ignore move and drag
    if(  (e.getID() == MouseEvent.MOUSE_PRESSED)
       || e.isPopupTrigger() )
    {
      // Clicks, releases and drags also arrive here, but only a press or the platform's popup
      // trigger shows the menu.
      menu.show(this, e.getX(), e.getY());
    }

  } /* processMouseEvent() */


  /** 
   * Invoked when the mouse has been clicked on a component.  Shows the popup
   * menu if appropriate.
   */
  public void mouseClicked(MouseEvent e)
  {
    processMouseEvent(e);
  } /* mouseClicked() */
  
  /** 
   * Invoked when a mouse button has been pressed on a component.  Shows the popup
   * menu if appropriate.
   */
  public void mousePressed(MouseEvent e)
  {
    processMouseEvent(e);
  } /* mousePressed() */
  
  /** 
   * Invoked when a mouse button has been released on a component.  Shows the popup
   * menu if appropriate.
   */
  public void mouseReleased(MouseEvent e)
  {
    processMouseEvent(e);
  } /* mouseReleased() */
  
  /** 
   * Invoked when the mouse is dragged over a component.
   */
  public void mouseDragged(MouseEvent e)
  {
    processMouseEvent(e);
  } /* mouseDragged() */
    
  /** 
   * Invoked when a mouse cursor has entered a component.
   */
  public void mouseEntered(MouseEvent e)
  {
  } /* mouseEntered() */
  
  /** 
   * Invoked when a mouse cursor has exited a component.
   */
  public void mouseExited(MouseEvent e)
  {
    
  } /* mouseExited() */
  
  /** Invoked when the mouse is moved over a component. */
  public void mouseMoved(MouseEvent e)
  {
  } /* mouseMoved() */

  
}// DirectoryService
