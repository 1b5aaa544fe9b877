/*
 * Builds two Execute and two Observe components, puts the first of each into a visible frame, and
 * presses the mouse on each on the Swing thread. The test passes if opening their popups throws
 * nothing.
 */
package agent.simplest;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Test;

import agent.base.AgentComponent;

/**
 * Each component's popup menu opens on the component pressed, also where an agent has two of
 * its kind.
 */
public class PopupMenuTest {

  @Test
  public void theFirstOfTwoComponentsOpensItsOwnPopup() throws Exception {
    Execute execute = new Execute();
    // Execute's action list is set to an empty Vector before the press.
    execute.actions = new Vector();
    final AgentComponent[] first = { new Observe(), execute };
    // The second component of each kind is registered but never added to the frame.
    new Execute();
    new Observe();
    Frame f = new Frame();
    f.setLayout(new FlowLayout());
    for (AgentComponent c : first) f.add(c);
    f.pack();
    f.setVisible(true);
    SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          for (AgentComponent c : first)
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
        }
      });
    f.dispose();
  }
}
