package agent.coordinate;

import agent.base.AgentEvent;

import taems.Taems;

/**
 * An event about one coordination (a commitment under negotiation) between a problem solver or
 * mechanism and FSMCoordination.  The ID holds the outcome flags, which getID keeps (RMASK); the
 * RECEIVED flag outside the mask marks an event coming back from the state machines, an event
 * without it was sent to them.
 */
public class CoordinateEvent extends AgentEvent {

  public static final int SENT = 0x00000000;
  public static final int RECEIVED = 0x00100000;
  /**
   * RMASK keeps the five outcome flags and drops RECEIVED, so a received ACCEPTED event still
   * reads as ACCEPTED through getID.
   */
  public static final int RMASK = 0x00011111;

  public static final int ACCEPTED = 0x00000001;
  public static final int POSED = 0x00000010;
  public static final int CANCELED = 0x00000100;
  public static final int REJECTED = 0x00001000;
  public static final int TIMEOUT = 0x00010000;

  protected Long coordinateID;
  protected Taems data;
  // the protocol or notice, e.g. "CSharp", "Accepted"
  protected String type;
  // the ID of the FSM class that made the event, 0 if none
  protected int fsmID;

  public CoordinateEvent(Object obj, String type, int id, Taems taems) {
    super(obj, id);
    this.type = type;
    data = taems;
  }

  public Taems getTaems() { return data; }
  public void setTaems(Taems t) { data = t; }

  public Long getCoordinateID() { return coordinateID; }
  public void setCoordinateID(long l) { coordinateID = new Long(l); }
  public void setCoordinateID(Long l) { coordinateID = l; }

  public String getType() { return type; }
  public void setType(String s) { type = s; }

  public int getFsmID() { return fsmID; }
  public void setFsmID(int id) { fsmID = id; }

  /**
   * For example, a stored ID of RECEIVED | POSED = 0x00100010 reads as 0x00000010. Code that
   * passes getID on to a new event therefore loses the RECEIVED flag.
   */
  public int getID() { return super.getID() & RMASK; }

  /**
   * SENT is 0, so this only tests whether the RECEIVED bit is set in the stored ID.
   */
  public boolean wasReceived() { return (super.getID() & RECEIVED) != SENT; }
  public boolean wasSent() { return !wasReceived(); }

  public String toString() {
    return "(CoordinateEvent) " + getID() + ":" + getType() + ":" + getCoordinateID() + " " + data;
  }
}
