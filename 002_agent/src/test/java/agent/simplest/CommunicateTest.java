/*
 * Exercises message passing between two Communicate components in one JVM: a sends by agent name,
 * which the RemoteHosts property maps to a host and port, and b accepts on loopback port 6047.
 * Everything is built once in setUp and shared by all tests. Each test therefore drains what it
 * puts into a's or b's incoming queue, mostly through deliver, before the next one runs. Received
 * messages reach the tests only through listeners, which add them to aGot and bGot when pulse
 * takes them off the queue.
 */
package agent.simplest;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import utilities.Connection;
import utilities.KQMLMessage;
import utilities.LengthPrefixMessage;

/** Two Communicate components of one agent: a reaches b, which listens on loopback port 6047. */
public class CommunicateTest {

  static Communicate a, b;
  static Vector<MessageEvent> aGot = new Vector<>(), bGot = new Vector<>();
  static State state;
  static LogViewer viewer;
  static File logfile;

  @BeforeClass
  public static void setUp() throws Exception {
    logfile = File.createTempFile("comm", ".log");
    logfile.deleteOnExit();
    // The raw config values are set as system properties before State is built, since State reads
    // them from there; C maps to port 6049, where nothing in this test listens.
    System.setProperty("Name", "A");
    System.setProperty("RemoteHosts", "B,localhost:6047,C,localhost:6049");
    // Creating the components is enough for Control to find them, and setupComponents below sets
    // them all up.
    Control control = new Control(false);
    FileLog log = new FileLog();
    log.setFileName(logfile.getPath());
    state = new State();
    viewer = new LogViewer();
    a = new Communicate();
    b = new Communicate();
    // b sits in a visible frame so that the popup test can send mouse events to it and show its
    // menu.
    Frame f = new Frame();
    f.add(b);
    f.pack();
    f.setVisible(true);
    control.setupComponents();
    b.openserver(6047);
    a.addMessageEventListener(inbox(aGot));
    b.addMessageEventListener(inbox(bGot));
  }

  /**
   * Sent messages are ignored; only received ones are collected.
   */
  static MessageEventListener inbox(final Vector<MessageEvent> got) {
    return new MessageEventListener() {
      public void messageSent(MessageEvent e) {}
      public void messageReceived(MessageEvent e) { got.add(e); }
    };
  }

  /**
   * Polls every 50 ms for up to 100 tries, about five seconds, then asserts the condition once
   * more so that a timeout fails the test.
   */
  static void waitFor(BooleanSupplier c) throws InterruptedException {
    for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(c.getAsBoolean());
  }

  /** A message waits in b's queue until b's pulse. */
  static KQMLMessage deliver(Communicate to, Vector<MessageEvent> got) throws InterruptedException {
    // Waits for the arrival, clears the inbox, then pulses once and requires exactly one event, so
    // a message left over from an earlier test fails here.
    waitFor(() -> !to.iqueue.isEmpty());
    got.clear();
    to.pulse();
    assertEquals(1, got.size());
    return (KQMLMessage) got.get(0).getMessage();
  }

  @Test
  public void tellAndReplyCross() throws Exception {
    // The content holds a newline and a parenthesis inside quotes, so the receiver must read it
    // whole and not stop at the line end or at the unbalanced bracket in the string.
    KQMLMessage m = new KQMLMessage("tell", "(ExampleMessage (task T1\n  (spec \"a (b\")))", "B");
    m.addField("reply-with", "q1");
    assertTrue(a.sendMessage(m));
    KQMLMessage r = deliver(b, bGot);
    assertEquals("tell", r.getPerformative());
    assertEquals("ExampleMessage", r.contentWord());
    assertEquals("(task T1\n  (spec \"a (b\"))", r.contentData());
    assertEquals("q1", r.getField("reply-with"));
    assertEquals(m.getSourceAddr(), r.getSourceAddr());

    // The reply goes to the source address that b saw, so it travels back to a.
    KQMLMessage reply = new KQMLMessage("reply", "(ExampleReply ok)", r.getSourceAddr());
    reply.addField("in-reply-to", r.getField("reply-with"));
    assertTrue(b.sendMessage(reply));
    assertEquals("q1", deliver(a, aGot).getField("in-reply-to"));
  }

  @Test
  public void twoMessagesBackToBackArriveWhole() throws Exception {
    Control control = (Control) State.findComponent("Control");
    control.setPaused(true);
    a.sendMessage(new KQMLMessage("tell", "(one (x))", "B"));
    a.sendMessage(new KQMLMessage("tell", "(two\n y)", "B"));
    control.setPaused(false);
    // Both messages must come out of one stream as two whole messages: the first with content word
    // "one" and the second with data "y".
    waitFor(() -> b.iqueue.size() == 2);
    bGot.clear();
    b.pulse();
    assertEquals("one", ((KQMLMessage) bGot.get(0).getMessage()).contentWord());
    assertEquals("y", ((KQMLMessage) bGot.get(1).getMessage()).contentData());
  }

  @Test
  public void connectionsPropertySetsTheType() throws Exception {
    a.sendMessage(new KQMLMessage("tell", "(first)", "B"));
    deliver(b, bGot); // what it leaves on b's first connection must not hold up the second
    Hashtable<String, String> types = new Hashtable<>();
    // Keys are host:port, and the value "2" selects connection type 2 for that address; both ends
    // then report type 2, as asserted below.
    types.put("localhost:6047", "2");
    state.setProperty(Communicate.CONNECTIONS, types);
    int n = b.connections.size();
    a.open("localhost", 6047, 1);
    waitFor(() -> b.connections.size() > n);
    // The property is removed straight away so that later connections get the default type again.
    state.removeProperty(Communicate.CONNECTIONS);
    Connection out = (Connection) a.connections.lastElement(), in = (Connection) b.connections.lastElement();
    assertEquals(2, out.getType());
    assertEquals(2, in.getType());

    // A length-prefixed message carries a newline and unbalanced parentheses; arriving whole shows
    // that b reads this connection as type 2.
    LengthPrefixMessage m = new LengthPrefixMessage("two\nlines)(");
    m.send(out.getOutput(), out.getDelim());
    waitFor(() -> !b.iqueue.isEmpty());
    assertEquals("two\nlines)(", ((MessageEvent) b.iqueue.firstElement()).getMessage().getData());
    b.pulse();
    // Both ends are dropped so that later tests never send over the type-2 connection.
    a.removeConnection(out, true);
    b.removeConnection(in, true);
  }

  @Test
  public void connectionResetByItsPeerIsDropped() throws Exception {
    // Port 0 picks any free port, with a backlog of 1 on loopback.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Socket peer = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    Connection c = new Connection(server.accept(), 1, true);
    server.close();
    b.addConnection(c);
    peer.getOutputStream().write("(tell".getBytes());
    // A linger time of zero makes close reset the socket after only "(tell" was sent, and b must
    // then drop the connection.
    peer.setSoLinger(true, 0);
    peer.close();
    waitFor(() -> !b.connections.contains(c));
  }

  @Test
  public void unreachableAgentIsReported() throws Exception {
    // C points at a port where nothing listens, so the send returns false and the log names the
    // target.
    assertFalse(a.sendMessage(new KQMLMessage("tell", "(ExampleMessage x)", "C")));
    assertTrue(new String(Files.readAllBytes(logfile.toPath())).matches("(?s).*Failed sending message: .*\\(to C\\).*"));
    // A failed target does not stop later sends to B.
    assertTrue(a.sendMessage(new KQMLMessage("tell", "(ExampleMessage y)", "B")));
    deliver(b, bGot);
  }

  @Test
  public void sentAndReceivedLinesFeedTheViewerFilters() throws Exception {
    KQMLMessage m = new KQMLMessage("tell", "(ExampleMessage z)", "B");
    a.sendMessage(m);
    deliver(b, bGot);
    // The viewer reads the same file FileLog writes; since a and b share the agent name A, both
    // sent and received entries are filed under A.
    viewer.addLogfile(logfile.getPath());
    LogViewerFilter sent = viewer.findFilter("Msg Sent");
    viewer.activateFilter(sent);
    String body = "Mesg: \"" + m.getData() + "\"";
    assertTrue(sent.getEntries("A").toString().contains("From: A\nTo: B\n" + body));
    String r = viewer.findFilter("Msg Recv").getEntries("A").toString();
    assertTrue(r.contains("From: " + m.getSourceAddr() + "\nTo: A\n" + body));
  }

  @Test
  public void popupListsQueuedMessagesAndConnections() throws Exception {
    a.sendMessage(new KQMLMessage("tell", "(ExampleMessage queued)", "B"));
    waitFor(() -> !b.iqueue.isEmpty());
    // A mouse press makes b build its popup menu; the menu field is private, so it is read through
    // reflection.
    b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
    Field f = Communicate.class.getDeclaredField("menu");
    f.setAccessible(true);
    PopupMenu menu = (PopupMenu) f.get(b);
    // The menu has two fixed items plus one item per connection.
    assertEquals(2 + b.connections.size(), menu.getItemCount());
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The item prints to standard error, so the stream is captured and restored right after the
    // click.
    System.setErr(new PrintStream(out));
    MenuItem incoming = menu.getItem(0);
    incoming.dispatchEvent(new java.awt.event.ActionEvent(incoming, java.awt.event.ActionEvent.ACTION_PERFORMED, ""));
    System.setErr(err);
    assertTrue(out.toString().contains("(ExampleMessage queued)"));
    // Pulsing drains the queued message so that later tests start empty.
    b.pulse();
  }
}
