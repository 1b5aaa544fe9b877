/*
 * Writes through FileLog, with State set up by hand, and checks both the file and the listener
 * calls. It covers per-facility level filtering, the time and agent name in each line as
 * LogViewerFilter parses them, and which listener method each kind of logged item reaches. A
 * second test checks that a LogItem takes its time when it is made.
 */
package agent.simplest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import agent.base.AgentEvent;

/**
 * Log lines carry the time and name the log viewer reads; levels filter per facility.
 */
public class LogTest {

  @Test
  public void linesCarryTimeAndNameAndLevelsFilter() throws Exception {
    System.setProperty("Name", "Tester");
    File f = File.createTempFile("log", ".txt");
    FileLog log = new FileLog();
    log.setFileName(f.getPath());
    State state = new State();
    log.init();
    state.init();
    // One pulse makes Time 1, the time stamped on the lines below.
    state.pulse();
    final Vector heard = new Vector();
    log.addLogEventListener(new LogEventListener() {
        public void errorLog(LogEvent e) { heard.add("error"); }
        public void eventLog(LogEvent e) { heard.add("event"); }
        public void stringLog(LogEvent e) { heard.add("string"); }
        public void objectLog(LogEvent e) { heard.add("object"); }
        public void eventReflection(AgentEvent e) { heard.add("reflection"); }
      });
    int fac = log.getFacilityID("Test");
    log.log("shown", 2, fac);
    log.log("hidden", 3, fac);
    log.log(new AgentEvent(this, 0), 5, fac);
    // Facility Test first passes level 2 and drops level 3; after this call level 3 passes too.
    log.setLogLevel(fac, 3);
    log.log("detail", 3, fac);
    // Level 0 in a new facility reaches listeners as an error.
    log.log("failed", 0, log.getFacilityID("Other"));

    List lines = Files.readAllLines(f.toPath());
    assertEquals(3, lines.size());
    String line = (String) lines.get(0);
    assertTrue(line, line.endsWith("shown"));
    // The filter accepts every line; only its time and agent parsing is used here.
    LogViewerFilter filter = new LogViewerFilter("any") {
        public boolean isMyLogEntry(String s) { return true; }
      };
    assertEquals("1", filter.getTime(line));
    assertEquals("Tester", filter.getAgent(line));
    assertFalse(lines.toString().contains("hidden"));
    // "hidden" gives no callback, the event comes as a reflection, and the level 0 line comes as
    // an error.
    assertEquals("[string, reflection, string, error]", heard.toString());
  }

  @Test
  public void itemsTakeTheTimeTheyAreMadeAt() throws Exception {
    // The first item is made and thrown away; the second must carry a time no earlier than the
    // clock read after the pause.
    new LogItem("first", 2, 0);
    Thread.sleep(20);
    long before = System.currentTimeMillis();
    assertTrue(new LogItem("later", 2, 0).getTime() >= before);
  }
}
