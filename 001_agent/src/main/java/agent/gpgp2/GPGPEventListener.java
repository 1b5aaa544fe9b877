/*
 * Callback through which a listener receives each GPGP event a producer emits.
 */
package agent.gpgp2;

import agent.base.AgentListener;

public interface GPGPEventListener extends AgentListener {

  void gpgpEventReceived(GPGPEvent e);

}
