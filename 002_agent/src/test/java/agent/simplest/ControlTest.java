/*
 * Checks that components register themselves when constructed and can be looked up by role or
 * class name but not by their shared base class. It also checks that Control enumerates them after
 * their dependencies, runs its Pulse and Pause commands, and reports a dependency it cannot find.
 */
package agent.simplest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

import agent.base.AgentComponent;

/**
 * Control's set-up checks and popup commands, and how components are found.
 */
public class ControlTest {

  private static class Needy extends AgentComponent {
    /**
     * One dependency no component fills and one that FileLog fills, so only "Missing" appears in
     * the error text.
     */
    Needy() { addDependency("Missing"); addDependency("Log"); }
  }

  @Test
  public void componentsAreFoundByRoleAndSetUpAfterTheirDependencies() throws Exception {
    Control control = new Control(false);
    Execute execute = new Execute();
    FileLog log = new FileLog();
    State state = new State();
    assertSame(log, State.findComponent("Log"));
    assertSame(log, State.findComponent("FileLog"));
    assertEquals(null, State.findComponent("AgentComponent"));

    Vector order = new Vector();
    // The enumeration order shows FileLog before Control and State before Execute.
    for (Enumeration e = State.components(); e.hasMoreElements(); ) order.add(e.nextElement());
    assertTrue(order.indexOf(log) < order.indexOf(control));
    assertTrue(order.indexOf(state) < order.indexOf(execute));

    control.setupComponents();
    control.actionPerformed(new java.awt.event.ActionEvent(control, 0, "Pulse"));
    // One Pulse moves Time from 0 to 1.
    assertEquals(new Integer(1), state.getProperty("Time"));
    control.actionPerformed(new java.awt.event.ActionEvent(control, 0, "Pause"));
    assertTrue(control.isPaused());

    // Creating Needy registers it, so the next check sees its missing dependency.
    new Needy();
    try {
      control.checkDependencies();
      fail("missing dependency not reported");
    } catch (DependencyFailedException e) {
      assertEquals("Couldn't find dependency target(s) Missing ", e.getMessage());
    }
  }
}
