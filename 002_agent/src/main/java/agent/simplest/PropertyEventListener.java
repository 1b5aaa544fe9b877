/*
 * Callbacks for PropertyEvents, one each for a property added, removed and changed.
 */
package agent.simplest;

import agent.base.AgentListener;

public interface PropertyEventListener extends AgentListener {
  public void propertyAdded(PropertyEvent e);
  public void propertyRemoved(PropertyEvent e);
  public void propertyChanged(PropertyEvent e);
}
