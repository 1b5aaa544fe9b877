/*
 * Carries a Message and the Connection it went over as an AgentEvent whose id is SENT or RECEIVED.
 */
package agent.simplest;

import agent.base.AgentEvent;

import utilities.Connection;
import utilities.Message;

public class MessageEvent extends AgentEvent {
  public final static int SENT = 0;
  public final static int RECEIVED = 1;

  Message message;
  Connection connection;

  public MessageEvent(Object source, Message m, Connection c, int id) {
    super(source, id);
    setMessage(m);
    setConnection(c);
  }

  public Message getMessage() { return message; }
  public void setMessage(Message m) { message = m; }
  public Connection getConnection() { return connection; }
  public void setConnection(Connection c) { connection = c; }
  public String toString() {
    // Any id other than SENT reads as Received; the message must be set, or this throws.
    return "Message " + (getID() == SENT ? "Sent" : "Received") + ": " + message.toString();
  }
}
