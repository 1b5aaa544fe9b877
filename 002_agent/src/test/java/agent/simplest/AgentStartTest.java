/*
 * Runs the agent the way a user would, as a separate Java process on the test's own class path,
 * and checks what that process leaves behind. The first test writes a config file, starts Control
 * with --config, waits for the process to end by itself and reads the log file it wrote in its
 * working directory. The second test gives Control a jar whose only entry has another name, then
 * checks that the error appears in the merged output and that the process still exits with 0.
 */
package agent.simplest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * An agent started from a config file, as the README starts one.
 */
public class AgentStartTest {

  @Test
  public void agentStartsFromConfigAndQuitsAtQuitTime() throws Exception {
    // A fresh temporary directory per run keeps each run's log file and output apart from earlier
    // runs, because the process is started inside it.
    File dir = Files.createTempDirectory("agent").toFile();
    File cfg = new File(dir, "test.cfg");
    FileWriter w = new FileWriter(cfg);
    // The config names every component by its full class name, and QuitTime 5 makes the agent stop
    // by itself, so the test never has to stop it.
    w.write("# test agent\nName: Tester\n"
            + "Components: agent.simplest.FileLog, agent.simplest.State, agent.simplest.Control, "
            + "agent.simplest.WindowManager, agent.simplest.Observe, agent.simplest.Execute\n"
            + "QuitTime: 5\nAutoPulseDelay: 10\nLogLevel: 3\n");
    w.close();
    // Standard error is merged into the file "out", so neither stream can fill an unread pipe and
    // stall the process.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "agent.simplest.Control", "--config", cfg.getPath())
      .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
    // waitFor returns false if the process is still alive after 60 seconds, so a hang fails here
    // instead of blocking the build.
    assertTrue("agent did not quit", p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue());
    String log = new String(Files.readAllBytes(new File(dir, "logfile-agent").toPath()));
    assertTrue(log, log.contains("agent.simplest.Execute initialized"));
    // The line carries time 6 and the name Tester from the config, although QuitTime is 5.
    assertTrue(log, log.contains("[6:Tester] \033[mQuit time of 5 reached"));
    assertTrue(log, log.contains("Observation summary:"));
  }

  @Test
  public void missingJarEntryIsReported() throws Exception {
    File dir = Files.createTempDirectory("agent").toFile();
    File jar = new File(dir, "configs.jar");
    ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar));
    // The jar holds only other.cfg, and that entry is empty, so looking up agent.cfg below must
    // fail.
    z.putNextEntry(new ZipEntry("other.cfg"));
    z.close();
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "agent.simplest.Control",
        "--jarconfig", jar.getPath(), "agent.cfg", "--help")
      .redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
    assertTrue("Control did not end", p.waitFor(60, TimeUnit.SECONDS));
    String out = new String(Files.readAllBytes(new File(dir, "out").toPath()));
    assertTrue(out, out.contains("Error reading from jar file " + jar.getPath()));
    // An exit value of 0 shows that the failed jar read is reported without ending the process
    // with an error code.
    assertEquals(0, p.exitValue());
  }
}
