/*
 * This test runs the directory agent of configs/directory.cfg in this JVM on port 6211, knowing an
 * agent T at 6213. The first test plays T over a raw socket: it writes KQML text, reads the
 * replies, and accepts on 6213 the connection over which the directory later pushes changes. The
 * second test calls the DirectoryService directly. Both share the one agent, so entries registered
 * in one test stay for the other.
 */
package agent.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

import utilities.KQMLMessage;

/**
 * The directory agent of configs/directory.cfg, run in this JVM: its answers
 * to another agent's messages over a socket, and its local use.
 */
public class DirectoryServiceTest {

  private static TestAgent dir;

  @BeforeClass
  public static void startDirectory() throws Exception {
    System.setProperty("ServerPort", "6211");
    System.setProperty("RemoteHosts", "T,localhost:6213");
    System.setProperty("DirectoryEntries", "configs/directory.entries");
    dir = new TestAgent("configs/directory.cfg");
  }

  private static void send(Writer out, String text) throws Exception {
    out.write(text);
    out.flush();
  }

  private static String read(BufferedReader in, String perf, String id) throws Exception {
    // One message is read up to a newline, and its performative and in-reply-to are checked before
    // its content is returned.
    KQMLMessage m = new KQMLMessage(KQMLMessage.receive(in, '\n'));
    assertEquals(perf, m.getPerformative());
    assertEquals(id, m.getField("in-reply-to"));
    return m.getContent();
  }

  @Test
  public void answersRegistrationsRemovalsAndQueries() throws Exception {
    // The server socket is bound before the changes are sent, so the directory's later connection
    // to T waits in the backlog until accept.
    ServerSocket t = new ServerSocket(6213);
    Socket s = new Socket("localhost", 6211);
    // The 20 s timeouts make a missing reply fail the test instead of hanging it.
    s.setSoTimeout(20000);
    Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
    // Entries 1 and 2 are registered in a single write.
    send(out, "(tell :content (DrA [E T 1[_Tk:Deliver]]))(tell :content (DrA [E T 2[_Tk:Pick]]))");
    // at most one hit asked for: one reply, then the end of the answers
    send(out, "(ask :reply-with q1 :content (DrQ 100 1 [D T 0[k:(_Tk != null)]]))");
    assertEquals("(DrR [E T 1[_Tk:Deliver]])", read(in, "reply", "q1"));
    // After the one allowed hit, "(DrN)" marks the end of the answers.
    assertEquals("(DrN)", read(in, "reply", "q1"));
    DirectoryEvent q = dir.events(DirectoryEvent.QUERY_RECEIVED).get(0);
    assertEquals("q1", q.getQueryID());
    assertEquals(s.getLocalAddress().getHostName(), q.getAgent());
    // The description was sent with id 0 and is recorded with the query id q1 in its place.
    assertEquals("[D T q1[k:(_Tk != null)]]", q.getEntryDescription().toString());
    // later changes go to the querier T: the removal of an entry it got, a new entry
    send(out, "(tell :content (DrK [E T 1[_Tk:Deliver]]))(tell :content (DrA [E T 3[_Tk:Carry]]))");
    t.setSoTimeout(20000);
    in = new BufferedReader(new InputStreamReader(t.accept().getInputStream(), "UTF-8"));
    assertEquals("(DrK [E T 1[_Tk:Deliver]])", read(in, "tell", null));
    assertEquals("(DrA [E T 3[_Tk:Carry]])", read(in, "tell", null));
    s.close();
    t.close();
  }

  @Test
  public void keepsAndSearchesLocalEntries() throws Exception {
    DirectoryService ds = dir.ds;
    EntryDescription d = new EntryDescription("Dir");
    d.addField("r", "(_Res != null)");
    ds.addDescription(d);
    Entry[] e = new Entry[3];
    for (int i = 0; i < 3; i++) {
      e[i] = new Entry("L");
      e[i].addField(Entry.RESOURCE, "r" + i);
      ds.addEntry(e[i]);
    }
    // All three entries match the description, and the search returns two.
    DirectorySearch s = ds.searchForEntries(d, -1, 2);
    assertEquals(2, s.numResponses());
    // The response events arrive asynchronously, so the test waits for both before reading the
    // second one.
    TestAgent.await(() -> dir.events(DirectoryEvent.RESPONSE_RECEIVED).size() == 2);
    DirectoryEvent r = dir.events(DirectoryEvent.RESPONSE_RECEIVED).get(1);
    assertEquals(e[1], r.getEntry());
    assertEquals("L", r.getAgent());
    assertEquals(s.getQueryID(), r.getQueryID());
    assertSame(s, r.getSearch());

    // The entry removed is rebuilt from e[0]'s text, a different object that is equal to it, so
    // removal works by equality.
    ds.removeEntry(new Entry("x", e[0].toString()));
    int n = 0;
    for (Enumeration en = ds.findEntries(d); en.hasMoreElements(); en.nextElement()) n++;
    assertEquals(2, n);
    assertEquals(e[0], dir.events(DirectoryEvent.ENTRY_REMOVED).lastElement().getEntry());
  }
}
