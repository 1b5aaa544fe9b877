package agent.home;

import agent.base.AgentComponent;
import agent.simplest.ActionEvent;
import agent.simplest.ActionEventListener;
import agent.simplest.Communicate;
import agent.simplest.Execute;
import agent.simplest.Log;
import agent.simplest.MessageEvent;
import agent.simplest.MessageEventListener;
import agent.simplest.PropertyEvent;
import agent.simplest.PropertyEventListener;
import agent.simplest.State;

import utilities.KQMLMessage;

/**
 * Template component that wires itself to Log, State, Communicate and Execute and reacts to their
 * events.
 */
public class SimpleProblemSolver extends AgentComponent 
  implements MessageEventListener, PropertyEventListener, ActionEventListener
{
  static final long serialVersionUID = 1234567890L;

  protected Communicate communicate;
  protected State state;
  protected Log log;
  protected Execute execute;
  protected int FAC_PS;


  public SimpleProblemSolver()
  {
    // each of the components that this component depends on
    // must be named here so that the dependencies for this
    // component can be determined
    addDependency("Log");
    // These names must match the ones looked up with findComponent in init.
    addDependency("State");
    addDependency("Communicate");
    addDependency("Execute");

    // List any and all parameters that your component uses here  
    State.addParameterInfo("Example", "String", "An example parameter addition.  Customize this to add a real parameter.");
  }

  // this will be called once after constructor; after init, the
  // component must be ready to run; during init, the dependencies
  // will have been init()ed, but they have not been begin()ed()
 
  public void init() 
  {
    log = (Log)State.findComponent("Log");
    state = (State)State.findComponent("State");
    communicate = (Communicate)State.findComponent("Communicate");
    execute = (Execute)State.findComponent("Execute");

    // Every log call in this class uses this facility ID, so log must be assigned before this
    // line.
    FAC_PS = log.getFacilityID("ProblemSolver");

    // Listeners are registered only in init, so no events arrive before the dependencies are
    // resolved.
    state.addPropertyEventListener(this);

    // install whatever events are needed or used
    communicate.addMessageEventListener(this);
    execute.addActionEventListener(this);
    
    log.log("Problem solver initialized", 3, FAC_PS);
  }


  // this will be called immediately before the beginning of the 
  // agent's operation
  public void begin() 
  {
  log.log("Problem solver beginning", 3, FAC_PS);
  }

  
  // This will be called at each pulse of the agent
  public void pulse()
  {
    log.log("Problem solver got pulse", 4, FAC_PS);
  }


  // This will be called immediately before the end of the agent's life
  public void end() 
  {
    log.log("Problem solver ending", 3, FAC_PS);
  }
  

  // This will be called whenever the agent is reset to its intial state
  public void reset() 
  {
   log.log("Problem solver reset", 3, FAC_PS);
  }


  // These will only be called if the component adds itself
  // as a listener for these events (done with 
  // communicate.addMessageEventListener(<this class instance>);
  // in the init() method
  public void messageSent(MessageEvent e)
  {
  }

  public void messageReceived(MessageEvent e)
  {
    // Messages on any connection type other than 1 are ignored.
    if (e.getConnection().getType() != 1)
    return;
     
    KQMLMessage m = (KQMLMessage)e.getMessage();
    String perf = m.getPerformative();
    // The performative match ignores case, but the content word match below is case-sensitive.
    if (perf.equalsIgnoreCase("tell"))
    {
      String cw = m.contentWord();
      String cdata = m.contentData();

      if (cw.equals("ExampleMessage"))
        {
          // do something here
        }
    }
  }

  // These will only be called if the component adds itself
  // as a listener for these events (done with 
  // state.addPropertyEventListener(<this class instance>);
  // in the init() method

  public void propertyAdded(PropertyEvent e)
  {
    // Adding a property is handled exactly like a change, so the first value and later updates
    // take one path.
    propertyChanged(e);
  }

  public void propertyRemoved(PropertyEvent e)
  {
  }

  public void propertyChanged(PropertyEvent e)
  {
    String key = e.getKey().toString();

    // This key match is case-sensitive, unlike the equalsIgnoreCase match in RandomProblemSolver.
    if (key.equals("Example"))
      {
        Object o = e.getProperty();
         // do something here
      }
  }

  // These will only be called if the component adds itself
  // as a listener for these events (done with 
  // execute.addActionEventlistener(<this class instance>);
  // in the init() method
  
  public void actionStarted(ActionEvent e)
  {
  }

  public void actionAborted(ActionEvent e)
  {
  }

  public void actionCompleted(ActionEvent e)
  {
    // The returned action is discarded.
    e.getAction();
  }
}
