/*
 * This test starts the directory agent in a child JVM and waits until its output shows it has
 * started. It then starts a client agent in this JVM, which registers an entry, queries for it and
 * reads the responses through recorded events. After deregistering, a second query finds nothing.
 * The child is destroyed in finally, even when an assertion fails.
 */
package agent.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A client agent (configs/client.cfg, in this JVM) and the directory agent
 * (configs/directory.cfg, another JVM): the client registers, searches and
 * deregisters.
 */
public class DirectoryClientTest {

  @Test
  public void clientRegistersSearchesAndDeregisters() throws Exception {
    File out = File.createTempFile("dir", ".out");
    // The child listens on 6212 and reaches the client as B at 6214, while the client below
    // reaches the child as Dir at 6212.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-DServerPort=6212", "-DRemoteHosts=B,localhost:6214", "-DDirectoryEntries=configs/directory.entries",
        "-cp", System.getProperty("java.class.path"), "agent.simplest.Control", "--config", "configs/directory.cfg")
      .redirectErrorStream(true).redirectOutput(out).start();
    try {
      // The output file is polled until the start line appears, so the client never connects
      // before the directory is listening.
      TestAgent.await(() -> new String(Files.readAllBytes(out.toPath())).contains("Starting agent.directory"));
      System.setProperty("ServerPort", "6214");
      System.setProperty("RemoteHosts", "Dir,localhost:6212");
      System.setProperty("DirectoryEntries", "configs/directory.entries");
      TestAgent b = new TestAgent("configs/client.cfg");
      DirectoryService ds = b.ds;

      Entry me = new Entry("B");
      me.addField(Entry.TASK, "Deliver");
      ds.addEntry("Dir", me);
      EntryDescription q = new EntryDescription("B");
      q.addField("q", "(_Tk != null)");
      DirectorySearch s = ds.sendQuery("Dir", q, 1000, 10);
      // a reply with the entry, then the end of the answers (no entry)
      TestAgent.await(() -> b.events(DirectoryEvent.RESPONSE_RECEIVED).size() == 2);
      DirectoryEvent r = b.events(DirectoryEvent.RESPONSE_RECEIVED).get(0);
      assertEquals(me, r.getEntry());
      assertEquals(s.getQueryID(), r.getQueryID());
      assertSame(s, r.getSearch());
      // The second response carries no entry and marks the end of the answers, so numResponses
      // counts only the one hit.
      assertEquals(null, b.events(DirectoryEvent.RESPONSE_RECEIVED).get(1).getEntry());
      assertEquals(1, s.numResponses());
      assertEquals(me, s.getResponses().nextElement());

      // deregistered: a second search finds nothing
      ds.removeEntry("Dir", me);
      DirectorySearch s2 = ds.sendQuery("Dir", q, 1000, 10);
      // The test waits until the latest response belongs to s2, so the zero count reflects a
      // finished search.
      TestAgent.await(() -> b.events(DirectoryEvent.RESPONSE_RECEIVED).lastElement().getSearch() == s2);
      assertEquals(0, s2.numResponses());
    } finally {
      p.destroy();
    }
  }
}
