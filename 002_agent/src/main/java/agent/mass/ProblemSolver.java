package agent.mass;

import agent.base.AgentComponent;
import agent.simplest.ActionEvent;
import agent.simplest.ActionEventListener;
import agent.simplest.Log;
import agent.simplest.MessageEvent;
import agent.simplest.MessageEventListener;
import agent.simplest.PropertyEvent;
import agent.simplest.PropertyEventListener;

/**
 * The base of the problem solvers of agents in the simulated environment:
 * init finds Log, State, Communicate and Execute and registers the solver
 * for their property, message and action events, which it ignores unless a
 * subclass handles them.
 */
public class ProblemSolver extends AgentComponent
  implements MessageEventListener, PropertyEventListener, ActionEventListener {
  static final long serialVersionUID = 1234567890L;

  protected Log log;
  protected State state;
  protected Communicate communicate;
  protected Execute execute;
  protected int FAC_PS;

  public ProblemSolver() {
    addDependency("Log");
    addDependency("State");
    addDependency("Communicate");
    addDependency("Execute");
  }

  public void init() {
    // Each role must be present by now; a missing Log, State, Communicate or Execute fails at its
    // first use below.
    log = (Log) State.findComponent("Log");
    state = (State) State.findComponent("State");
    communicate = (Communicate) State.findComponent("Communicate");
    execute = (Execute) State.findComponent("Execute");
    FAC_PS = log.getFacilityID("ProblemSolver");
    // A subclass that overrides init must call this one, or it receives no events.
    state.addPropertyEventListener(this);
    communicate.addMessageEventListener(this);
    execute.addActionEventListener(this);
  }

  /**
   * These are empty on purpose, so a subclass overrides only the events it handles.
   */
  public void messageSent(MessageEvent e) {}
  public void messageReceived(MessageEvent e) {}
  public void propertyAdded(PropertyEvent e) {}
  public void propertyChanged(PropertyEvent e) {}
  public void propertyRemoved(PropertyEvent e) {}
  public void actionStarted(ActionEvent e) {}
  public void actionCompleted(ActionEvent e) {}
  public void actionAborted(ActionEvent e) {}
}
