package agent.simplest;

import agent.base.AgentComponent;
import agent.base.AgentFrame;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import utilities.Converter;

/**
 * Control component class.
 * Control provides the main execution thread for the agent, managing
 * threads and possible pulsing subcomponents.<p>
 *
 * The main method of this class invokes the AgentFrame class, which
 * loads the components listed in the "Components" property. Properties
 * can be set with the "-Dpropname=value" argument or read from a
 * configuration file.
 *
 * @see AgentFrame
 */
public class Control extends AgentComponent implements Runnable, ActionListener, MouseListener, PropertyEventListener {

	static final long serialVersionUID = 4712010406850428679L;

  /**
   * Flag governing whether subcomponents are pulsed or not.
   * Subclasses wishing to use Control should respect this
   * flag and not pulse subcomponents if it is false.
   */
  protected boolean dopulsing = true;
  /**
   * Set by doPulse and cleared by the control thread after one externally requested pulse; only
   * read when AutoPulse is off.
   */
  protected boolean dopulse = false;
  /**
   * Milliseconds slept after each pulse cycle in pulsePostprocess; zero or negative disables the
   * sleep.
   */
  protected int pulsedelay = 50;
  
  /**
   * The Log this class should use.
   */
  protected Log log;

  /**
   * The State this Control class is operating on.
   */
  protected State state;
  
  /**
   * Stays -1 until init registers the facility, so earlier log calls fall back to the default log.
   */
  protected int FAC_CTRL = -1; // Log facility id

  /**
   * Keep track of the threads created by other components.
   */
  private transient Vector threads = new Vector(20);

  /**
   * The thread responsible for setting up the agent.
   * Control waits for this thread to die before setting up
   * the components.
   */
  private transient Thread setup = null;

  /**
   * The thread (this instance of) Control will be run in.
   */
  private transient Thread controlthread = null;

  /**
   * Has the agent finished starting yet?
   */
  private static transient boolean started = false;

  /**
   * Flag indicating a quit is in progress or done,
   * so that quitting happens only once.
   */
  private transient boolean hasQuit = false;

  /**
   * If paused, the Control class will not pulse components.
   */
  private boolean paused = false;
  
  /**
   * If > 0, agent will quit once the sim time passes this value.
   */
  private int quittime = -1;

  /**
   * How long a pulse is allowed to take without generating a warning
   * log message.
   */
  private int pulsewarninglength = -1;

  /**
   * How long the last pulse took to complete, in milliseconds.
   */
  private long lastpulseduration = -1;
  
  /**
   * Item labels double as action commands, so they must match the strings tested in
   * actionPerformed.
   */
  private PopupMenu menu = new PopupMenu("Control Functions");
  private MenuItem pauseitem;
  /**
   * Set by main before the setup thread starts, so a Control built in that thread can hook window
   * closing.
   */
  private static Frame agentframe;
  
  /**
   * Kept so quit can tell it is running inside the hook and must not call System.exit, which would
   * block JVM shutdown.
   */
  private static Thread shutdownHook;
  
  public static final String AUTOPULSE = "AutoPulse";
  public static final String PULSEWARNINGLENGTH = "PulseWarningLength";
  public static final String AUTOPULSEDELAY = "AutoPulseDelay";
  public static final String QUITTIME = "QuitTime";
  public static final String COMPONENTS = "Components";

  /**
   * Create and run a control class.
   */
  public Control() {
    // Runs in its own thread and treats the constructing thread as the setup thread to wait for.
    this(true);
  }
  
  /**
   * Create a control component, possibly running it in a new thread.
   */
  public Control(boolean run) {
    addDependency("Log");
    addDependency("State");
    // Registered before the State component is initialised so the defaults exist when properties
    // are read.
    State.addParameterInfo(AUTOPULSE,"Boolean","If true, Control will automatically pulse components.  This should be turned off if the agent's pulse cycle is driven by an external entity",Boolean.TRUE);
    State.addParameterInfo(AUTOPULSEDELAY,"Integer","The amount of time to pause after a pulse cycle is complete",new Integer(pulsedelay));
    State.addParameterInfo(QUITTIME,"Integer","If set, the agent will quit when this time is reached");
    State.addParameterInfo(PULSEWARNINGLENGTH,"Integer","Control will flag pulse log messages who's duration is greater that this value (-1 for no flagging)",new Integer(pulsewarninglength));
    // Quit the agent cleanly when the JVM shuts down
    try {
      // One hook is registered per Control instance; the static field holds only the most recently
      // created one.
      Runtime.getRuntime()
        .addShutdownHook(shutdownHook = new Thread() {
            public void run() {
              // Looks the component up by name at shutdown rather than capturing this instance.
              Control control = (Control)agent.simplest.State.findComponent("Control");
              log("Shutdownhook is quitting the agent...",2,FAC_CTRL);
              control.quit();
            }
          });
    }
    catch (NoSuchMethodError ex) {
      // Catching NoSuchMethodError lets construction continue on runtimes without shutdown hooks.
      log("Failed to addShutdownHook, you may be running an older version of java",1,FAC_CTRL);
    }
    if (run) {
      // The creating thread is renamed and joined by run, so components are set up only after it
      // finishes loading them.
      setup = Thread.currentThread(); // the thread that will setup the comps...
      setup.setName("Setup");
    }
    else {
      // With no setup thread, quit is never blocked waiting for setup.
      setup = null;
    }
    addMouseListener(this);
    // menu
    MenuItem m;
    m = new MenuItem("Pulse");
    m.addActionListener(this);
    menu.add(m);
    pauseitem = m = new MenuItem("Pause");
    m.addActionListener(this);
    menu.add(m);
    m = new MenuItem("Threads");
    m.addActionListener(this);
    menu.add(m);
    m = new MenuItem("Quit");
    m.addActionListener(this);
    menu.add(m);
    menu.addActionListener(this);
    add(menu);
    // Only non-null when started through main; in other setups window closing does not trigger
    // quit.
    if (agentframe != null) {
      agentframe.addWindowListener(new java.awt.event.WindowListener() {
          public void windowActivated(java.awt.event.WindowEvent e) {}
          public void windowClosed(java.awt.event.WindowEvent e) {}
          public void windowClosing(java.awt.event.WindowEvent e) {
            quit();
          }
          public void windowDeactivated(java.awt.event.WindowEvent e) {}
          public void windowDeiconified(java.awt.event.WindowEvent e) {}
          public void windowIconified(java.awt.event.WindowEvent e) {}
          public void windowOpened(java.awt.event.WindowEvent e) {}
        });
    }
    // The control thread must start after the menu and listeners exist, since run may call quit.
    if (run) {
      controlthread = new Thread(this);
      controlthread.setName("Control");
      controlthread.start();
    }
    else {
      // this agent is running in a non-threaded way, so we are
      // started by definition.
      started = true;
    }
  }

  /**
   * The main body of the control thread.
   * This waits for the Setup thread to die, then
   * does setup and loops until autopulsing stops
   * (even if it was never started).
   * Pulses are rate-controlled by the pulsedelay parameter.
   */
  public void run() {
    int wait = 0;
    // make sure setup thread is still there...
    log("Waiting for setup thread " + setup.getName() + " to die...",3,FAC_CTRL);
    // Blocks until the setup thread ends; an interrupt is logged and setup continues anyway.
    try {
      setup.join();
    }
    catch (InterruptedException e) {
      log("Got exception while waiting for setup to die." + e,0,FAC_CTRL);
      e.printStackTrace();
    }
    // Cleared so quit no longer refuses to run on account of the setup thread.
    setup = null;
    started = true;
    // setup stuff
    try {
      setupComponents();
      // The actual control loop
      if (dopulsing) {
        // dopulsing is cleared by quit or by an AutoPulse property, which ends the loop after the
        // current pass.
        while (dopulsing) {
          // drop out of loop if dopulsing has been set to false by
          // some other component
          if (! isPaused()) {
            // check for auto-quit event
            if (quittime > 0) {
              // Assumes the "Time" property holds an Integer; a missing value or another type ends
              // run through the catch below.
              int time = ((Integer)state.getProperty("Time"))
                .intValue();
              // Strictly greater, so with QuitTime 100 the agent still pulses at time 100 and
              // quits once time reaches 101.
              if (time > quittime) {
                log.log("Quit time of "+quittime+" reached, quitting",
                        2,FAC_CTRL);
                quit();
              }
            }
            pulseComponents();
          }
          else {
            // not pulsing this time through
            try {
              // sleep for 100 ms to prevent hot spin
              Thread.currentThread().sleep(100);
            }
            catch (InterruptedException e) {} // just spin on...
          }
          // Lets other threads run between cycles when pulsedelay is zero.
          Thread.currentThread().yield();
        }
      }
      else {
        // Without autopulsing, the loop runs until quit sets hasQuit, pulsing only on request.
        while (! hasQuit) {
          if (quittime > 0) {
              int time = ((Integer)state.getProperty("Time"))
                .intValue();
              if (time > quittime) {
                log.log("Quit time of "+quittime+" reached, quitting",
                        2,FAC_CTRL);
                quit();
              }
          }
          // should get pulsed by external entity...
          if (dopulse) {
            pulseComponents();
            dopulse = false;
          }
          else {
            try {
              // sleep for 100 ms to prevent hot spin
              Thread.currentThread().sleep(100);
            }
            catch (InterruptedException e) {} // just spin
          }
          Thread.currentThread().yield();
        }
      }
    }
    catch (DependencyFailedException e) {
      // A dependency failure ends run before any component is initialised or pulsed.
      log("Error: " + e.toString(),0,FAC_CTRL);
    }
    catch (Exception e) {
      log("Error: " + e,0,FAC_CTRL);
      e.printStackTrace();
    }
    log("Control.run has ended.",2,FAC_CTRL);
  }

  protected Thread getControlThread() {
    return controlthread;
  }
  
  /**
   * Only meaningful when AutoPulse is off; under autopulsing it is logged and the flag is never
   * consumed.
   */
  public void doPulse() {
    if (dopulsing) {
      log.log("Warning doPulse called while auto-executing",1,FAC_CTRL);
    }
    dopulse = true;
  }
  
  public void init() {
    // Needs Log and State already loaded, as declared through addDependency.
    log = (Log)State.findComponent("Log");
    state = (State)State.findComponent("State");
    // Property events are the only route by which AutoPulse, AutoPulseDelay, PulseWarningLength
    // and QuitTime reach this class.
    state.addPropertyEventListener(this);
    // Register our log facility instance
    FAC_CTRL = log.getFacilityID(this);
  }

  public void begin() {
    // The heartbeat filter is added only when a LogViewer component is loaded.
    if (State.hasComponent("LogViewer")) {
      // build a heartbeat facility
      LogViewer viewer = (LogViewer)State.findComponent("LogViewer");
      // there are no tokens per-se here...
      // overriding getTokenType makes the LogViewer display
      LogViewerFilter filter = new LogViewerFilter("Heartbeat",false) {
          public boolean isMyLogEntry(String s) {
            // Matches the message built in pulseComponents; a strict > 0 means the text must not
            // begin the entry.
            return s.indexOf("Pulsing components") > 0;
          }
          public void drawToken(Graphics g, int x, int y, LogViewerEntrySlot v) {
            Color c = g.getColor();
            int type = 0;
            LogViewerEntry e = (LogViewerEntry)v.firstElement();
            // Picks the red token when the entry carries the " was excessive" suffix from
            // pulseComponents.
            if (e.getData().indexOf("excessive") > 0) {
              type = 1;
            }
            drawTokenType(g,x,y,type);
            
          }
          public void drawTokenType(Graphics g, int x, int y, int type) {
            Color c = g.getColor();
            switch (type) {
            case 1:
              g.setColor(Color.red);
              super.drawTokenType(g,x,y,19);
              break;
            default:
              g.setColor(Color.black);
              super.drawTokenType(g,x,y,17);
              break;
            }
            // Restores the caller's colour so later drawing is unaffected.
            g.setColor(c);
          }
          public String getTokenType(int type) {
            switch (type) {
            case 0:
              return "Pulse";
            case 1:
              return "Long Pulse";
            default:
              return null;
            }
          }
      };
      viewer.addFilter(filter);
    }
  }

  /**
   * Control doesn't do anything to pulse.
   */
  public void pulse() {}

  /**
   * Calls killThreads().
   */
  public void reset() {
    killThreads();
  }

  /**
   * Runs quit on finalization.
   */
  protected void finalize() {
    // this may be called at an arbitrary time
    quit();
  }

  /**
   * Run the components setup methods.
   */
  public void setupComponents() throws DependencyFailedException {
    // Order matters: every init finishes before any begin, and neither runs if dependencies fail.
    checkDependencies();
    initComponents();
    startComponents();
  }

  /**
   * Check to see that all components have their dependencies met.
   * @exception DependencyFailedException if Control or State is missing,
   * or a component is loaded who's dependencies are not met.
   */
  public void checkDependencies() throws DependencyFailedException {
    Enumeration c = State.components();
    String failed = "";
    // These are checked first so their absence is reported on its own, before the per-component
    // dependencies.
    String[] required = {"Control","State"};
    for (int i=0;i<required.length;i++) {
      if (! State.hasComponent(required[i])) {
        throw new DependencyFailedException("Couldn't find required component " + required[i]);
      }
    }
    while (c.hasMoreElements()) {
      AgentComponent component = (AgentComponent)c.nextElement();
      String[] dependencies = component.getDependencies();
      for (int i=0;i<dependencies.length;i++) {
        if (! State.hasComponent(dependencies[i])) {
          // Collects all missing names so one exception reports every one; a name missing for
          // several components is listed repeatedly.
          failed = failed + dependencies[i] + " ";
        }
      }
    }
    if (! failed.equals("")) {
      throw new DependencyFailedException("Couldn't find dependency target(s) " + failed);
    }
  }

  /**
   * Initialize components.
   * Calls the current init method of each component loaded.
   */
  public void initComponents() {
    Enumeration c = State.components();
    String components = "";
    // Guard for the case where Control's own init has not run yet; components are initialised in
    // State's enumeration order.
    if (log == null) log = (Log)State.findComponent("Log");
    log("Initing components",2,FAC_CTRL);
    while (c.hasMoreElements()) {
      AgentComponent comp = (AgentComponent)c.nextElement();
      // A failing component is logged and skipped so the rest still initialise.
      try {
        log("Initializing " + comp.getDescriptor(),2,FAC_CTRL);
        comp.init();
        log(comp.getDescriptor() + " initialized",2,FAC_CTRL);
      }
      catch (Exception e) {
        log("Exception thrown while initializing " + comp.getDescriptor() + ": " + e,0,FAC_CTRL);
        e.printStackTrace();
      }
    }
  }

  /**
   * Start components.
   * This calls the method begin() in each component loaded.
   */
  public void startComponents() {
    Enumeration c = State.components();
    log("Starting components",2,FAC_CTRL);
    while (c.hasMoreElements()) {
      AgentComponent comp = (AgentComponent)c.nextElement();
      try {
        log("Starting " + comp.getDescriptor(),2,FAC_CTRL);
        comp.begin();
        log(comp.getDescriptor() + " started",3,FAC_CTRL);
      }
      catch (Exception e) {
        log("Exception thrown while starting " + comp.getDescriptor() + ": " + e,0,FAC_CTRL);
        e.printStackTrace();
      }
    }
  }

  /**
   * Stop components.
   * This calls the method end() in each component loaded.
   */
  public void stopComponents() {
    Enumeration c = State.components();
    log("Stopping components",2,FAC_CTRL);
    while (c.hasMoreElements()) {
      AgentComponent comp = (AgentComponent)c.nextElement();
      try {
        log("Stopping " + comp.getDescriptor(),2,FAC_CTRL);
        comp.end();
        log(comp.getDescriptor() + " stopped",3,FAC_CTRL);
      }
      catch (Exception e) {
        log("Exception thrown while stopping " + comp.getDescriptor() + ": " + e,0,FAC_CTRL);
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Reset components.
   * This calls the method reset() in each component loaded.
   */
  public void resetComponents() {
    Enumeration c = State.components();
    log("Resetting components",2,FAC_CTRL);
    while (c.hasMoreElements()) {
      AgentComponent comp = (AgentComponent)c.nextElement();
      try {
        log("Resetting " + comp.getDescriptor(),2,FAC_CTRL);
        comp.reset();
        log(comp.getDescriptor() + " reset",3,FAC_CTRL);
      }
      catch (Exception e) {
        log("Exception thrown while resetting " + comp.getDescriptor() + ": " + e,0,FAC_CTRL);
        e.printStackTrace();
      }
    }
  }

  /**
   * Pulse components.
   * This calls the method pulse() in each component loaded.
   */
  public void pulseComponents() {
    Enumeration c = State.components();
    // Reports the previous cycle's duration; with PulseWarningLength 200 and a last pulse of 350
    // ms, " was excessive" is appended.
    log("Pulsing components (last pulse " + lastpulseduration + (lastpulseduration > 0 && pulsewarninglength > 0 && lastpulseduration > pulsewarninglength ? " was excessive" : "") + ")",3,FAC_CTRL);
    long start = System.currentTimeMillis();
    // Subclasses can veto a whole cycle; the duration is still recorded.
    if (pulsePreprocess()) {
      while (c.hasMoreElements()) {
        AgentComponent comp = (AgentComponent)c.nextElement();
        // Unlike init, begin, end and reset, an exception here is not caught and leaves the
        // control loop.
        comp.pulse();
        log(comp.getDescriptor() + " pulsed",5,FAC_CTRL);
      }
      pulsePostprocess();
    }
    // Includes the pulsedelay sleep from pulsePostprocess, so a delay above the warning length
    // marks every pulse excessive.
    lastpulseduration = System.currentTimeMillis() - start;
  }

  /**
   * Preprocessing of pulse cycle.
   * Called before components are pulsed.
   * @return true if the pulse cycle will continue, false to prevent pulsing components
   */
  public boolean pulsePreprocess() {
    return true;
  }

  /**
   * Postprocessing of pulse cycle.
   * In control, this slows down execution if the autoexecute-delay is set.
   * It may do other things in subclasses...
   */
  public void pulsePostprocess() {
    if (pulsedelay > 0) {
      try {
        Thread.currentThread().sleep(pulsedelay);
      } catch (InterruptedException e) {}
    }
  }
  
  /**
   * Restart components.
   * This calls resetComponents() and startComponents().
   */
  public void restartComponents() {
    log("Restarting components",2,FAC_CTRL);
    resetComponents();
    startComponents();
  }
  
  /**
   * Register a thread.
   * Threads created by other components should be registered here.
   * @param t The thread to register
   */
  public void registerThread(Thread t) {
    // Threads are only recorded; this class never stops or suspends them.
    threads.addElement(t);
  }

  /**
   * Unregister a thread.
   * @param t The thread to unregister
   */
  public boolean unregisterThread(Thread t) {
    // Returns false if the thread was not registered.
    return threads.removeElement(t);
  }

  /**
   * Suspend the threads controlled by Control.
   * This is potentially a more useful method in subclasses.
   * This performs no function here.
   */
  public void suspendThreads() {
    threads.elements();
    log("Not suspending threads",1,FAC_CTRL);
  }

  /**
   * Resumes the threads suspended by suspendThreads.
   * In Control class, this is also a no-op.
   * @see #killThreads()
   * @see #suspendThreads()
   */
  public void resumeThreads() {
    threads.elements();
    log("Not resuming threads",1,FAC_CTRL);
  }

  /**
   * Kill the threads.
   * The Control class does not kill any threads; this
   * only logs a warning.
   */
  public void killThreads() {
    Enumeration e = threads.elements();
    log("Not killing threads",1,FAC_CTRL);
    while (e.hasMoreElements()) {
      Thread t = (Thread)e.nextElement();
    }
  }

  /**
   * Print all active threads to standard error.
   */
  public void dumpThreads() {
    int count = Thread.activeCount();
    // A second activeCount call may differ from count; unused slots stay null and are skipped
    // below.
    Thread[] threads = new Thread[Thread.activeCount()];
    Thread.enumerate(threads);
    for (int i=0;i<threads.length;i++) {
      Thread t = threads[i];
      if (t != null) {
        System.err.println(t.toString());
      }
    }
  }

  /**
   * Quit the agent.
   * This runs stopComponents() and, unless called from the
   * shutdown hook, exits the application.
   * The shutdownHook calls this method, as will the
   * Control class' finalize method.
   * This method can be called safely multiple times.
   */
  public void quit() {
    // Refuses while setup is alive so components are not stopped halfway through being set up;
    // hasQuit makes repeat calls no-ops.
    if ((setup == null || ! setup.isAlive()) && !hasQuit) {
      hasQuit=true;
      log("Quitting",2,FAC_CTRL);
      // Stops the autopulse loop on its next check.
      dopulsing = false;
      try {
        stopComponents();
      }
      catch (Exception e) {
        log("Exception thrown while stopping components: " + e,0,FAC_CTRL);
        e.printStackTrace();
      }
      // Calling System.exit inside a shutdown hook blocks, so the hook path only stops components.
      if (Thread.currentThread() != shutdownHook) {
        System.runFinalization();
        System.exit(0);
      }
    }
    else {
      // An already-quit agent falls through silently; only the setup case is logged.
      if (setup != null && setup.isAlive()) {
        log("Error, cannot quit while setup thread is still active",
            0,FAC_CTRL);
      }
    }
  }

  /**
   * Is the agent finished starting yet?
   */
  public static boolean hasStarted() {
    return started;
  }

  public boolean isPaused() {
    return paused;
  }
  
  public void setPaused(boolean p) {
    // Changing state only when it differs keeps the menu label and the log message in step.
    if (p != isPaused()) {
      paused = p;
      if (isPaused()) {
        if (pauseitem != null) {
          // Relabelling the item changes its action command, so the next click sends "Unpause".
          pauseitem.setLabel("Unpause");
        }
        log("Pausing...",2,FAC_CTRL);
      }
      else {
        if (pauseitem != null) {
          pauseitem.setLabel("Pause");
        }
      }
    }
  }

  /**
   * Actionlistener hook for menu etc.
   * Actions performed are:
   <br>
   * <li> Restart: call restartComponents()
   * <li> Pulse: call pulseComponents()
   * <li> Pause: call setPaused(true)
   * <li> Unpause: call setPaused(false)
   * <li> Threads: call dumpThreads()
   * <li> Quit: call quit()
   * @param e The action event
   */
  public void actionPerformed(java.awt.event.ActionEvent e) {
    String command = e.getActionCommand();
    // "Restart" has no menu item here but is still handled for other action sources.
    if (command.equals("Quit")) {
      quit();
    }
    else if (command.equals("Restart")) {
      restartComponents();
    }
    else if (command.equals("Pulse")) {
      pulseComponents();
    }
    else if (command.equals("Pause")) {
      setPaused(true);
    }
    else if (command.equals("Threads")) {
      dumpThreads();
    }
    else if (command.equals("Unpause")) {
      setPaused(false);
    }
  }

  /**
   * Does the component have a popup menu?
   * @return true
   */
  public boolean hasPopupMenu() {
    return true;
  }
  
  public void processMouseEvent(MouseEvent e) {
    // Any press shows the menu, not only the platform popup trigger.
    if (e.getID() == MouseEvent.MOUSE_PRESSED || e.isPopupTrigger()) {
      menu.show(this,e.getX(),e.getY());
    }
  }

  public void mouseClicked(MouseEvent e) {
    processMouseEvent(e);
  }
  public void mousePressed(MouseEvent e) {
    processMouseEvent(e);
  }
  public void mouseReleased(MouseEvent e) {
    processMouseEvent(e);
  }
  public void mouseDragged(MouseEvent e) {
    processMouseEvent(e);
  }
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}
  public void mouseMoved(MouseEvent e) {}

  public void propertyRemoved(PropertyEvent e) {}
  public void propertyChanged(PropertyEvent e) {}
  /**
   * Settings are read only when a property is added; later changes to the same key are ignored.
   */
  public void propertyAdded(PropertyEvent e) {
    String key = e.getKey().toString();
    if (key.equalsIgnoreCase(AUTOPULSE)) {
      // Assumes the value is a Boolean; another type throws ClassCastException in the event
      // delivery.
      dopulsing = ((Boolean)e.getProperty()).booleanValue();
    }
    else if (key.equalsIgnoreCase(AUTOPULSEDELAY)) {
      pulsedelay = ((Integer)e.getProperty()).intValue();
    }
    else if (key.equalsIgnoreCase(PULSEWARNINGLENGTH)) {
      pulsewarninglength = ((Integer)e.getProperty()).intValue();
    }
    else if (key.equalsIgnoreCase(QUITTIME)) {
      quittime = ((Integer)e.getProperty()).intValue();
    }
  }
  
  /**
   * Log messages to the log facility specified if the log is loaded
   * and the facility is valid, otherwise to the default log.
   * @param message The message to log
   * @param level The level to log at
   * @param fac The log facility id
   */
  protected void log(String message, int level, int fac) {
    // Falls back while the Log is unset or the facility is unregistered.
    if (log != null && fac >= 0) {
      log.log(message,level,fac);
    }
    else {
      utilities.Log.getDefault().log(message,level);
    }
  }
  
  /**
   * Parse a key:value file into system properties.
   * For example, a file with the line "From:Me" sets the
   * system property "From" to "Me" unless it is already set.
   * Lines can be commented with "#" or ";" at the front.
   */
  protected static void parseConfigFile(BufferedReader r)
    throws IOException {
    String s;
    while ((s = r.readLine()) != null) {
      // parse the line as key:value\n
      s = s.trim();
      if (s.startsWith("#") || s.startsWith(";")) {
        // comment, do nothing
      }
      else if (s.length() == 0) {
        // blank line, do nothing
      }
      else if (s.indexOf(":") > 0) {
        // indexOf > 0 requires a non-empty key; only the first colon splits, so "A:b:c" gives key
        // "A" and value "b:c".
        String name = s.substring(0,s.indexOf(":")).trim();
        String value = s.substring(s.indexOf(":")+1).trim();
        // Values already set, for example by -D, take precedence over the file, and earlier files
        // win over later ones.
        if (System.getProperty(name) == null) {
          utilities.Log.getDefault().log("Setting "+name+":"+value,4);
          System.setProperty(name,value);
        }
        else {
          utilities.Log.getDefault().log("Keeping existing "+name+":"+System.getProperty(name),4);
        }
      }
      else {
        utilities.Log.getDefault().log("Unknown configuration line: "+s,1);
      }
    }
  }
  
  /**
   * Main
   */
  public static void main(String[] args) {
    Vector v = null;
    int i = 0;
    // do input args processing here
    while (i<args.length) {
      // An option missing its argument falls through to "Unknown argument" and usage, which exits.
      if (args[i].equals("--config") && i+1<args.length) {
        try (Reader file = new FileReader(args[i+1])) {
          parseConfigFile(new BufferedReader(file));
        } catch (IOException e) {
          utilities.Log.getDefault().log("Error reading from file "+args[i+1]+"\n"+e,
                     0);
        }
        // Skips the file name; the shared increment below skips the option itself.
        i++;
      }
      else if (args[i].equals("--jarconfig") && i+2<args.length) {
        // first argument is the jar file, second is the location of the
        // config file; closing the jar file closes the entry's stream too.
        try (ZipFile jarfile = new ZipFile(args[i+1])) {
          // getEntry returns null for a missing entry, which is reported like a missing file.
          ZipEntry jarentry = jarfile.getEntry(args[i+2]);
          if (jarentry == null) throw new FileNotFoundException(args[i+2]);
          parseConfigFile(new BufferedReader(new InputStreamReader(jarfile.getInputStream(jarentry))));
        } catch (IOException e) {
          utilities.Log.getDefault().log("Error reading from jar file "+args[i+1]+"\n"+e,
                     0);
        }
        // Skips the jar path and entry name.
        i+=2;
      }
      else if (args[i].equals("--help") || args[i].equals("-h")) {
        usage();
      }
      else {
        utilities.Log.getDefault().log("Unknown argument "+args[i],0);
        usage();
      }
      i++;
    }
    // v is always null at this point, so the Components property is the only source of components.
    if (System.getProperty(Control.COMPONENTS) != null && v == null) {
      // load the component list from the Components property
      String s = System.getProperty(Control.COMPONENTS);
      v = (Vector)Converter.reTypeProperty(s,"Vector");
    }
    if (v != null && ! v.isEmpty()) {
      // Setup runs in a new thread named "Setup", which Control later joins.
      AgentFrame f = new AgentFrame("Agent",v);
      agentframe = f;
      Thread t = new Thread(f);
      t.setName("Setup");
      t.start();
    }
    else {
      utilities.Log.getDefault().log("Error: no components found to load",0);
      usage();
    }
    utilities.Log.getDefault().log("Control main ending",3);
    // this is the main application thread, so it's still running...
    utilities.Log.getDefault().log("Threads I know about:",3);
    // Lists at most 20 threads; enumerate silently drops any beyond that.
    Thread[] list = new Thread[20];
    i = Thread.enumerate(list);
    i--;
    while (i >= 0) {
      utilities.Log.getDefault().log("  "+list[i].getName(),3);
      i--;
    }
  }

  public static void usage() {
    System.err.println("usage: java "+
                       "Control [--config config.file] [--jarconfig file.jar config.file]");
    System.err.println(" --config    : Read configuration from config.file");
    System.err.println(" --jarconfig : Read configuration from config.file in file.jar");
    System.err.println(" --help      : Print this help message");
    System.err.println("The Components line in the config file specifies the components to load.");
    // Every call ends the JVM, including after --help.
    System.exit(0);
  }
  
}
