package agent.mass;

/**
 * The State of agents in the simulated environment: the agent.mass
 * components reach the simplest State's statics (addParameterInfo,
 * findComponent, hasComponent) through this name.  Once the simulator's
 * ticks set "Time" (see Communicate), a pulse no longer advances it.
 */
public class State extends agent.simplest.State {
  static final long serialVersionUID = 1234567890L;

  /** Set once the simulator's clock drives "Time". */
  private boolean simulated = false;

  public void pulse() {
    // Until the first tick, a pulse advances "Time" as the simplest State does.
    if (!simulated) super.pulse();
  }

  /**
   * The simulator's time; from now on only the simulator advances "Time".
   */
  public void setSimulatedTime(int time) {
    // Nothing here clears the flag, so the simulator keeps charge of "Time" from its first tick
    // on.
    simulated = true;
    setProperty(TIME, new Integer(time));
  }
}
