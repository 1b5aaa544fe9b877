/*
 * Runs one agent against a Simulator on port 6410 that ticks every 150 ms, checking its behaviour
 * over real sockets. setUp starts the simulator and points the agent at it through system
 * properties. On a separate thread it builds Control, a FileLog on a temp file, State,
 * Communicate, Execute, Sensor and a component that records Time at each pulse. Once Communicate
 * is ready, it adds listeners that collect finished actions and received messages, sends the
 * simulator a locale and the Work structure, and parses a local copy of Work. Tests poll the
 * shared vectors with waitFor and search the log file for the errors they expect.
 */
package agent.mass;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import agent.base.AgentComponent;
import agent.simplest.Action;
import agent.simplest.ActionEvent;
import agent.simplest.ActionEventListener;
import agent.simplest.Control;
import agent.simplest.FileLog;
import agent.simplest.MessageEvent;
import agent.simplest.MessageEventListener;
import simulator.Simulator;
import taems.Method;
import taems.Schedule;
import taems.ScheduleElement;
import taems.Taems;
import taems.parser.ReadTTaems;
import utilities.Connection;
import utilities.KQMLMessage;

/** One agent of the mass layer against the simulator stand-in (port 6410, a tick every 150 ms). */
public class SimulatedAgentTest {

  /**
   * Each method has one outcome of probability 1.0: Weld gives quality 7 in 3 ticks, Paint quality
   * 4 in 5, so results are exact.
   */
  static final String TAEMS = "(Taems Work (agent A)"
    + " (Method Weld (agent A) (outcome o1 1.0 (quality 7.0 1.0) (duration 3.0 1.0) (cost 2.0 1.0)))"
    + " (Method Paint (agent A) (outcome o1 1.0 (quality 4.0 1.0) (duration 5.0 1.0) (cost 1.0 1.0))))";
  static Communicate com;
  static Execute exe;
  static Sensor sensor;
  static Taems work;
  static File logfile;
  /**
   * These vectors are filled by listener and pulse threads while the tests read them.
   */
  static Vector<Integer> pulses = new Vector<>();
  static Vector<ActionEvent> events = new Vector<>();
  static Vector<KQMLMessage> got = new Vector<>();

  @BeforeClass
  public static void setUp() throws Exception {
    new Thread(new Simulator(6410, 150)).start();
    logfile = File.createTempFile("mass", ".log");
    logfile.deleteOnExit();
    System.setProperty("Name", "A");
    System.setProperty("Host", "localhost");
    System.setProperty("Port", "6410");
    System.setProperty("AutoPulse", "false");
    System.setProperty("AutoPulseDelay", "0");
    Thread setup = new Thread(() -> { // Control runs once its setup thread has built the components
      new Control();
      new FileLog().setFileName(logfile.getPath());
      final State state = new State();
      com = new Communicate();
      exe = new Execute();
      sensor = new Sensor();
      // This component records the Time property at each pulse, the data
      // eachTickSetsTimeAndPulsesOnce checks.
      new AgentComponent() {
        public void pulse() { pulses.add((Integer) state.getProperty("Time")); }
      };
    });
    setup.start();
    // join makes the static fields set on the setup thread visible before they are used here.
    setup.join();
    waitFor(() -> com.ready());
    exe.addActionEventListener(new ActionEventListener() {
      public void actionStarted(ActionEvent e) {}
      public void actionCompleted(ActionEvent e) { events.add(e); }
      public void actionAborted(ActionEvent e) { events.add(e); }
    });
    com.addMessageEventListener(new MessageEventListener() {
      public void messageSent(MessageEvent e) {}
      public void messageReceived(MessageEvent e) { got.add((KQMLMessage) e.getMessage()); }
    });
    // Defines the locale Lab with a Temp reading of 68.5 and agent A in it, which the sensor tests
    // read back.
    com.sendMessage(new KQMLMessage("tell", "(TextualTaems (Taems L (Locale Lab (Temp 68.5) (Agents A))))", "simulator"));
    com.sendMessage(new KQMLMessage("tell", "(AddTaems " + TAEMS + ")", "simulator"));
    // A local parse of the same text, whose methods the action tests run.
    work = new ReadTTaems(null).readTTaems(new StringReader(TAEMS));
  }

  static void waitFor(BooleanSupplier c) throws InterruptedException {
    // Polls up to 100 times at 50 ms, about 5 s, then asserts, so a timeout fails the test instead
    // of hanging.
    for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(c.getAsBoolean());
  }

  static String log() throws Exception {
    return new String(Files.readAllBytes(logfile.toPath()));
  }

  /** A client of the simulator standing for another agent. */
  static Connection client(String name) throws Exception {
    Connection c = new Connection(new Socket("localhost", 6410), 1, false);
    // Registers under the given name by writing the message straight to the socket, so the
    // simulator can forward messages to it.
    KQMLMessage m = new KQMLMessage("tell", "(Register)", "simulator");
    m.setSourceAddr(name);
    m.send(c.getOutput(), c.getDelim());
    return c;
  }

  /** @return the next message the client gets that is not a tick */
  static KQMLMessage next(Connection c) throws Exception {
    KQMLMessage m;
    // Messages whose content word is Time are ticks and are skipped.
    do m = new KQMLMessage(KQMLMessage.receive(c.getInput(), c.getDelim()));
    while (m.contentWord().equals("Time"));
    return m;
  }

  @Test
  public void eachTickSetsTimeAndPulsesOnce() throws Exception {
    waitFor(() -> pulses.size() > 3);
    Vector<Integer> p = new Vector<>(pulses);
    // Time must strictly increase across recorded pulses, so no tick yields two pulses with the
    // same Time.
    for (int i = 1; i < p.size(); i++) assertTrue(p.toString(), p.get(i) > p.get(i - 1));
  }

  @Test
  public void aMethodTakesItsOutcomesQualityAndDuration() throws Exception {
    Method weld = (Method) work.findNode(new Method("Weld", null));
    TaemsAction a = new TaemsAction(weld);
    exe.executeAction(a);
    waitFor(() -> events.stream().anyMatch(e -> e.getAction() == a));
    assertEquals(ActionEvent.COMPLETED, events.stream().filter(e -> e.getAction() == a).findFirst().get().getID());
    assertEquals(7.0f, a.getQuality(), 0);
    assertEquals(7.0f, weld.getCurrentQuality(), 0);
    // Weld's outcome fixes quality 7 on both the action and the method, and a finish of 3 ticks
    // after the start.
    assertEquals(3, a.getFinish() - a.getStart());
  }

  @Test
  public void aNewActionOfTheMethodCancelsTheRunningOne() throws Exception {
    Method paint = (Method) work.findNode(new Method("Paint", null));
    TaemsAction a = new TaemsAction(paint);
    exe.executeAction(a);
    // A new action of the same method cancels the running one; the abort event carries the
    // original action a.
    assertTrue(exe.cancelAction(new TaemsAction(paint), "reset Tasks"));
    assertEquals(ActionEvent.ABORTED, events.lastElement().getID());
    assertSame(a, events.lastElement().getAction());
    int n = events.size();
    Thread.sleep(1500); // 10 ticks: the simulator must not complete it
    assertEquals(n, events.size());
    assertFalse(exe.isExecuting());
  }

  @Test
  public void messagesAreForwardedByReceiverAndStar() throws Exception {
    Connection x = client("X"), y = client("Y");
    // The short wait lets both registrations reach the simulator before anything is sent to X.
    Thread.sleep(100);
    com.sendMessage(new KQMLMessage("tell", "(ExampleMessage hi)", "X"));
    KQMLMessage m = next(x);
    assertEquals("A", m.getSourceAddr());
    assertFalse(log().contains("Error connecting to host X")); // no direct connection is tried
    assertEquals("hi", m.contentData());
    // A message to "*" sent by Y reaches X and also A, which the waitFor below checks through A's
    // listener.
    KQMLMessage all = new KQMLMessage("tell", "(ExampleMessage all)", "*");
    all.setSourceAddr("Y");
    all.send(y.getOutput(), y.getDelim());
    assertEquals("all", next(x).contentData());
    waitFor(() -> got.stream().anyMatch(g -> "Y".equals(g.getSourceAddr())));
    y.close();
    x.close();
  }

  @Test
  public void readingsComeAsTheTypeAsked() {
    // The reading 68.5 comes back as Float 68.5f or as the String "68.5", as asked.
    assertEquals(68.5f, sensor.readSensorData("Temp", "Float"));
    assertEquals("68.5", sensor.readSensorData("Temp", "String"));
  }

  @Test
  public void unknownSensorOrMethodIsAnErrorTheAgentLogs() throws Exception {
    // A reading the locale lacks gives null, and the error goes to the agent's log file.
    assertNull(sensor.readSensorData("Humidity", "Float"));
    assertTrue(log().contains("Error: no reading Humidity: no reading Humidity for A (locale Lab)"));
    Action a = new Action("Fly");
    // An action that is not a method of any structure is aborted, and the error is logged.
    exe.executeAction(a);
    waitFor(() -> events.stream().anyMatch(e -> e.getAction() == a));
    assertEquals(ActionEvent.ABORTED, events.lastElement().getID());
    assertTrue(log().contains("Error: the simulator cannot execute [Action Fly]"));
  }

  /** @return the completed or aborted action of the method, or null */
  static Action ran(Method m) {
    // Returns the action of the first recorded event whose TaemsAction runs this method.
    return events.stream().map(e -> e.getAction())
      .filter(a -> a instanceof TaemsAction && ((TaemsAction) a).getMethod() == m).findFirst().orElse(null);
  }

  static Vector<Schedule> schedule(ScheduleElement... e) {
    // Wraps the elements in one Schedule built with null as its first argument, the form
    // setScheduleVector takes here.
    return new Vector<>(Arrays.asList(new Schedule(null, new Vector<>(Arrays.asList(e)))));
  }

  @Test
  public void autoExecuteStartsTheConditionedSchedulesMethodsAtTheirStartTimes() throws Exception {
    State state = (State) State.findComponent("State");
    Taems t = new ReadTTaems(null).readTTaems(new StringReader(TAEMS)), u = new ReadTTaems(null).readTTaems(new StringReader(TAEMS));
    Method weld = (Method) t.findNode(new Method("Weld", null)), paint = (Method) t.findNode(new Method("Paint", null));
    // Start times are set relative to the current Time, so Weld at now+3 and Paint at now+6 lie in
    // the future.
    int now = (Integer) state.getProperty("Time");
    t.setScheduleVector(schedule(new ScheduleElement(weld, now + 3, now + 6), new ScheduleElement(paint, now + 6, now + 11)));
    // Storing the scheduled structure under ConTaemsTask starts its methods, each no earlier than
    // its scheduled start.
    state.setProperty("ConTaemsTask", t);
    waitFor(() -> ran(paint) != null);
    assertTrue(ran(weld).getStart() >= now + 3);
    assertTrue(ran(paint).getStart() >= now + 6);
    // Paint's outcome quality of 4 is set on the method.
    assertEquals(4.0f, paint.getCurrentQuality(), 0);

    state.setProperty("AutoExecute", Boolean.FALSE); // the problem solver executes for itself
    Method weld2 = (Method) u.findNode(new Method("Weld", null));
    u.setScheduleVector(schedule(new ScheduleElement(weld2, now, now + 3)));
    state.setProperty("ConTaemsTask", u);
    // About six ticks pass, enough for weld2, scheduled at now, to have started if AutoExecute
    // were on.
    Thread.sleep(1000);
    assertNull(ran(weld2));
    // The property is removed so nothing stays scheduled for the later tests.
    state.removeProperty("ConTaemsTask");
  }
}
