package agent.simplest;

import agent.base.AgentComponent;
import agent.base.AgentEvent;
import agent.base.ListenerVector;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * An implementation of the <code>Execute</code> class.
 *
 * This is a very simple implementation that logs everything given to it
 * to a log module.
 * This uses the PopupMenu class :(
 * <P>
 * <UL>
 * <LI><<it>Interface</it>> <<it>Module</it>> <strong>Execute</strong>
 * <LI>Module Dependencies: State, Log (Observe is optional)
 * <LI>Persistent Data: listeners and popup menu.
 * <LI>Property Dependencies: None.
 * </UL>
 */
public class Execute extends AgentComponent
  implements MouseListener, ActionListener {

    /**
     * Serial number.
     */
    static final long serialVersionUID = 1234567890L;

    /**
     * Initial capacity of the vector of current actions.
     */
    private static final int NUM_ACTIONS = 10;

    /**
     * Facility number for this class.
     */
    protected int FAC_EXECUTE;

    /**
     * Event listeners.
     */
    protected ListenerVector listeners = new ListenerVector();

    /**
     * The log for this agent.
     */
    protected Log log;

    /**
     * The state for this agent.
     */
    protected State state;

    /**
     * The current actions.
     */
    protected Vector actions;

    /**
     * The popup menu for the agent
     */
    private PopupMenu menu = new PopupMenu("Current Actions");

    /**
     * Create an <code>Execute</code> component.
     */
    public Execute() {
        addDependency("Log");
        addDependency("State");

        addMouseListener(this);

        // Each Execute instance has its own popup menu, added to itself so it can be shown there.
        add(menu);
    }

    /*===================================================================*
     *   INIT/RESET/BEGIN/END                                            *
     *===================================================================*/

    /**
     * Initialize the agent component for the agent program.
     */
    public void init() {
        // Log and State must already be registered by init time; the casts fail if another type is
        // registered under those names.
        log = (Log) State.findComponent("Log");    // Initialize log
        state = (State) State.findComponent("State");
        FAC_EXECUTE = log.getFacilityID(this);

        // Instantiate observations if Observe component is present.
        // Action event IDs: 0 = started, 1 = completed, 2 = aborted.
        if (State.hasComponent("Observe")) {
            Observe observe = (Observe) State.findComponent("Observe");

            // Observing start of actions
            observe.addObserver(new Observer("Methods Started") {
                public boolean checkEvent(AgentEvent e) {
                    if (e instanceof ActionEvent
                        && e.getID() == 0)
                        return true;
                    else
                        return false;
                }
            });

            // Observing the completion of actions
            observe.addObserver(new Observer("Methods Completed") {
                public boolean checkEvent(AgentEvent e) {
                    if (e instanceof ActionEvent
                        && e.getID() == 1)
                        return true;
                    else
                        return false;
                }
            });

            // Observing the abortion of actions
            observe.addObserver(new Observer("Methods Aborted") {
                public boolean checkEvent(AgentEvent e) {
                    if (e instanceof ActionEvent
                        && e.getID() == 2)
                        return true;
                    else
                        return false;
                }
            });
        } else {
            log.log("Observe not found, long term observations not instantiated.",
                    1, FAC_EXECUTE);
        }

        // The vector is created only here, so any call that touches actions before init throws
        // NullPointerException.
        actions = new Vector(NUM_ACTIONS);
    }

    /**
     * Begin running the agent component
     */
    public void begin() {
        if (State.hasComponent("LogViewer")) {
            LogViewer viewer = (LogViewer) State.findComponent("LogViewer");
            viewer.addFilter(new LogViewerFilter("Actions", false) {
                public boolean isMyLogEntry(String s) {
                    // An entry belongs to this filter if its text contains any of the three action
                    // markers written by ActionEvent logging.
                    if ((s.indexOf("Action Start: ") != -1)
                        || (s.indexOf("Action Complete: ") != -1)
                        || (s.indexOf("Action Abort: ") != -1))
                        return true;
                    else
                        return false;
                }
                public void drawToken(Graphics g, int x, int y,
                                      LogViewerEntrySlot v) {
                    // A slot holding one entry is drawn by that entry's type; any slot holding
                    // more gets the combined token 3.
                    if (v.size() == 1) {
                        LogViewerEntry e = (LogViewerEntry) v.firstElement();
                        int type = getType(e.getData());
                        if (type == 1) {
                            drawTokenType(g, x, y, 1);
                        } else if (type == 0) {
                            drawTokenType(g, x, y, 0);
                        } else if (type == 2) {
                            drawTokenType(g, x, y, 2);
                        }
                    } else {
                        // Several entries share this slot
                        drawTokenType(g, x, y, 3);
                    }
                }
                public void drawTokenType(Graphics g, int x, int y,
                                          int type) {
                    Color c = g.getColor();
                    switch (type) {
                    case 0:
                        // Started tokens use viewer colour 1, while completed and aborted tokens
                        // use colour 0; the original colour is restored after the switch.
                        g.setColor(LogViewer.getColor(1));
                        super.drawTokenType(g, x, y, 0);
                        break;
                    case 1:
                        g.setColor(LogViewer.getColor(0));
                        super.drawTokenType(g, x, y, 0);
                        break;
                    case 2:
                        g.setColor(LogViewer.getColor(0));
                        // Aborted actions reuse colour 0 but draw base token shape 4, so they are
                        // told apart from completions by shape.
                        super.drawTokenType(g, x, y, 4);
                        break;
                    case 3:
                        super.drawTokenType(g, x, y, 0);
                        break;
                    }
                    g.setColor(c);
                }
                public String getTokenType(int type) {
                    switch(type) {
                    case 0:
                        return "Action Started";
                    case 1:
                        return "Action Completed";
                    case 2:
                        return "Action Aborted";
                    }
                    return null;
                }
                public void select(LogViewerEntrySlot v, LogViewer viewer) {
                    Enumeration e = v.elements();
                    while (e.hasMoreElements()) {
                        LogViewerEntry entry = (LogViewerEntry) e.nextElement();
                        int type = getType(entry.getData());
                        String agent = getAgent(entry.getData());
                        // For a completion or abort, look forward from the recorded start time for
                        // the matching start entry.
                        if ((type == 1)
                            || (type == 2)) {
                            String stime = getStart(entry.getData());
                            Integer time = new Integer(stime);
                            LogViewerEntrySlot s =
                                findAction(agent, getAction(entry.getData()),
                                   0, time);
                            // Only uncoloured slots are highlighted, so slots coloured by an
                            // earlier selection keep their colour.
                            if ((s != null) && (s.getColor() == null)) {
                                s.setColor(Color.green);
                                myhighlights.addElement(s);
                            }
                        } else if (type == 0) {
                            String stime = getTime(entry.getData());
                            Integer time = new Integer(stime);
                            LogViewerEntrySlot s =
                                findAction(agent, getAction(entry.getData()),
                                   1, time);
                            if ((s != null) && (s.getColor() == null)) {
                                s.setColor(Color.pink);
                                myhighlights.addElement(s);
                            } else {
                                if (s == null) {
                                    s = findAction(agent,
                                       getAction(entry.getData()),
                                       2, time);
                                    if ((s != null) && (s.getColor() == null)) {
                                        s.setColor(Color.red);
                                        myhighlights.addElement(s);
                                    }
                                }
                            }
                        }
                    }
                }
                public LogViewerEntrySlot findAction(String agent, String action,
                                                     int type, Integer time) {
                    TreeMap t = getEntries(agent);
                    SortedMap map;
                    if ((type == 1) || (type == 2)) {
                        // Types 1 and 2 search every time from the given one onward; type 0
                        // searches only that exact time, e.g. time 5 gives subMap(5, 6).
                        map = t.tailMap(time);
                    } else {
                        map = t.subMap(time, new Integer(time.intValue() + 1));
                    }
                    Iterator i = map.values().iterator();
                    while (i.hasNext()) {
                        LogViewerEntrySlot v = (LogViewerEntrySlot) i.next();
                        Enumeration e = v.elements();
                        while (e.hasMoreElements()) {
                            LogViewerEntry entry = (LogViewerEntry) e.nextElement();
                            if (getAction(entry.getData()).equals(action)
                                && (getType(entry.getData()) == type)) {
                                return v;
                            }
                        }
                    }
                    return null;
                }
                /**
                 * Returns the start time, given an log entry message.
                 * @param s the log entry message.
                 * @return the start time.
                 */
                public String getStart(String s) {
                    // Skips the 3 characters of "(S:"; the start time runs to the next space.
                    int i = s.indexOf("(S:") + 3;
                    return s.substring(i, s.indexOf(' ', i));
                }
                /**
                 * Returns the action name, given an log entry message.
                 * @param s the log entry message.
                 * @return the action name.
                 */
                public String getAction(String s) {
                    // The +1 drops the opening bracket, so the result starts with "Action" and
                    // runs up to "]".
                    int i = s.indexOf("[Action") + 1;
                    return s.substring(i, s.indexOf(']', i));
                }
                /**
                 * Returns the status of the action, given an log entry message.
                 * @param s the log entry message.
                 * @return 0 for start, 1 for complete, 2 for abort, -1 otherwise.
                 */
                public int getType(String s) {
                    // Skips the 7 characters of "Action " to read the word before the colon, e.g.
                    // "Action Abort: ..." gives "Abort" and type 2.
                    int i = s.indexOf("Action ") + 7;
                    s = s.substring(i, s.indexOf(':', i));
                    if (s.equals("Complete"))
                        return 1;
                    else if (s.equals("Start"))
                        return 0;
                    else if (s.equals("Abort"))
                        return 2;
                    else
                        return -1;
                }
            });
        }
    }

    /**
     * The end of all things.
     */
    public void end() {}

    /**
     * Resets the executor...
     */
    public void reset() {
        cancelAllActions("Reset");
    }

    /*===================================================================*
     *   METHODS                                                         *
     *===================================================================*/

    /**
     * Start the executor doing whatever it should be doing.
     */
    public void pulse() {
        if (isExecuting()) {
            log.log("Executing current actions:", 4, FAC_EXECUTE);
            Enumeration e = actions();
            while (e.hasMoreElements()) {
                Action a = (Action) e.nextElement();
                log.log("Executing " + a, 4, FAC_EXECUTE);
                a.execute();
            }
        } else {
            log.log("I'm not executing anything right now.",
                    5, FAC_EXECUTE);
        }
    }

    /**
     * Add a listener to this event.
     *
     * @param l the action event listener to add
     */
    public void addActionEventListener(ActionEventListener l) {
        listeners.add(l);
    }

    /**
     * Remove a listener from this event.
     *
     * @param l the action event listener to remove
     */
    public void removeActionEventListener(ActionEventListener l) {
        listeners.remove(l);
    }

    /**
     * This handles the event by firing the listener steps off of the
     * listener vector.
     *
     * @param event the action event to be fired to all listeners
     */
    protected void fireEvent(AgentEvent event) {
        ActionEvent e = (ActionEvent) event;
        Enumeration enumr = listeners.elements();

        log.log("Firing action event", 4, FAC_EXECUTE);
        while (enumr.hasMoreElements()) {
            ActionEventListener l = (ActionEventListener) enumr.nextElement();
            // An event that becomes inactive while being delivered stops reaching the remaining
            // listeners; those already called keep their effect.
            if (!e.isActive())
                break;

            // IDs other than 0, 1 and 2 reach no listener method, though the event is still logged
            // below.
            switch (e.getID()) {
            case 0:
                l.actionStarted(e);
                break;
            case 1:
                l.actionCompleted(e);
                break;
            case 2:
                l.actionAborted(e);
                break;
            }
        }
        if (log != null) {
            log.log(e, 2, FAC_EXECUTE);
        }
        log.log("Fired an action event", 5, FAC_EXECUTE);
    }

    /**
     * Begin execution of the provided action.
     *
     * @param a the action to start executing
     */
    public void executeAction(Action a) {
        log.log("Trying to execute action " + a, 3, FAC_EXECUTE);
        // New actions go to the front, so actions() and pulse() visit the most recent action
        // first.
        actions.insertElementAt(a, 0);
        a.setData("Status", "Running");
        a.setData("State", state);

        // If no start time set, set it now
        if (a.getStart() < 0)
            a.setStart((Integer) state.getProperty("Time"));

        // Give it the go-ahead
        a.start();

        // Inform listeners
        startFireEvent(new ActionEvent(this, a, 0));

        log.log("Action " + a + " started", 3, FAC_EXECUTE);
    }

    /**
     * Complete the provided action.
     *
     * @param a the action to complete executing
     */
    public void completeAction(Action a) {
        boolean status = false;

        log.log("Trying to complete action " + a, 3, FAC_EXECUTE);

        // Make sure that it was being executed
        status = actions.removeElement(a);
        if (status) {
            a.complete();
            a.setData("Status", "Completed");

            // If no finish time set, set it now
            if (a.getFinish() < 0)
                a.setFinish((Integer) state.getProperty("Time"));

            // Set your own time to the completion duration...
            a.setTime(a.getDuration());

            // Inform the listeners
            startFireEvent(new ActionEvent(this, a, 1));
        } else {
            // Tried to complete an action I didn't know about.
            log.log("Error: Tried to complete an action I don't know about",
                    0, FAC_EXECUTE);
        }

        // This line is logged even when the action was unknown and the error branch ran.
        log.log("Action " + a + " completed", 3, FAC_EXECUTE);
    }

    /**
     * This method requests to know where a provided action is in terms
     * of execution.
     *
     * @param a the action to check for status
     * @return the provided Action, modified to have the status setup up for it
     */
    public Action statusAction(Action a) {
        a.setData("Status", "Unknown");
        a.setData("Update", state.getProperty("Time"));
        log.log("statusAction does not do anything right now",
                0, FAC_EXECUTE);
        return a;
    }

    /**
     * Cancel the provided action.
     *
     * @param a the action to cancel execution of
     * @param reason the string explaining why the action is being cancelled
     *
     * @see #cancelAllActions
     * @see #finishCancelAction
     */
    public boolean cancelAction(Action a, String reason) {
        boolean status = false;

        if (a == null)
            return false;

        // Notify log about cancellation
        log.log("Trying to cancel action " + a + " (" + reason + ")",
                1, FAC_EXECUTE);

        // Make sure that it was being executed
        status = actions.removeElement(a);
        if (status) {
            status = finishCancelAction(a, reason);
            if (status) {
                log.log("Action " + a + " cancelled", 2, FAC_EXECUTE);
            } else {
                log.log("Action " + a + " not cancelled", 1, FAC_EXECUTE);
            }
        } else {
            log.log("Error: Tried to cancel an action I don't know about",
                    0, FAC_EXECUTE);
        }

        return status;
    }

    /**
     * This method actually does all of the important work of cancelling
     * the action.  It is split out so that subclasses can override the
     * whole cancellation business, but still depend upon the work done
     * here.
     */
    protected boolean finishCancelAction(Action a, String reason) {
        boolean status = false;

        if (a == null)
            return false;

        // Abort the action just to make sure it is stopped
        a.cancel();
        a.setData("Status", "Aborted");
        a.setData("AbortReason", reason);

        // Record the finish time
        a.setFinish((Integer) state.getProperty("Time"));

        // Set your own time to the completion duration...
        a.setTime(a.getDuration());

        // Inform anyone listening that we have aborted
        startFireEvent(new ActionEvent(this, a, 2));

        // Always returns true for a non-null action; the false path in cancelAction is reached
        // only when a subclass override returns false.
        return true;
    }

    /**
     * Cancels all currently running actions.
     *
     * @param reason the reason these actions are being cancelled
     * @see #cancelAction
     */
    public void cancelAllActions(String reason) {
        // Walk a copy, since cancelAction removes entries from the vector
        Enumeration e = ((Vector) actions.clone()).elements();
        log.log("Cancelling all actions", 1, FAC_EXECUTE);
        while (e.hasMoreElements()) {
            cancelAction((Action) e.nextElement(), reason);
        }
        log.log("All actions should be cancelled now", 2, FAC_EXECUTE);
    }

    /**
     * Return an action with the same name as provided.
     *
     * @param name the name of the action to find
     * @return the action with the name provided or null if not found
     */
    public Action findAction(String name) {
        Enumeration e = actions.elements();
        while (e.hasMoreElements()) {
            Action a = (Action) e.nextElement();
            // Names match without regard to case and the first hit wins, which is the most
            // recently started action with that name.
            if (a.getName().equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Return the action with the same ID as provided.
     * @param id of the action to find
     * @return the action with the ID provided or null if not found
     */
    public Action findAction(long id) {
        Enumeration e = actions.elements();
        while (e.hasMoreElements()) {
            Action a = (Action) e.nextElement();
            if (a.getID() == id) {
                return a;
            }
        }
        return null;
    }

    /**
     * Return the list of currently running actions.
     *
     * @return an enumeration of current Actions
     */
    public Enumeration actions() {
        return actions.elements();
    }

    /*===================================================================*
     *   CHECK METHODS                                                   *
     *===================================================================*/

    /**
     * Determines if the executor is currently executing any actions or not.
     *
     * @return <code>true</code> if the executor is executing some actions.
     */
    public boolean isExecuting() {
        return !actions.isEmpty();
    }

    /**
     * Determines if the executor is currently executing any actions or not.
     *
     * @return <code>true</code> if the executor is done.
     */
    public boolean isDone() {
        return !isExecuting();
    }

    /*===================================================================*
     *   POP-UP MENUS                                                    *
     *===================================================================*/

    /**
     * Prints the action chosen from the pop-up menu to standard error.
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
        Object item = e.getSource();
        // The command string is used only when the source is not an ActionMenuItem, such as the
        // "None" item.
        Object command = e.getActionCommand();
        Action a = null;

        if (item instanceof ActionMenuItem) {
            a = ((ActionMenuItem) item).getAction();
        } else
            a = findAction(command.toString());

        if (a == null) {
            System.err.println("Whoops, couldn't find action " + command.toString());
        } else
            System.err.println(a.toString());
    }

    /**
     * Return <code>true</code>, as the execute will open a popup menu
     * to allow the user to view current actions.
     *
     * @return <code>true</code> (the execute supports popup menus)
     */
    public boolean hasPopupMenu() {
        return true;
    }

    /**
     * Process the mouse event in order to determine if it's a popup
     * trigger.  If it is, we create the popup menu and display it.
     *
     * @param e the mouse event
     */
    public void processMouseEvent(MouseEvent e) {
        // Check if this is a popup trigger...
        if ((e.getID() == MouseEvent.MOUSE_PRESSED) || e.isPopupTrigger()) {
            // Remove all of the current listeners
            try {
                // MenuItems have no count query here, so the loop runs until getItem throws
                // ArrayIndexOutOfBoundsException; every later step depends on reaching that catch.
                int i = 0;
                while (true) {
                    MenuItem m = menu.getItem(i);
                    m.removeActionListener(this);
                    i++;
                }
            }
            // Remove the elements, add new ones, and show the popup
            catch(ArrayIndexOutOfBoundsException ex) {
                // The menu is rebuilt on every opening, so it always lists the actions running at
                // that moment.
                menu.removeAll();
                if (isExecuting()) {
                    Enumeration en = actions();
                    while (en.hasMoreElements()) {
                        MenuItem m;
                        Action a = (Action) en.nextElement();
                        m = new ActionMenuItem(this, a);
                        m.addActionListener(this);
                        menu.add(m);
                    }
                } else {
                    MenuItem m = new MenuItem("None");
                    menu.add(m);
                }
                menu.show(this, e.getX(), e.getY());
            }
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
    public void mouseEntered(MouseEvent e) {
    }
    public void mouseDragged(MouseEvent e) { processMouseEvent(e); }
    public void mouseExited(MouseEvent e) {}
    public void mouseMoved(MouseEvent e) {}

    /**
     * This is just a menu item that knows about its action...
     */
    static class ActionMenuItem extends MenuItem {
        Action action;
        private final Execute owner;

        public ActionMenuItem(Execute owner, Action a) {
            super(a.getName());
            this.owner = owner;
            action = a;
            // The label is the action name followed by its start time in parentheses.
            setLabel(getLabel() + " (" + action.getStart() + ")");
        }
        public Action getAction() { return action; }
    }
}
