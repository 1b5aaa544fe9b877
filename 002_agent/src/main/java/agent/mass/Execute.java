package agent.mass;

import java.util.StringTokenizer;

import agent.simplest.Action;
import agent.simplest.MessageEvent;
import agent.simplest.MessageEventListener;

import utilities.KQMLMessage;

/**
 * Execute of an agent in the simulated environment: an action runs the
 * method of its name in the simulator, from the objective structure the
 * agent sent it.  When the simulator reports it completed, the action takes
 * the quality (a TaemsAction's method too) and completes; a cancel reaches
 * the simulator, and a method the simulator cannot run is aborted.
 */
public class Execute extends agent.simplest.Execute implements MessageEventListener {
  static final long serialVersionUID = 1234567890L;

  protected Communicate communicate;

  public Execute() {
    addDependency("Communicate");
  }

  public void init() {
    super.init();
    communicate = (Communicate) State.findComponent("Communicate");
    communicate.addMessageEventListener(this);
  }

  public void executeAction(Action a) {
    super.executeAction(a);
    communicate.sendMessage(new KQMLMessage("tell", "(Execute " + a.getName() + " " + a.getStart() + ")", "simulator"));
  }

  /** Cancels the running action of the same name (a new action for the same method finds it). */
  public boolean cancelAction(Action a, String reason) {
    Action running = a == null ? null : findAction(a.getName());
    if (!super.cancelAction(running == null ? a : running, reason)) return false;
    communicate.sendMessage(new KQMLMessage("tell", "(Cancel " + a.getName() + ")", "simulator"));
    return true;
  }

  public void messageSent(MessageEvent e) {
  }

  /** Takes the simulator's (Completed method quality duration cost) and error (Execute method). */
  public void messageReceived(MessageEvent e) {
    if (!e.getConnection().isDefault() || !(e.getMessage() instanceof KQMLMessage)) return;
    KQMLMessage m = (KQMLMessage) e.getMessage();
    if (!m.contentWord().equals("Completed") && !m.contentWord().equals("Execute")) return;
    StringTokenizer t = new StringTokenizer(m.contentData());
    Action a = findAction(t.nextToken());
    if (a == null) return;
    if (m.getPerformative().equals("error")) {
      log.log("Error: the simulator cannot execute " + a + ": " + m.getField("comment"), 0, FAC_EXECUTE);
      super.cancelAction(a, m.getField("comment"));
      return;
    }
    a.setQuality(Float.parseFloat(t.nextToken()));
    if (a instanceof TaemsAction) ((TaemsAction) a).getMethod().setCurrentQuality(a.getQuality());
    completeAction(a);
  }
}
