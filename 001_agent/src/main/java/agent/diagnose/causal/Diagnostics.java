package agent.diagnose.causal;

import agent.base.AgentComponent;
import agent.base.AgentEvent;
import agent.base.ListenerVector;
import agent.diagnose.diagnosis.DiagnosisEvent;
import agent.diagnose.diagnosis.DiagnosisEventListener;

import java.util.Enumeration;

/**
 * The agent's "Diagnostics" component: the source of diagnoses.  A diagnosis it fires through
 * startFireEvent as a DiagnosisEvent reaches its listeners (the DiagnosticsBoard).
 */
public class Diagnostics extends AgentComponent {

  static final long serialVersionUID = 1234567890L;

  protected ListenerVector dlisteners = new ListenerVector();

  public void addDiagnosisEventListener(DiagnosisEventListener l) {
    dlisteners.addElement(l);
  }

  protected void fireEvent(AgentEvent event) {
    DiagnosisEvent e = (DiagnosisEvent) event;
    Enumeration en = dlisteners.elements();
    // Listeners get the event in the order they were added. Once one of them makes the event
    // inactive, the rest are skipped.
    while (en.hasMoreElements() && e.isActive()) {
      // Ids other than 0 and 1 all reach diagnosisChanged.
      DiagnosisEventListener l = (DiagnosisEventListener) en.nextElement();
      // event IDs: 0 = added, 1 = removed, 2 = changed
      if (e.getID() == 0) l.diagnosisAdded(e);
      else if (e.getID() == 1) l.diagnosisRemoved(e);
      else l.diagnosisChanged(e);
    }
  }
}
