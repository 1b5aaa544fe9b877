/*
 * Plans and runs delivery work for one agent in a world of linked locations. Accepted shipping
 * contracts become load, ship and unload methods under a cond-base task. Before a method runs at a
 * place other than the current one, a chain of move tasks, found on a locale graph, is spliced in
 * front of it. The first pulse builds the structures and the graph from sensor data. After that,
 * each completed action prunes finished work and doNextTask starts the next method. While
 * wandering, the agent asks other Delivery agents present for their maps and halts its moves until
 * one answers; contract offers are answered with times estimated from the summed duration of
 * queued work.
 */
package agent.supplychain;

import agent.coordinate.CoordinateEvent;
import agent.coordinate.FSMCoordination;
import agent.mass.Communicate;
import agent.mass.Execute;
import agent.mass.Sensor;
import agent.mass.SimpleTaemsReader;
import agent.negotiation.MyBasicProblemSolver;
import agent.simplest.Action;
import agent.simplest.ActionEvent;
import agent.simplest.Log;
import agent.simplest.MessageEvent;
import agent.simplest.State;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import taems.Agent;
import taems.Commitment;
import taems.ConsumesInterrelationship;
import taems.Method;
import taems.Node;
import taems.Outcome;
import taems.ProducesInterrelationship;
import taems.Resource;
import taems.SeqSumQAF;
import taems.Taems;
import taems.Task;
import taems.TaskBase;

import utilities.Distribution;
import utilities.KQMLMessage;
import utilities.ReverseEnumeration;

public class DeliveryProblemSolver extends MyBasicProblemSolver {
    static final long serialVersionUID = 1234567890L;

    /**
     * Log facility ID obtained in init; every log call in this class passes it.
     */
    protected int FAC_PS;

    FSMCoordination fsmCoordination;
    SimpleTaemsReader str;
    Sensor sensor;
    FSMCoordination fsmCoordinate;
    Agent me;

    // wandering stuff

    class LocaleMap {
	/**
	 * A node in the agent's graph of known locations, identified by name; lookups, path searches
	 * and printing walk the graph depth-first and use the touched flag to stop at nodes already on
	 * the current walk.
	 */
	String name;
	/**
	 * Neighbours, kept free of duplicate names by addLink; callers here always add links in both
	 * directions.
	 */
	Vector links_to = new Vector();
	/**
	 * Cache from destination name to the shortest path found from this node, a Vector of
	 * LocaleMaps that starts with this node; findPath reuses it.
	 */
	Hashtable routes = new Hashtable();
	/**
	 * Set once this locale's link list has been read from the sensor; wandering in moveTo prefers
	 * neighbours not yet visited.
	 */
	boolean visited = false;
	/**
	 * Marks nodes on the current depth-first walk so that cycles end the recursion; each walk
	 * clears it on the way out.
	 */
	boolean touched = false;
	Sensor sensor = (Sensor)State.findComponent("Sensor");
	Log log = (Log)State.findComponent("Log");

	LocaleMap(String n) {
	    name = n;
	}

	public String getName() { return name; }

	/**
	 * Runs only once per locale. Each Links token has one wrapper character at each end and
	 * comma-separated fields; the second field is the neighbour locale. Each neighbour, new or
	 * already reachable through lookup, is linked both ways.
	 */
	public void orientPosition() {
	    if (visited == true) return;
	    visited = true;
	    String links = (String)sensor.readSensorData("Links","String");
	    StringTokenizer e = new StringTokenizer(links, " ");
	    while (e.hasMoreElements()) {
		String link = e.nextToken();
		link = link.substring(1, link.length()-1);
		StringTokenizer t = new StringTokenizer(link, ",");
		String ln = (String)t.nextElement();
		String rm = (String)t.nextElement();
		// Reuse a node already reachable from here, so the connected graph keeps one node per
		// name.
		LocaleMap nlm = lookup(rm);
		if (nlm == null) nlm = new LocaleMap(rm);
		addLink(nlm);
		nlm.addLink(this);
	    }
	}

	/**
	 * The first route stored for a destination wins; later ones are ignored.
	 */
	public void addRoute(String n, Vector r) {
	    if (!routes.containsKey(n))
		routes.put(n,r);
	}

	public void addLink(LocaleMap l) {
	    // Rejects both the same object and a different object with the same name, so a second
	    // LocaleMap for an already linked name is not added.
	    if (links_to.contains(l)) return;
	    Enumeration n = getLinks();
	    while (n.hasMoreElements()) {
		if (((LocaleMap)n.nextElement()).getName().equals(l.getName())) return;
	    }
	    links_to.addElement(l);
	}

	public boolean isTouched() { return touched; }
	public boolean hasBeenVisited() { return visited; }

	public Enumeration getLinks() {
	    return links_to.elements();
	}

	/**
	 * Depth-first search of the connected graph for a locale by name, returning null if none is
	 * reachable. touched is cleared on every return path, so later searches start clean.
	 */
	public LocaleMap lookup(String s) {
	    if (name.equals(s)) return this;
	    touched = true;
	    Enumeration e = getLinks();
	    while (e.hasMoreElements()) {
		LocaleMap l = (LocaleMap)e.nextElement();
		if (!(l.isTouched())) {
		    LocaleMap r = l.lookup(s);
		    if (r != null) {
			touched = false;
			return r;
		    }
		}
	    }
	    touched = false;
	    return null;
	}

	/**
	 * Collects every simple path from this node to dst into pathes, each a Stack of LocaleMaps in
	 * travel order. pathstack holds the path so far and is restored before return. A route cached
	 * here for dst is appended to a copy of pathstack instead of searching further.
	 */
	public void findPath(String dst, Stack pathstack, Vector pathes) {
	    if (routes.containsKey(dst)) {
		Enumeration e = ((Vector)routes.get(dst)).elements();
		Stack s = (Stack)pathstack.clone();
		while (e.hasMoreElements()) s.push(e.nextElement());
		pathes.addElement(s);
		return;
	    }

	    touched = true;
	    pathstack.push(this);

	    if (name.equals(dst)) {
		// Cloned because pathstack keeps changing as the search unwinds.
		pathes.addElement(pathstack.clone());
		pathstack.pop();
		touched = false;
		return;
	    }

	    Enumeration e = getLinks();

	    while (e.hasMoreElements()) {
		LocaleMap l = (LocaleMap)e.nextElement();
		if (!(l.isTouched())) {
		    l.findPath(dst,pathstack,pathes);
		}
	    }

	    pathstack.pop();
	    touched = false;

	    return;
	}

	/**
	 * Prints this node as "(name n1 n2) ", then the same form for each neighbour not on the
	 * current print walk; messageReceived parses this text back into a graph.
	 */
	public String toString() {
	    touched = true;
	    Enumeration e = getLinks();
	    String ret = "("+name+" ";
	    while (e.hasMoreElements()) {
		LocaleMap lm = (LocaleMap)e.nextElement();
		ret += lm.getName();
		if (e.hasMoreElements()) ret += " ";
	    }
	    ret += ") ";
	    e = getLinks();
	    while (e.hasMoreElements()) {
		LocaleMap lm = (LocaleMap)e.nextElement();
		if (!lm.isTouched()) ret += lm.toString();
	    }
	    touched = false;

	    return ret;
	}
    };

    /**
     * Node for where the agent is now; replaced after each completed move.
     */
    LocaleMap currentlocation = null;
    /**
     * Locales left while wandering into unvisited neighbours; popped to walk back when every
     * neighbour of the current locale has been visited.
     */
    Stack wanderstack = new Stack();

    // end wandering stuff

    // Simple Delivery Domain specific stuff

    Taems substruct;
    /**
     * Conditional structure whose cond-base task holds all queued work; doNextTask and
     * actionCompleted edit it in place.
     */
    Taems condstruct;
    /**
     * Rebuilt by doNextTask around the top-level task that holds the next method.
     */
    Taems objstruct;
    
    String shortdest;
    String longdest;

    Enumeration r2d2tasklist = new Vector().elements();

    /**
     * Root from which the next method is sought; set to cond-base on the first pulse.
     */
    TaskBase current_task = null;
    Task condbase = null;

    /**
     * Starts true, so the first pulse asks nearby agents for a map.
     */
    boolean wandering = true;

    /**
     * True from sending a map request until a map reply arrives; it suppresses further requests.
     */
    boolean waiting_for_map = false;

    // End Simple Delivery Domain specific stuff

    public DeliveryProblemSolver() {
	// Names the components that init later looks up.
	addDependency("Log");
	addDependency("State");
	addDependency("Communicate");
	addDependency("Execute");
	addDependency("Control");
	addDependency("Sensor");
	addDependency("SimpleTaemsReader");
	addDependency("FSMCoordination");
    }

    /**
     * Resolves the components named in the constructor and registers this solver for message,
     * action and coordination events.
     */
    public void init() {
	log = (Log)State.findComponent("Log");
	state = (agent.mass.State)State.findComponent("State");
	communicate = (Communicate)State.findComponent("Communicate");
	execute = (Execute)State.findComponent("Execute");
	sensor = (Sensor)State.findComponent("Sensor");
	fsmCoordinate = (FSMCoordination)State.findComponent("FSMCoordination");
	str = (SimpleTaemsReader)State.findComponent("SimpleTaemsReader");

	FAC_PS = log.getFacilityID("DeliveryProblemSolver");

	communicate.addMessageEventListener(this);
	execute.addActionEventListener(this);
	fsmCoordinate.addCoordinateEventListener(this);

	log.log("Problem solver initialized", 3, FAC_PS);
    }

    public void begin() { 
	log.log("Problem solver beginning", 3, FAC_PS);
    }

    /**
     * Returns the path with the fewest locales from curloc to s, or null if s cannot be reached on
     * the known map. The path starts with curloc, so a size of 1 means already there. On a tie the
     * first path found wins. The result is cached on curloc.
     */
    Vector lookforPath(LocaleMap curloc, String s) {
	Vector c = new Vector();
	Stack p = new Stack();
	curloc.findPath(s,p,c);
	if (c.size() == 0) return null;
	else {
	    Enumeration e = c.elements();
	    Vector min = null;
	    while (e.hasMoreElements()) {
		Vector l = (Vector)e.nextElement();
		if ((min == null)||(l.size() < min.size())) {
		    min = l;
		}
	    }
	    curloc.addRoute(s,min);
	    return min;
	}
    }

    /**
     * Builds a task that moves the agent from curloc to m along the shortest known path; with no
     * path on the map it steps to a neighbour instead. Each hop becomes a move-to task whose first
     * subtask is the previous hop's task, so findNextMethod reaches the earliest hop first. For
     * path A, B, C the result is move-to-C holding move-to-B (with really-move-to-B, location A)
     * and then really-move-to-C (location B).
     */
    Task moveTo(LocaleMap curloc, String m) {
	log.log("Trying to move to "+m,3,FAC_PS);
	Vector path = lookforPath(curloc,m);
	if (path != null) {
	    Task down = null;
	    if (path.size() == 1) return new Task("Already-There",me,null); 
	    Enumeration curpath = path.elements();
	    // Skip curloc itself, which heads the path.
	    curpath.nextElement();
	    while (curpath.hasMoreElements()) {
		LocaleMap l = (LocaleMap)curpath.nextElement();
		log.log("Added path to "+l.getName(),3,FAC_PS);
		Task t = new Task("move-to-"+l.getName(),null,new SeqSumQAF(),0,0,0);
		Method move = new Method("really-move-to-"+l.getName(),null);
		move.addOutcome(new Outcome("o1",new Distribution(10.0,1.0),
					 new Distribution(3.0,1.0),
					 new Distribution(0.0,1.0),1.0f));
		if (down == null) {
		    t.setAttribute("location",curloc.getName());
		    move.setAttribute("location",curloc.getName());
		}
		else {
		    // Each hop starts where the previous hop ends, recovered from the previous task's
		    // label.
		    t.setAttribute("location",
				   down.getLabel().substring("move-to-".length()));
		    move.setAttribute("location",
				   down.getLabel().substring("move-to-".length()));
		}
		move.setAgent(me);
		t.addSubtask(move);
		if (down != null) {
		    t.insertSubtask(down,0);
		}
		down = t;
	    }
	    shortdest = m;
	    return down;
	}
	else {
	    log.log("Don't have destination on map, wandering...",3,FAC_PS);
	    wandering = true;
	    // Picks the first unvisited neighbour; if there is none, the loop leaves l at the last
	    // neighbour, which has been visited.
	    Enumeration e = curloc.getLinks();
	    LocaleMap l = null;
	    while (e.hasMoreElements()) {
		l = (LocaleMap)e.nextElement();
		if (!(l.hasBeenVisited())) break;
	    }
	    if (l.hasBeenVisited()) {
		// Every neighbour has been explored, so walk back to the locale this wandering step came
		// from.
		LocaleMap p = (LocaleMap)wanderstack.pop();
	    	return moveTo(curloc,p.getName());
	    }
	    // Remember where the agent left from, then recurse; the neighbour is a direct link, so the
	    // recursive call finds a path.
	    wanderstack.push(curloc);
	    return moveTo(curloc,l.getName());
	}
    }

    /**
     * Sums the current durations of all methods under n; used to estimate when queued work will
     * finish.
     */
    int sumDuration(TaskBase n) {
	int r = 0;
	if (n instanceof Task) {
	    Enumeration e = ((Task)n).getSubtasks();
	    while (e.hasMoreElements()) r += sumDuration((TaskBase)e.nextElement());
	    return r;
	}
	return((int)n.getCurrentDuration());
    }

    /**
     * Depth-first, first-child-first search for the leftmost method, the one to run next; null if
     * no method lies below.
     */
    Method findNextMethod(TaskBase supertask) {
	if (supertask instanceof Method) return((Method)supertask);
	Enumeration e = ((Task)supertask).getSubtasks();
	while (e.hasMoreElements()) {
	    TaskBase t = (TaskBase)e.nextElement();
	    Method m = findNextMethod(t);
	    if (m != null) return m;
	}
	return null;
    }

    /**
     * Mirror of findNextMethod that walks subtasks in reverse. It gives the last method to run,
     * whose location is where the task leaves the agent.
     */
    Method findLastMethod(TaskBase supertask) {
	if (supertask instanceof Method) return((Method)supertask);
	Enumeration e = new ReverseEnumeration(((Task)supertask).getSubtasks());
	while (e.hasMoreElements()) {
	    TaskBase t = (TaskBase)e.nextElement();
	    Method m = findLastMethod(t);
	    if (m != null) return m;
	}
	return null;
    }

    /**
     * If method n must run somewhere other than curloc, replaces it in its parent, at the same
     * position, with a new sequential task holding the move to n's location followed by n, and
     * returns that task. Otherwise it returns n unchanged.
     */
    TaskBase expandStructure(LocaleMap curloc, Method n) {
	if (curloc.getName().equals((String)n.getAttribute("location")))
	    return n;
	Task st = n.firstSupertask();
	int p = st.getSubtaskPosition(n);
	n.excise();
	Task nt;
	// Keeps labels unique by using the lowest free suffix: with task-X and task-X-1 present, the
	// new task is task-X-2.
	if (condstruct.findNode(new Task("task-"+n.getLabel(),null,null)) != null) {
	    int i;
	    for (i = 1; condstruct.findNode(new Task("task-"+n.getLabel()+"-"+i,null,null)) != null; i++);
	    nt = new Task("task-"+n.getLabel()+"-"+i,null,new SeqSumQAF(),0,0,0);
	}
	else 
	    nt = new Task("task-"+n.getLabel(),null,new SeqSumQAF(),0,0,0);
	TaskBase m = moveTo(curloc,(String)n.getAttribute("location"));
	nt.addSubtask(m);
	nt.addSubtask(n);
	st.insertSubtask(nt,p);
	return nt;
    }

    /**
     * Finds the leftmost method under current_task and splices in moves if it is elsewhere. It
     * then publishes the top-level task holding that method as a fresh objective structure and
     * starts the method unless an action with its label is already running. Does nothing when no
     * method is left.
     */
    void doNextTask() {
	Method n = null;
	if (current_task != null) n = findNextMethod(current_task);
	if (n != null) log.log("findNextMethod returned "+n.getLabel(),3,FAC_PS);
	else log.log("findNextMethod returned null",3,FAC_PS);

	if (n == null) return;

	// Expand some more if tasks need expanding

	if (!(currentlocation.getName().equals((String)n.getAttribute("location")))) {
	    TaskBase nt = expandStructure(currentlocation,n);
	    // When current_task was the method itself, it has been replaced in the tree, so follow the
	    // new wrapper.
	    if (n == current_task) current_task = nt;
	    // The wrapper starts with moves, so the next method is now the first move.
	    n = findNextMethod(current_task);
	}

	// Get at the topmost ancestor below cond-base

	TaskBase b = n;
	// Climb until b's parent is cond-base, so the whole top-level task, moves included, goes into
	// the objective structure.
	while (!(b.firstSupertask().getLabel().equals("cond-base"))
	    &&(b.firstSupertask() != null)) 
		b = b.firstSupertask();

	// Create an objective structure using this one method

	objstruct = new Taems("Objective-Taems-Structure",me);
	objstruct.addNode((TaskBase)b.clone());

//	Add new resources to the objective structure

	Enumeration rscs = condstruct.findNodes(new Resource());
	while (rscs.hasMoreElements()) objstruct.addNode((Resource)rscs.nextElement());

	log.log("handling new objective structure "+objstruct,1,FAC_PS);
	str.handleNewObjectiveStructure(objstruct,true);

	state.setProperty("ConTaemsTask",condstruct);

	// doNextTask can be reached from several events before a method completes, so a method already
	// among the executor's actions is not started again.
	Enumeration ea = execute.actions();
	while (ea.hasMoreElements()) {
	    Action a = (Action)ea.nextElement();
	    if (a.getName().equals(n.getLabel())) return;
	}
	execute.executeAction(new Action(n.getLabel()));
	return;
    }

    /**
     * Cancels every pending move action and leaves other actions running; used while waiting for a
     * map so the agent stops moving.
     */
    void fullStop() {
	Enumeration e = execute.actions();
	while (e.hasMoreElements()) {
	    Action a = (Action)e.nextElement();
	    if (a.getName().startsWith("really-move-to-")) 
		execute.cancelAction(a,"fullstop");
	}
	return;
    }

    boolean dothisfirst = true;
    /**
     * Last AcceptContract event fired by commitmentReceived; the next pulse clears it.
     */
    CoordinateEvent coordev = null;

    /**
     * The first call builds the subjective and conditional structures, makes this agent the owner
     * of every subjective node, reads the starting locale and its links, and starts work under
     * cond-base. Each call made while wandering with no request outstanding asks every other
     * Delivery agent present for a map, and halts moves if any was asked.
     */
    public void pulse() {
	log.log("Problem solver got pulse", 4, FAC_PS);
	if (dothisfirst == true) {
	    me = new Agent((String)state.getProperty("Name"));
	    substruct = str.makeSubjectiveStructure(true);
	    condstruct = str.makeConditionalStructure(true);
	    objstruct = new Taems("Objective Taems Structure",me);
	    objstruct.addNode(condstruct.findNode(new Task("cond-base",null,null)));
	    Enumeration e = substruct.findNodes(new Node());
	    while (e.hasMoreElements()) {
		Node n = (Node)e.nextElement();
		n.setAgent(me);
	    }
	    log.log(substruct.toString(),4,FAC_PS);
	    currentlocation = new LocaleMap((String)sensor.readSensorData("Location","String"));
	    condbase = (Task)condstruct.findNode(new Task("cond-base",null,null));
	    currentlocation.orientPosition();
	    current_task = (Task)condstruct.findNode(new Task("cond-base",null,null));
	    doNextTask();
	    dothisfirst = false;
	}
	if (coordev != null) {
	    coordev = null;
	}
	if (wandering && (!waiting_for_map)) {
	    String s = (String)sensor.readSensorData("LocalAgents","String");
	    StringTokenizer st = new StringTokenizer(s);
	    while (st.hasMoreElements()) {
		String a = (String)st.nextElement();
		if (a.startsWith("Delivery") &&
		    (!(a.equals((String)state.getProperty("Name"))))) {
		    KQMLMessage k = new KQMLMessage("ask", "(for_map)", a);
		    communicate.sendMessage(k);
		    waiting_for_map = true;
		}
	    }
	    if (waiting_for_map) fullStop();
	    return;
	}
    }

    public void end() {
	log.log("Problem solver ending", 3, FAC_PS);
    }

    public void reset() {
	log.log("Problem solver reset", 3, FAC_PS);
    }

    public void messageSent(MessageEvent e) { }

/*
    There are some special ask and tell messages we listen to here

    (ask	:sender X
		:receiver Y
		:content  (for_map)
    )
*/

    public void messageReceived(MessageEvent e) {
	// Only connections of type 1 are handled.
	if (e.getConnection().getType() != 1) return;
	KQMLMessage m = (KQMLMessage)e.getMessage();
	String perf = m.getPerformative();
	// A map request is answered with this agent's locale graph, printed starting from the current
	// location.
	if (perf.equalsIgnoreCase("ask") && m.contentWord().equalsIgnoreCase("for_map")) {
	    // should check for fairness ...
	    KQMLMessage map = new KQMLMessage("tell","(map "+currentlocation.toString()+")",m.getSourceAddr());
	    communicate.sendMessage(map);
	}
	if (perf.equalsIgnoreCase("tell") && m.contentWord().equalsIgnoreCase("map")) {
	    // should check if this is from current location
	    LocaleMap lm = currentlocation;
	    LocaleMap ll = currentlocation;
	    // Tokens starting with "(" switch the node being described, looked up from the previous
	    // node. The other tokens are its links, added both ways, the last one with a trailing ")".
	    StringTokenizer st = new StringTokenizer(m.contentData());
	    while (st.hasMoreElements()) {
		String el = (String)st.nextElement();
		if (el.startsWith("(")) {
		    el = el.substring(1);
		    lm = lm.lookup(el);
		    if (lm == null) lm = new LocaleMap(el);
		    continue;
		}
		if (el.endsWith(")")) el = el.substring(0,el.length()-1);
		ll = lm.lookup(el);
		if (ll == null) ll = new LocaleMap(el);
		lm.addLink(ll);
		ll.addLink(lm);
	    }
	    // A reply ends the wait: resume work now that more destinations may be on the map, and
	    // stop wandering.
	    if (waiting_for_map) {
		doNextTask();
		wandering = false;
		waiting_for_map = false;
	    }
	    return;
	}
    }

    public void actionStarted(ActionEvent e) {
    }

    public void actionAborted(ActionEvent e) {
    }

    /**
     * An unload reports its contract done, and a move updates the current locale. The finished
     * method is then cut from the tree before the next one starts.
     */
    public void actionCompleted(ActionEvent e) {
	Action a = e.getAction();
	if (a.getName().startsWith(me.getLabel()+"-Unload-")) { // if we just unloaded
	    // The unload method carries the coordination ID stored by commitmentAccepted, which links
	    // this report to its contract.
	    Method m = (Method)condstruct.findNode(new Method(a.getName(),null));
	    CoordinateEvent ce = new CoordinateEvent(this,"ContractCompleted",
		CoordinateEvent.POSED,new Taems());
	    ce.setCoordinateID((Long)m.getAttribute("coordinateID"));
	    log.log("Sending out "+ce,2,FAC_PS);
	    startFireEvent(ce);
	}
	if (a.getName().startsWith("really-move-to-")) {
	    // reset location in abstract desc. and renew sensor data
	    String mt = a.getName().substring("really-move-to-".length());
	    // The move target is taken from the action label's suffix; moveTo only creates moves to
	    // locales on known paths, so lookup finds it.
	    state.setProperty("Location",mt);
	    currentlocation = currentlocation.lookup(mt);
	    // On first arrival, reads the new locale's links, which grows the map.
	    currentlocation.orientPosition();
	}
//	Excise the current and associated tasks
	TaskBase m = findNextMethod(current_task);
	// Only the method that was next is removed. Each parent left empty is then removed too,
	// stopping at cond-base.
	if (a.getName().equals(m.getLabel())) {
	    Task n = m.firstSupertask();
	    m.excise();
	    while ((n.numSubtasks() == 0)&&(!(n.getLabel().equals("cond-base")))) {
		// m is reused to hold the parent before n is detached.
		m = n.firstSupertask();
		n.excise();
		n = (Task)m;
	    }
	}
	doNextTask();
	state.setProperty("ConTaemsTask",condstruct);
    }

    /**
     * Commitments offered by commitmentReceived, keyed by ID, so a confirmation can find the offer
     * it accepts.
     */
    Hashtable commitmenttable = new Hashtable();

    /**
     * Dispatches coordination events by type; other types are ignored.
     */
    public void coordinateEventReceived(CoordinateEvent ce) {
	log.log("Okay, ce type is "+ce.getType(),0,FAC_PS);
        if (ce.getType().equals("GetContract")) commitmentReceived(ce);
	if (ce.getType().equals("ConfirmBid")) commitmentAccepted(ce);
	if (ce.getType().equals("CancelBid")) commitmentRejected(ce);
    }

    public void coordinateEventSent(CoordinateEvent x) {}
    public void commitmentPosed(CoordinateEvent e) {}

    /**
     * On confirmation of an offered commitment, adds a sequential Ship task under cond-base: load
     * at from_locale, then ship and unload at to_locale. The work starts at once if nothing is
     * executing. Unknown IDs are ignored.
     */
    public void commitmentAccepted(CoordinateEvent e) {
	Commitment com;
	if ((com = (Commitment)commitmenttable.get(new Long(e.getTaems().getCommitment().getID()))) != null) {
	    log.log(condstruct.toString(),2,FAC_PS);
	    condbase = (Task)condstruct.findNode(new Task("cond-base",null,null));
	    String rsc = (String)com.getAttribute("resource");
	    Task ta = new Task(me.getLabel()+"-Ship-"+rsc+"-from-"+com.getAttribute("from_locale")+
		"-to-"+com.getAttribute("to_locale"),me, new SeqSumQAF());
	    Method load = new Method(me.getLabel()+"-Load-"+rsc,me);
	    Method ship = new Method(me.getLabel()+"-Ship-"+rsc,me);
	    Method unload = new Method(me.getLabel()+"-Unload-"+rsc,me);
	    load.addOutcome(new Outcome("o1",new Distribution(10.0,1.0),
		new Distribution(5.0,1.0),new Distribution(10.0,1.0),1.0f));
	    ship.addOutcome(new Outcome("o1",new Distribution(10.0,1.0),
		new Distribution(1.0,1.0),new Distribution(10.0,1.0),1.0f));
	    unload.addOutcome(new Outcome("o1",new Distribution(10.0,1.0),
		new Distribution(5.0,1.0),new Distribution(10.0,1.0),1.0f));
//	    Note hack hack in location for ship here
	    float quant = ((Float)com.getAttribute("quantity")).intValue();
	    // Loading consumes and unloading produces the contract quantity of the resource; quant was
	    // truncated to a whole number, so 2.7 becomes 2.0.
	    load.addInterrelationship(new ConsumesInterrelationship(
		me.getLabel()+"-load-"+rsc,me,new Distribution(quant,1.0),"duration_independent"),
		null,condstruct.findNode(new Resource(rsc,null)));
	    unload.addInterrelationship(new ProducesInterrelationship(
		me.getLabel()+"-unload-"+rsc,me,new Distribution(quant,1.0),"duration_independent"),
		null,condstruct.findNode(new Resource(rsc,null)));
	    load.setAttribute("location",
		com.getAttribute("from_locale"));
	    ship.setAttribute("location",
		com.getAttribute("to_locale"));
	    unload.setAttribute("location",
		com.getAttribute("to_locale"));
	    // Read back in actionCompleted to report this contract finished.
	    unload.setAttribute("coordinateID",new Long(com.getID()));
	    ta.addSubtask(load);
	    ta.addSubtask(ship);
	    ta.addSubtask(unload);
	    condbase.addSubtask(ta);
	    if (!execute.isExecuting())
		doNextTask();
	    state.setProperty("ConTaemsTask",condstruct);
	}
    }

    public void commitmentRejected(CoordinateEvent e) { }

    public void commitmentCanceled(CoordinateEvent e) { }

    /**
     * Answers a contract offer for a task found in the subjective structure. The earliest start is
     * the current time plus the duration of all queued work, and the deadline adds the task's own
     * duration. At time 100, with 30 queued and a task 20 long, the window is 130 to 150. The
     * offer is fired as AcceptContract under the incoming coordination ID.
     */
    public void commitmentReceived(CoordinateEvent e) {
	log.log("looking for "+(new TaskBase(e.getTaems().getCommitment().getTask().getLabel(),null)).toString(),1,FAC_PS);
	TaskBase ct;
	if ((ct = (TaskBase)substruct.findNode(new TaskBase(e.getTaems().getCommitment().getTask().getLabel(),null))) != null) {
	    int dur = 0;
	    if (current_task != null) {
		Enumeration en = condbase.getSubtasks();
		// Walks the queued work in order: methods directly under cond-base get their moves spliced
		// in, so their travel is counted. The locale advances to where each child leaves the
		// agent.
		LocaleMap curloc = currentlocation;
		while (en.hasMoreElements()) {
		    TaskBase tb = (TaskBase)en.nextElement();
		    if (tb instanceof Method) {
			expandStructure(curloc,(Method)tb);
			curloc = curloc.lookup((String)tb.getAttribute("location"));
			continue;
		    }
		    curloc = curloc.lookup((String)findLastMethod(tb).getAttribute("location"));
		}
		dur = sumDuration(condbase);
	    }
	    Commitment c = (Commitment)e.getTaems().getCommitment().clone();
	    execute.actions();
	    c.setEarliestStartTime(((Integer)state.getProperty("Time")).intValue()+dur);
	    c.setDeadline(((Integer)state.getProperty("Time")).intValue()+dur+(int)ct.getCurrentDuration());
	    c.setType("Accept");
	    // The reply goes back to the offering agent and comes from this one.
	    c.setToAgent(c.getFromAgent());
	    c.setFromAgent(me);
	    Taems t = new Taems();
	    t.addCommitment(c);
	    coordev = new CoordinateEvent(this,"AcceptContract",CoordinateEvent.POSED,t);
	    coordev.setCoordinateID(e.getCoordinateID()); // need to have a record of coordID, edge pairs

	    log.log("we come in peace:"+e.getCoordinateID(),1,FAC_PS);
	    log.log("Firing a CoordinateEvent, "+coordev.toString(),1,FAC_PS);
	    startFireEvent(coordev);
	    // Stored under the clone's ID, which commitmentAccepted looks up.
	    commitmenttable.put(new Long(c.getID()),c);
	}
    }
}
