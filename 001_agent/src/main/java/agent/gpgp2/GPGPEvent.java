package agent.gpgp2;

import agent.base.AgentEvent;

import taems.Taems;

public class GPGPEvent extends AgentEvent {

  /**
   * The direction flag lies outside RMASK, so getID strips it off and wasReceived tests nothing
   * else; SENT is the flag cleared.
   */
  public static final int SENT = 0x00000000;
  public static final int RECEIVED = 0x00100000;  

  /**
   * Keeps one bit in each of the five low hex digits, one for each outcome flag below. Example: an
   * ID of 0x00100010 masks to 0x00000010 (POSED) and counts as received.
   */
  public static final int RMASK = 0x00011111;  
  
  /**
   * The outcome flags sit in separate hex digits, so they can be combined and all of them pass
   * through RMASK.
   */
  public static final int ACCEPTED = 0x00000001; 
  public static final int POSED = 0x00000010;
  public static final int CANCELED = 0x00000100;
  public static final int REJECTED = 0x00001000;
  public static final int TIMEOUT = 0x00010000;

  protected Long coordinateID;
  protected Taems data;
  // a string describing the commitment event type
  protected String type;
  //Agent source of the event
  protected String sourceName;
  //negotiation results, as described in GPGP mech
  protected String results = null;
  // true if gpgp involves modification of the taems structure
  protected boolean strucModified = false;


  /**
   * Constructs a Coordination Event of a specified name and source object.
   */
  public GPGPEvent(Object obj, int id) {
    super(obj, id);
  }

  /**
   * Constructs a Coordination Event of a specified name,
   * source object and associated data.
   */
  public GPGPEvent(Object obj, int id, Taems taems) {
    this(obj, id);
    setTaems(taems);
  }

  /**
   * Constructs a Coordination Event of a specified name,
   * source object and associated data.
   */
  public GPGPEvent(Object obj, String sourceName, String t, int id, Taems org, boolean modified) {
    this(obj, id, org);
    setType(t);
    this.sourceName = sourceName;
    strucModified = modified;
  }

  public Taems getTaems() {
    return data;
  }

  public boolean isTaemsModified() {
    return strucModified;
  }

  public void setTaems(Taems t) {
    data = t;
  }

  public void setResults(String r) {
    results = r;
  }

  public Long getCoordinateID() {
    return coordinateID;
  }

  public void setCoordinateID(long l) {
    coordinateID = new Long(l);
  }

  public void setCoordinateID(Long l) {
    coordinateID = l;
  }

  public String getType() {
    return type;
  }

  public String getSourceName() {
    return sourceName;
  }

  public String getResults() {
    return results;
  }

  public void setType(String s) {
    type = s;
  }

  public int getID() {
    return super.getID() & RMASK;
  }

  public boolean wasReceived() {
    return (super.getID() & RECEIVED) != SENT;
  }

  public boolean wasSent() {
    return !wasReceived();
  }

  /**
   * data must be set before this is called; the two-argument constructor leaves it null.
   */
  public String toString() {
    return "(CoordinateEvent) " + getID() + ":" + getType() + ":" +
        getCoordinateID() + " " + data.toString();
  }

}
