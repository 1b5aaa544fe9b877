package agent.mass;

/**
 * The State of agents in the simulated environment: the agent.mass
 * components reach the simplest State's statics (addParameterInfo,
 * findComponent, hasComponent) through this name.  The simulator's ticks
 * set "Time" (see Communicate), so a pulse does not advance it.
 */
public class State extends agent.simplest.State {
  static final long serialVersionUID = 1234567890L;

  public void pulse() {
  }
}
