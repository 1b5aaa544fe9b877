package agent.simplest;

import agent.base.AgentListener;

/**
 * Each method matches one ActionEvent id.
 */
public interface ActionEventListener extends AgentListener {
  /**
   * Called for STARTED; actionCompleted is called for COMPLETED and actionAborted for ABORTED.
   */
  public void actionStarted(ActionEvent e);
  public void actionCompleted(ActionEvent e);
  public void actionAborted(ActionEvent e);
}
