package agent.base;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The agent's window.  Run in the "Setup" thread, it builds the components
 * named in the class name list, shows each in the window, and returns;
 * Control waits for that thread before it sets the components up.
 */
public class AgentFrame extends Frame implements Runnable {

  static final long serialVersionUID = 1234567890L;

  private Vector classnames;

  public AgentFrame(String title, Vector classnames) {
    super(title);
    this.classnames = classnames;
    setLayout(new FlowLayout(FlowLayout.LEFT));
  }

  public void run() {
    Enumeration e = classnames.elements();
    while (e.hasMoreElements()) {
      String name = (String) e.nextElement();
      try {
        utilities.Log.getDefault().log("Loading " + name, 3);
        // Each class needs a public no-argument constructor. Building it also enters it in
        // AgentComponent's registry.
        add((AgentComponent) Class.forName(name).newInstance());
      }
      catch (Throwable ex) {
        utilities.Log.getDefault().log("Error: could not load component " + name + ": " + ex, 0);
      }
    }
    // pack comes after every add, so the window is sized to fit all the boxes.
    pack();
    setVisible(true);
  }
}
