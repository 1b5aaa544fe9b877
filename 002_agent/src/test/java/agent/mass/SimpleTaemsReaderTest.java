/*
 * Drives SimpleTaemsReader end to end for an agent named Alice, set up through system properties
 * that point the objective, subjective and conditioned structures at the dinner file. Communicate
 * is replaced by a stub that records each message as destination and content instead of sending
 * it. After init and one pulse, the test checks the stored structures and the first two messages
 * to the simulator. It then feeds GenerateTaskStructure requests, single-mode replacements, and
 * clicks on the window's menu.
 */
package agent.mass;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

import agent.base.AgentComponent;
import agent.simplest.Communicate;
import agent.simplest.Log;
import agent.simplest.MessageEvent;
import taems.Node;
import taems.Taems;
import utilities.Connection;
import utilities.KQMLMessage;
import utilities.Message;

public class SimpleTaemsReaderTest {

  @Test
  public void readsShowsSendsAndRegenerates() throws Exception {
    // The properties are set before State is built and initialised, since init takes parameter
    // values from them.
    System.setProperty("Name", "Alice");
    System.setProperty("ObjTaems", "configs/dinner.ttaems");
    System.setProperty("SubTaems", "configs/dinner.ttaems");
    System.setProperty("ConTaems", "configs/dinner.ttaems");
    System.setProperty("StoreObjTask", "true");
    final Vector sent = new Vector();
    Log log = new Log();
    State state = new State();
    Communicate com = new Communicate() {
      public boolean sendMessage(Message m) {
        sent.addElement(((KQMLMessage) m).getDestAddr() + " " + ((KQMLMessage) m).getContent());
        return true;
      }
    };
    SimpleTaemsReader reader = new SimpleTaemsReader();
    // init runs in the order State.components gives, then one pulse reads the configured files.
    for (Enumeration e = State.components(); e.hasMoreElements(); ) ((AgentComponent) e.nextElement()).init();
    reader.pulse();

    Taems con = (Taems) state.getProperty("ConTaemsTask");
    assertEquals("Dinner", con.getLabel());
    assertEquals("Alice", con.findNode(new Node("Cook")).getAgent().getLabel());
    assertEquals("Baker", con.findNode(new Node("Buy_Bread")).getAgent().getLabel());
    // The subjective and conditioned structures are separate objects even though both come from
    // the same file.
    assertNotSame(con, state.getProperty("SubTaemsTask"));
    assertNotNull(state.getProperty("ObjTaemsTask"));
    assertNotNull(con.getParent()); // shown in the Conditioned window
    assertEquals("simulator (RemoveTaems)", sent.elementAt(0));
    assertTrue(((String) sent.elementAt(1)).startsWith("simulator (AddTaems (Taems Dinner\n (agent Alice)"));
    assertSame(log, CondRule.log);

    // The Connection's socket connects to this loopback server on port 6100, which closes after
    // the two requests.
    ServerSocket server = new ServerSocket(6100, 1, InetAddress.getLoopbackAddress());
    Connection c = new Connection(new Socket(InetAddress.getLoopbackAddress(), 6100), 1, false);
    reader.messageReceived(new MessageEvent(com, new KQMLMessage("tell", "(GenerateTaskStructure Conditional)", "Alice"), c, MessageEvent.RECEIVED));
    reader.messageReceived(new MessageEvent(com, new KQMLMessage("tell", "(GenerateTaskStructure Objective)", "Alice"), c, MessageEvent.RECEIVED));
    server.close();
    // After both requests, the conditioned structure is still the same object.
    assertSame(con, state.getProperty("ConTaemsTask")); // the new read is merged into it: nothing doubles
    assertEquals(con.toString(), ((Taems) state.getProperty("SubTaemsTask")).toString());
    assertEquals(3, sent.size());
    // The two requests add a single message, the same AddTaems text as the second one.
    assertEquals(sent.elementAt(1), sent.elementAt(2));

    // single mode: B replaces Dinner in the simulator, then Dinner replaces B
    Taems obj = (Taems) state.getProperty("ObjTaemsTask");
    reader.handleNewObjectiveStructure(new Taems("B", null), true);
    reader.handleNewObjectiveStructure(obj, true);
    // Index 5 is the sixth recorded message, which must be a RemoveTaems.
    assertEquals("simulator (RemoveTaems)", sent.elementAt(5));

    // choosing a structure in the window's menu shows it
    final Hashtable two = new Hashtable();
    two.put("A", new Taems("A", null));
    two.put("B", new Taems("B", null));
    // displayTaems with a table of two structures returns a window whose first menu has one item
    // per key.
    final JMenu menu = reader.displayTaems(null, two, "Two").getJMenuBar().getMenu(0);
    for (int i = 0; i < 2; i++) {
      final JMenuItem item = menu.getItem(i);
      // The click runs on the Swing event thread via invokeAndWait, so the check after it sees its
      // effect.
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { item.doClick(0); } });
      assertTrue(item.getText(), ((Taems) two.get(item.getText())).isVisible());
    }
  }
}
