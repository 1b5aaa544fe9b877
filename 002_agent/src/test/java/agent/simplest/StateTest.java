/*
 * Declares parameter types and defaults with State.addParameterInfo, sets raw values as system
 * properties, and checks what State makes of them. Values become an Integer, a Boolean, a Vector
 * split on commas with blanks trimmed and empty items dropped, or a Hashtable built from
 * alternating keys and values. A value that cannot be parsed takes its default. A listener added
 * after init is told of every existing property as added.
 */
package agent.simplest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * Config values become typed properties; listeners hear of them however late they come.
 */
public class StateTest {

  @Test
  public void configValuesAreTypedDefaultedAndReplayedToLateListeners() {
    System.setProperty("Name", "Tester");
    System.setProperty("Count", "7");
    System.setProperty("Flag", "true");
    System.setProperty("Items", " a, b ,,c");
    System.setProperty("Hosts", "A,h:5000,B,h:5001");
    System.setProperty("Bad", "x");
    State.addParameterInfo("Count", "Integer", "", new Integer(1));
    State.addParameterInfo("Flag", "Boolean", "");
    State.addParameterInfo("Items", "Vector", "");
    State.addParameterInfo("Hosts", "Hashtable", "");
    State.addParameterInfo("Bad", "Integer", "", new Integer(2));
    State.addParameterInfo("Unset", "Integer", "", new Integer(3));
    State state = new State();
    // The default is readable before init.
    assertEquals(new Integer(3), state.getProperty("Unset"));

    state.init();
    final Hashtable added = new Hashtable();
    final Vector changes = new Vector();
    state.addPropertyEventListener(new PropertyEventListener() {
        public void propertyAdded(PropertyEvent e) { added.put(e.getKey(), e.getProperty()); }
        public void propertyChanged(PropertyEvent e) { changes.add(e.getKey() + ":" + e.getOldProperty() + ">" + e.getProperty()); }
        public void propertyRemoved(PropertyEvent e) { changes.add(e.getKey() + " removed"); }
      });
    assertEquals("Tester", added.get("Name"));
    // Time starts at 0 after init.
    assertEquals(new Integer(0), added.get("Time"));
    assertEquals(new Integer(7), added.get("Count"));
    assertEquals(Boolean.TRUE, added.get("Flag"));
    assertEquals(new Vector(Arrays.asList("a", "b", "c")), added.get("Items"));
    assertEquals("h:5001", ((Hashtable) added.get("Hosts")).get("B"));
    // "x" cannot be an Integer, so Bad keeps its default of 2.
    assertEquals(new Integer(2), added.get("Bad"));
    assertEquals(new Integer(3), added.get("Unset"));

    state.pulse();
    state.setProperty("Count", new Integer(8));
    state.removeProperty("Flag");
    // Changes arrive in call order, and the first one is Time going from 0 to 1 on pulse.
    assertEquals(Arrays.asList("Time:0>1", "Count:7>8", "Flag removed"), changes);
    assertFalse(state.hasProperty("Flag"));
  }
}
