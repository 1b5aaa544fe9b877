/*
 * Carries one directory notification. It holds an id taken from the six constants, the agent name,
 * and either an entry or an entry description. An entry can come with the query id and search it
 * belongs to, and a description with a query id. Constructors fill fields through the setters, so
 * any field the chosen constructor does not take stays null.
 */
package agent.directory;

import agent.base.AgentEvent;

public class DirectoryEvent
   extends AgentEvent
{
  /**
   * Values for the id argument that every constructor passes on to AgentEvent.
   */
  public static final int ENTRY_ADDED         = 0;
  public static final int ENTRY_REMOVED       = 1;
  public static final int DESCRIPTION_ADDED   = 2;
  public static final int DESCRIPTION_REMOVED = 3;
  public static final int QUERY_RECEIVED      = 4;
  public static final int RESPONSE_RECEIVED   = 5;

  private Entry entry;
  private EntryDescription description;
  private DirectorySearch search;
  private String qid;
  private String agent;

  public DirectoryEvent(Object source, Entry entry, String agent, 
                        int id)
  {
    super(source, id);
    setEntry(entry);
    setAgent(agent);
  }

  /**
   * Entry event tied to a query: the query id and the DirectorySearch are stored next to the
   * entry, and the description stays null.
   */
  public DirectoryEvent(Object source, Entry entry, String agent, 
                        String qid, DirectorySearch search, int id)
  {
    this(source, entry, agent, id);
    setQueryID(qid);
    setSearch(search);
  }

  /**
   * Description event: the entry and search stay null.
   */
  public DirectoryEvent(Object source, EntryDescription description,
                        String agent, int id)
  {
    super(source, id);
    setEntryDescription(description);
    setAgent(agent);
  }

  public DirectoryEvent(Object source, EntryDescription description,
                        String agent, String qid, int id)
  {
    this(source, description, agent, id);
    setQueryID(qid);
  }

  public Entry getEntry() { return entry; }
  public void setEntry(Entry e) { entry = e; }

  public EntryDescription getEntryDescription() { return description; }
  public void setEntryDescription(EntryDescription ed) { description = ed; }

  public String getQueryID() { return qid; }
  public void setQueryID(String qid) { this.qid = qid; }

  public String getAgent() { return agent; }
  public void setAgent(String agent) { this.agent = agent; }

  public DirectorySearch getSearch() { return search; }
  public void setSearch(DirectorySearch search) { this.search = search; }

  public String toString()
  {
    // Prints the id, then the entry and the description on separate lines; whichever was not set
    // prints as null through string concatenation.
    return "(DirectoryEvent) " +
      getID() + "\n"
      + getEntry() + "\n" + getEntryDescription();
  }
}
