package agent.directory;

import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import agent.simplest.Communicate;
import agent.simplest.Control;
import agent.simplest.State;

/**
 * Starts the agent of a config in this JVM, as Control's main does, and
 * records the events of its DirectoryService.
 */
class TestAgent implements DirectoryEventListener {

  /**
   * Listener calls may come from the agent's threads; events() filters a toArray() copy so that
   * reading never clashes with adds.
   */
  final Vector events = new Vector();
  final DirectoryService ds;

  TestAgent(String config) throws Exception {
    // Runs the agent in this JVM, so the caller must set its system properties first.
    Control.main(new String[] {"--config", config});
    // DirectoryService is fetched only once Communicate exists and is ready.
    await(() -> State.findComponent("Communicate") != null
          && ((Communicate) State.findComponent("Communicate")).ready());
    ds = (DirectoryService) State.findComponent("DirectoryService");
    // Events fired before this line are not recorded.
    ds.addDirectoryEventListener(this);
  }

  /** Waits up to 20 s for the condition to hold. */
  static void await(Callable<Boolean> c) throws Exception {
    // Up to 200 polls, 100 ms apart, about 20 s; the last check fails with "timed out".
    for (int i = 0; i < 200 && !c.call(); i++) Thread.sleep(100);
    assertTrue("timed out", c.call());
  }

  /** The events recorded with the id, in order. */
  Vector<DirectoryEvent> events(int id) {
    Vector<DirectoryEvent> v = new Vector<DirectoryEvent>();
    for (Object e : events.toArray()) if (((DirectoryEvent) e).getID() == id) v.add((DirectoryEvent) e);
    return v;
  }

  public void entryAdded(DirectoryEvent e) { events.add(e); }
  public void entryRemoved(DirectoryEvent e) { events.add(e); }
  public void descriptionAdded(DirectoryEvent e) { events.add(e); }
  public void descriptionRemoved(DirectoryEvent e) { events.add(e); }
  public void queryReceived(DirectoryEvent e) { events.add(e); }
  public void responseReceived(DirectoryEvent e) { events.add(e); }
}
