/*
 * Callbacks for MessageEvents, one for sent and one for received messages.
 */
package agent.simplest;

import agent.base.AgentListener;

public interface MessageEventListener extends AgentListener {
  public void messageSent(MessageEvent e);
  public void messageReceived(MessageEvent e);
}
