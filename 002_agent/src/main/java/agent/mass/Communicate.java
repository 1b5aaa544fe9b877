package agent.mass;

import java.util.Enumeration;
import java.util.Hashtable;

import utilities.Connection;
import utilities.KQMLMessage;
import utilities.Message;

/**
 * Communicate of an agent in the simulated environment.  Its connection to
 * the simulator (Host, Port) is the default one: messages to "simulator" and
 * to agents without a RemoteHosts entry leave through it, and the agent's
 * messages carry its Name as sender.  The simulator's (Time t) sets the
 * agent's "Time" and asks Control for one pulse (AutoPulse false); an answer
 * to ask() goes to the asker.  A tick should last 150 ms or more: Control
 * looks for a pulse request every 100 ms.  The protocol is written at the top of
 * simulator.Simulator (stubs).
 */
public class Communicate extends agent.simplest.Communicate {
  static final long serialVersionUID = 1234567890L;

  /** Waiting questions by :reply-with: the answer once it is there. */
  private Hashtable answers = new Hashtable();

  public void begin() {
    super.begin();
    for (Enumeration e = getConnections(); e.hasMoreElements(); ) {
      Connection c = (Connection) e.nextElement();
      // The first connection this agent opened itself, not one it accepted, becomes the default
      // and registers with the simulator. Any others are left as they are.
      if (!c.wasAccepted()) {
        setDefaultConnection(c);
        sendMessage(new KQMLMessage("tell", "(Register)", "simulator"));
        return;
      }
    }
  }

  public boolean sendMessage(Message m) {
    // Only a missing or empty sender is filled in with the agent's Name.
    if (m.getSourceAddr() == null || m.getSourceAddr().equals("")) m.setSourceAddr((String) state.getProperty("Name"));
    return super.sendMessage(m);
  }

  /** An agent with neither port nor RemoteHosts entry is reached through the default connection. */
  public void open(String host, int port, int type) {
    // Otherwise nothing is opened, and messages for that host leave through the default
    // connection.
    if (port > 0 || getAlternateHostPort(host) > -1 || findDefaultConnection() == null) super.open(host, port, type);
  }

  /**
   * Sends a question and waits up to two seconds for its answer (the
   * message whose :in-reply-to is the question's :reply-with).
   * @return the answer, or null
   */
  public KQMLMessage ask(KQMLMessage m) {
    String id = m.getField("uid");
    m.addField("reply-with", id);
    synchronized (answers) {
      // An id mapped to itself marks a question still waiting. messagePreprocess replaces it with
      // the answer, and the == test tells the two apart.
      answers.put(id, id);
      long end = System.currentTimeMillis() + 2000;
      try {
        // wait releases the lock so the answer can be stored. The Math.max keeps the timeout from
        // becoming wait(0), which would block with no limit.
        if (sendMessage(m)) while (answers.get(id) == id && System.currentTimeMillis() < end) answers.wait(Math.max(1, end - System.currentTimeMillis()));
      } catch (InterruptedException e) {
      }
      // The entry is removed whatever happened, so an answer arriving late is no longer matched
      // and goes through normal handling.
      Object a = answers.remove(id);
      return a == id ? null : (KQMLMessage) a;
    }
  }

  /** Reads all that has arrived, so that the agent keeps up with the simulator's ticks. */
  public void receiveMessage() {
    while (receiveMessage(true) != null) ;
  }

  public boolean messagePreprocess(Message m, Connection c) {
    if (c.isDefault() && m instanceof KQMLMessage) {
      KQMLMessage k = (KQMLMessage) m;
      String id = k.getField("in-reply-to");
      // Answers to ask() are consumed here and never reach the other listeners.
      if (id != null && answers.containsKey(id)) {
        synchronized (answers) {
          answers.put(id, k);
          answers.notifyAll();
        }
        return true;
      }
      if (k.contentWord().equals("Time")) {
        ((State) state).setSimulatedTime(Integer.parseInt(k.contentData()));
        control.doPulse();
        return true;
      }
    }
    return super.messagePreprocess(m, c);
  }
}
