/*
 * Sets up a LogViewer inside an agent, with Logfiles and LogViewerUpdate given as system
 * properties. One log file comes straight from the test resources, and the other is copied to a
 * temp file so lines can be added to it. Clicking the component opens the viewer window. The test
 * then appends lines and polls until the viewer's reader picks them up, showing also that the
 * reader waits while the test holds the viewer's lock.
 */
package agent.simplest;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/** The LogViewer component inside an agent, set up from its properties. */
public class LogViewerComponentTest {

  @Test
  public void clickOpensTheViewerThatFollowsItsLogfiles() throws Exception {
    File b = File.createTempFile("logfile-B", "");
    b.deleteOnExit();
    Files.copy(getClass().getResourceAsStream("logfile-B"), b.toPath(), StandardCopyOption.REPLACE_EXISTING);
    System.setProperty("Logfiles", getClass().getResource("logfile-A").getPath() + "," + b);
    System.setProperty("LogViewerUpdate", "100");
    Control control = new Control(false);
    new Log();
    new State();
    LogViewer viewer = new LogViewer();
    new Communicate();
    control.setupComponents();
    // No window exists until the first click.
    assertNull(viewer.window);
    viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    assertTrue(viewer.window.isVisible());
    LogViewerFilter recv = viewer.findFilter("Msg Recv");
    assertEquals("[B]", recv.entries.keySet().toString());
    LogViewerFilter sent = viewer.findFilter("Msg Sent");
    viewer.activateFilter(sent);
    // After its filter is activated, A's send at time 3 is one entry.
    assertEquals(1, sent.getEntry(3, "A").size());

    FileWriter w = new FileWriter(b, true);
    w.write("(Control) [12:B] Message Received: (from localhost) (to B) \"(tell :uid 8 :content (x))\"\n");
    w.close();
    // Polls for up to five seconds, in 100 ms steps, until the appended time-12 line appears as an
    // entry.
    for (int i = 0; i < 50 && recv.getEntry(12, "B") == null; i++) Thread.sleep(100);
    assertNotNull(recv.getEntry(12, "B"));

    // The reader waits while the viewer is locked, as it is while a filter is added or a file removed.
    synchronized (viewer) {
      w = new FileWriter(b, true);
      w.write("(Control) [13:B] Message Received: (from localhost) (to B) \"(tell :uid 9 :content (x))\"\n");
      w.close();
      // Half a second under the lock, and the line must still be unread; it appears only after the
      // lock is released.
      Thread.sleep(500);
      assertNull(recv.getEntry(13, "B"));
    }
    for (int i = 0; i < 50 && recv.getEntry(13, "B") == null; i++) Thread.sleep(100);
    assertNotNull(recv.getEntry(13, "B"));
  }
}
