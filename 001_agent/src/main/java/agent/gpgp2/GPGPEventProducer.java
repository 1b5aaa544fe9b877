/*
 * Contract for components that register GPGP event listeners and deliver GPGP events to them.
 */
package agent.gpgp2;

public interface GPGPEventProducer {

  void addGPGPEventListener(GPGPEventListener l);

  void removeGPGPEventListener(GPGPEventListener l);

  void gpgpEventSent(GPGPEvent e);

}
