/*
 * Runs the standalone viewer's main on two log files, one of them copied to a temp file so it can
 * be appended to. It checks which agents each filter has entries for and the overall span from 1
 * to 9. It also checks that selecting A's send at time 3 colours B's receipt at time 5 pink, and
 * that an appended line is read, with the line count going from 5 to 6.
 */
package agent.simplest;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/** The standalone viewer on the logs of two agents. */
public class LogViewerTest {

  @Test
  public void showsTwoAgentsOnOneAxisAndPairsSentWithReceived() throws Exception {
    File a = File.createTempFile("logfile-A", "");
    a.deleteOnExit();
    Files.copy(getClass().getResourceAsStream("logfile-A"), a.toPath(), StandardCopyOption.REPLACE_EXISTING);
    LogViewer.main(new String[] {a.getPath(), getClass().getResource("logfile-B").getPath()});
    LogViewer viewer = (LogViewer) State.findComponent("LogViewer");
    assertTrue(viewer.window.isVisible());
    for (String f : new String[] {"Heartbeat", "Actions", "Msg Sent"}) viewer.activateFilter(viewer.findFilter(f));
    String[][] rows = {{"Heartbeat", "[A, B]"}, {"Actions", "[A]"}, {"Msg Sent", "[A]"}, {"Msg Recv", "[B]"}};
    for (String[] r : rows) assertEquals(r[0], r[1], viewer.findFilter(r[0]).entries.keySet().toString());
    assertEquals(1, viewer.getStartTime());
    assertEquals(9, viewer.getFinishTime());

    LogViewerFilter sent = viewer.findFilter("Msg Sent");
    sent.select(sent.getEntry(3, "A"), viewer);
    assertEquals(Color.pink, viewer.findFilter("Msg Recv").getEntry(5, "B").getColor());

    // logfilelines holds the number of lines read so far, per file path.
    assertEquals(5, viewer.logfilelines.get(a.getPath()));
    FileWriter w = new FileWriter(a, true);
    w.write("(Control) [10:A] Pulsing components\n");
    w.close();
    for (int i = 0; i < 50 && !Integer.valueOf(6).equals(viewer.logfilelines.get(a.getPath())); i++) Thread.sleep(100);
    assertEquals(6, viewer.logfilelines.get(a.getPath()));
    // The appended line is stored with line index 5, counting from zero.
    assertEquals(5, ((LogViewerEntry) viewer.findFilter("Heartbeat").getEntry(10, "A").get(0)).getLine());
  }
}
