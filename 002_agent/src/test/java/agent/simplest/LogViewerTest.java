package agent.simplest;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

/** The standalone viewer on the logs of two agents. */
public class LogViewerTest {

  @Test
  public void showsTwoAgentsOnOneAxisAndPairsSentWithReceived() {
    LogViewer.main(new String[] {getClass().getResource("logfile-A").getPath(), getClass().getResource("logfile-B").getPath()});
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
  }
}
