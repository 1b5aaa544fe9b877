package agent.mass;

import java.util.Enumeration;
import java.util.StringTokenizer;

import agent.simplest.Action;
import agent.simplest.MessageEvent;
import agent.simplest.MessageEventListener;

import taems.Schedule;
import taems.ScheduleElement;
import taems.Taems;

import utilities.KQMLMessage;

/**
 * Execute of an agent in the simulated environment: an action runs the
 * method of its name in the simulator, from the objective structure the
 * agent sent it.  When the simulator reports it completed, the action takes
 * the quality (a TaemsAction's method too) and completes; a cancel reaches
 * the simulator, and a method the simulator cannot run is aborted.
 * While the property AutoExecute is on (a problem solver that executes for
 * itself turns it off), it also runs the schedule the problem solver made:
 * each method of the first schedule of ConTaemsTask starts, as a
 * TaemsAction, once the time has come to its start.
 */
public class Execute extends agent.simplest.Execute implements MessageEventListener {
  static final long serialVersionUID = 1234567890L;

  protected Communicate communicate;
  // the schedule being run and how many of its methods have started
  private Schedule running;
  private int started;

  public Execute() {
    addDependency("Communicate");
    // On by default.
    State.addParameterInfo("AutoExecute", "Boolean", "Start the methods of the conditioned structure's first schedule at their start times", new Boolean(true));
  }

  public void init() {
    super.init();
    communicate = (Communicate) State.findComponent("Communicate");
    communicate.addMessageEventListener(this);
  }

  public void pulse() {
    super.pulse();
    Object con = state.getProperty("ConTaemsTask");
    // Nothing starts unless AutoExecute is exactly Boolean.TRUE and ConTaemsTask is a Taems.
    if (!Boolean.TRUE.equals(state.getProperty("AutoExecute")) || !(con instanceof Taems)) return;
    Schedule s = ((Taems) con).getFirstSchedule();
    // The schedules are compared by identity: a new Schedule object restarts the count from its
    // first method.
    if (s != running) {
      running = s;
      started = 0;
    }
    if (s == null) return;
    int time = ((Integer) state.getProperty("Time")).intValue(), i = 0;
    for (Enumeration e = s.getElements(); e.hasMoreElements(); i++) {
      ScheduleElement se = (ScheduleElement) e.nextElement();
      // Only the element at position started may begin, so methods start in schedule order.
      // Several can start in one pulse: with starts 0, 0 and 5 at time 3, the first two start
      // together.
      if (i == started && se.getStart() <= time) {
        started++;
        executeAction(new TaemsAction(se.getMethod()));
      }
    }
  }

  public void executeAction(Action a) {
    super.executeAction(a);
    // This goes to the simulator after the base class has started the action.
    communicate.sendMessage(new KQMLMessage("tell", "(Execute " + a.getName() + " " + a.getStart() + ")", "simulator"));
  }

  /** Cancels the running action of the same name (a new action for the same method finds it). */
  public boolean cancelAction(Action a, String reason) {
    Action running = a == null ? null : findAction(a.getName());
    if (!super.cancelAction(running == null ? a : running, reason)) return false;
    // The simulator hears of the cancel only when the base class actually cancelled the action.
    communicate.sendMessage(new KQMLMessage("tell", "(Cancel " + a.getName() + ")", "simulator"));
    return true;
  }

  public void messageSent(MessageEvent e) {
  }

  /** Takes the simulator's (Completed method quality duration cost) and error (Execute method). */
  public void messageReceived(MessageEvent e) {
    // Only messages on the simulator's default connection count.
    if (!e.getConnection().isDefault() || !(e.getMessage() instanceof KQMLMessage)) return;
    KQMLMessage m = (KQMLMessage) e.getMessage();
    if (!m.contentWord().equals("Completed") && !m.contentWord().equals("Execute")) return;
    StringTokenizer t = new StringTokenizer(m.contentData());
    // The first token is the method's name, which is also the action's name.
    Action a = findAction(t.nextToken());
    if (a == null) return;
    if (m.getPerformative().equals("error")) {
      log.log("Error: the simulator cannot execute " + a + ": " + m.getField("comment"), 0, FAC_EXECUTE);
      // The base cancel is called so that no (Cancel) goes back to the simulator, which has
      // already refused the method.
      super.cancelAction(a, m.getField("comment"));
      return;
    }
    // The second token is the quality; the duration and cost that follow are not read.
    a.setQuality(Float.parseFloat(t.nextToken()));
    if (a instanceof TaemsAction) ((TaemsAction) a).getMethod().setCurrentQuality(a.getQuality());
    completeAction(a);
  }
}
