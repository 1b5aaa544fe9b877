/*
 * Agent component that reads log files line by line and hands each line to the active
 * LogViewerFilter objects, which keep entries keyed by agent and time. The entries are shown in a
 * ViewerFrame that opens on a mouse click. Each file is opened once, and its BufferedReader and
 * line count are kept in two maps, so the next parse carries on where the last one stopped. A
 * LogfileReaderThread repeats this periodically while the window is visible. Adding or activating
 * a filter closes all readers and reparses every file for that filter alone. Most methods log
 * through log and FAC_LOGVIEW, so init must run first.
 */
package agent.simplest;

import agent.base.AgentComponent;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import utilities.SafeEnumeration;

/**
 * Log Viewer
 *
 * Properties:
 *		LogFilters (Vector) : a list of LogViewerFilter class names
 *		Logfiles (Vector) : a list of logfiles
 *		LogViewerUpdate (int) : time in milliseconds between refreshes, default 2000
 *		LogViewerRead (boolean) : automatic reading behavior, default true
 *
 */

public class LogViewer extends AgentComponent implements PropertyEventListener, MouseListener {

	static final long serialVersionUID = 1234567890L;

	/**
	 * Static, so it is shared by every LogViewer; init sets it from the Log component.
	 */
	protected static int FAC_LOGVIEW;
	protected Log log;
	protected State state;
	protected ViewerFrame window;
	/**
	 * logfiles lists tracked file names; logfilereaders maps a name to an open reader positioned
	 * after the last line read; logfilelines maps a name to the count of lines read so far.
	 * parseLogfile expects a count whenever a reader exists, so the two maps are filled and
	 * cleared together.
	 */
	protected Vector logfiles = new Vector();
	protected Hashtable logfilereaders = new Hashtable();
	protected Hashtable logfilelines = new Hashtable();
	protected Vector filters = new Vector();
	protected float timemultiplier = 1.0F;
	protected int start = 0;
	protected int finish = 0;

	/**
	 * Fixed eight-colour palette. colorset mixes two kinds of keys: a label String maps to its
	 * palette index, and a palette Color maps to how many labels have been given it.
	 */
	protected static Color[] colors = new Color[8];
	protected static Hashtable colorset = new Hashtable();
	protected boolean standalone = false;

	protected LogfileReaderThread reader = null;

	public final static String LOGFILES = "Logfiles";
	public final static String LOGFILTERS = "LogFilters";
	public final static String LOGVIEWERUPDATE = "LogViewerUpdate";
	public final static String LOGVIEWERREAD = "LogViewerRead";
	public final static String LOGSCALE = "LogScale";

	static {
		colors[0] = new Color(255, 0, 0);		//red
		colors[1] = new Color(0, 153, 0);		//dark green
		colors[2] = new Color(0, 0, 255);		//blue
		colors[3] = new Color(153, 0, 204);		//purple
		colors[4] = new Color(102, 102, 0);		//dark yellow
		colors[5] = new Color(204, 102, 0);		//dark orange
		colors[6] = new Color(255, 51, 255);	//pink
		colors[7] = new Color(102, 102, 153);	//dark blue
	}
	
	/**
	 * Registers the Log and State dependencies and the four parameters with their defaults, and
	 * makes the component its own mouse listener.
	 */
	public LogViewer() {
		addDependency("Log");
		addDependency("State");

		// property info
		State.addParameterInfo(LOGFILES, "Vector", "List of the logfiles to be viewed, these are automatically opened when the component starts", new Vector());
		State.addParameterInfo(LOGFILTERS, "Vector", "List of the log filters to be added", new Vector());
		State.addParameterInfo(LOGVIEWERUPDATE, "Integer", "Time delay between log viewer continuous read updates", new Integer(2000));
		State.addParameterInfo(LOGVIEWERREAD, "Boolean", "If true, continuous reading of log files is enabled", Boolean.TRUE);
		
		addMouseListener(this);
	}

	/**
	 * inherited from AgentComponent
 	 *
	 * obtains all the components dependencies
	 * called when the agent is started
	 **/
	public void init() {
		// get component references
		log = (Log) State.findComponent("Log");
		FAC_LOGVIEW = log.getFacilityID(this);
		state = (State) State.findComponent("State");
		state.addPropertyEventListener(this);
		
		// The cast expects LogViewerRead to hold a Boolean; with the default TRUE, the periodic
		// reader starts here.
		boolean read = ((Boolean) state.getProperty(LOGVIEWERREAD)).booleanValue();
		if(read)
			startReader();

		// parent class
		super.init();
	}

	/**
	 * inherited from AgentComponent
	 *
	 * this method is called for each pulse of the agent.
	 */
	public void pulse() { }

	public void reset() { }

	/**
	 * Returns the smallest first time key over every agent map of every filter. For example, maps
	 * starting at 120 and 95 give 95. With no entries at all, it returns Integer.MAX_VALUE.
	 */
	public int getStartTime() {
		int low = Integer.MAX_VALUE;
		Enumeration e = getFilters();

		while(e.hasMoreElements()) {
			LogViewerFilter f = (LogViewerFilter) e.nextElement();

			if(f.getNumAgents() > 0) {
				Iterator ie = f.getEntryAgents();				
				while(ie.hasNext()) {			
					TreeMap t = f.getEntries((String) ie.next());
										
					if(t.isEmpty())
						continue;
						
					int i = ((Integer) t.firstKey()).intValue();
						
					if(i < low)
						low = i;
				}
			}
		}
		
		return(low);
	}
	
	/**
	 * Mirror of getStartTime, using each map's last key; returns Integer.MIN_VALUE when no filter
	 * holds entries.
	 */
	public int getFinishTime() {
		int hi = Integer.MIN_VALUE;
		Enumeration e = getFilters();
		while(e.hasMoreElements()) {
			LogViewerFilter f = (LogViewerFilter) e.nextElement();
			if(f.getNumAgents() > 0) {
				Iterator ie = f.getEntryAgents();				
				while(ie.hasNext()) {			
					TreeMap t = f.getEntries((String) ie.next());						
					if(t.isEmpty())
						continue;
						
					int i = ((Integer) t.lastKey()).intValue();					
					if(i > hi)
						hi = i;
				}
			}
		}
		return(hi);
	}
	
	/**
	 * Does nothing if a reader thread exists; menus are refreshed so they can reflect the reader
	 * state.
	 */
	public synchronized void startReader()
	{
		if(readerIsActive())
			return;

		reader = new LogfileReaderThread(this);
		reader.start();
		
		if(window != null)
			window.updateMenus();
	}
	
	/**
	 * Only flags the thread and drops the reference. A thread asleep at that moment still wakes
	 * and may run one more parse pass before it sees alive = false and ends.
	 */
	public synchronized void stopReader()
	{
		if(!readerIsActive())
			return;
			
		reader.alive = false;
		reader = null;

		if(window != null)
			window.updateMenus();
	}

	/**
	 * Background loop that sleeps, then feeds new lines of every open file to the active filters
	 * while the viewer window is shown.
	 */
	static class LogfileReaderThread extends Thread {
		public volatile boolean alive;
		private final LogViewer viewer;

		LogfileReaderThread(LogViewer viewer) 
		{
			this.viewer = viewer;
			alive = true;
		}
		
		public void run() 
		{
			// The interval is read once, so a later change to LogViewerUpdate only affects a newly
			// started reader.
			int sleep = ((Integer) viewer.state.getProperty(LOGVIEWERUPDATE)).intValue();
			
			while(alive) {

				try {
					// An interrupt only ends the sleep early; the loop carries on.
					Thread.currentThread().sleep(sleep);
				}
				catch(InterruptedException ex) {
				}

				if(viewer.window != null && viewer.window.isVisible()) {
					Enumeration e = new SafeEnumeration(viewer.logfilereaders.keys());
					while(e.hasMoreElements()) {
						// Reset per file, so the display is redrawn after each file that gained
						// lines.
						int total = 0;
						String filename = (String) e.nextElement();
						
						// A file removed after the snapshot was taken is skipped rather than
						// reopened; the viewer is locked as it is while files and filters change.
						synchronized(viewer) {
							if(viewer.logfilereaders.containsKey(filename))
								total += viewer.parseLogfile(filename, null, false);
						}

						if(total > 0 && viewer.window != null)
							viewer.window.updateDisplay();
					}
				}
			}
		}
	}


	public boolean readerIsActive() { return(reader != null); }

	public synchronized void parseAllLogfiles(LogViewerFilter filter) {

		dropAllReaders();

		Enumeration en = getLogfiles();
		while(en.hasMoreElements())	{
			String filename = (String) en.nextElement();
			parseLogfile(filename, filter, true);
		}
	}

	/**
	 * Returns how many new lines were read in this call, or 0 on any IOException. A missing file
	 * and a read error both log the "not found" message.
	 */
	public synchronized int parseLogfile(String filename, LogViewerFilter filter, boolean verbose) {
		int linenum = 0, start;

		try
		{		
			BufferedReader br;
			String line;
			LogViewerFilter[] fs = null;
			
			if(filter == null) {
				
				// Inactive filters take a null slot, so the line loop skips them.
				fs = new LogViewerFilter[filters.size()];
			
				for(int i = 0; i < fs.length; i++) {
					LogViewerFilter f = (LogViewerFilter) filters.elementAt(i);			 
					fs[i] = f.isActive() ? f : null;
				}
			}
			else {
				fs = new LogViewerFilter[1];
				fs[0] = filter;
			}
		
			// A known file continues with its stored reader and line count, so only lines appended
			// since the last call are read.
			if(logfilereaders.containsKey(filename)) {
				br = (BufferedReader) logfilereaders.get(filename);
				linenum = ((Integer) logfilelines.get(filename)).intValue();
			}
			else {
				FileReader fr = new FileReader(filename); 
				br = new BufferedReader(fr);
				logfilereaders.put(filename, br);
			}

			start = linenum;
			// These defaults reset on each call. A matching line with no time or agent takes those
			// of the previous matching line in this call, or 0 and "???" if there is none yet. The
			// values carry over between filters.
			String lasttime = "0";
			String lastagent = "???";

			while((line = br.readLine()) != null) {

				// With verbose set, progress is logged every 500 lines read, at line indexes 500,
				// 1000 and so on, counted from the start of the file.
				if(linenum > 0 && linenum % 500 == 0 && verbose)
					log.log("Read line " + linenum, 3, FAC_LOGVIEW);

				// A line may match several filters and is then added to each.
				for(int i = 0; i < fs.length; i++) {
	
					if(fs[i] != null && fs[i].isMyLogEntry(line)) {
						String time = fs[i].getTime(line);
						
						if(time == null)
							time = lasttime;
							
						lasttime = time;
						
						String agent = fs[i].getAgent(line);

						if(agent == null)
							agent = lastagent;

						lastagent = agent;
					
						// A time that is not a number (or too large for an int) leaves the line out.
						try {
							fs[i].addEntry(Integer.valueOf(time), agent, new LogViewerEntry(filename, linenum, line));
						}
						catch(NumberFormatException ex) { }
						
					}
				}

				linenum++;
			}

			// The count is only stored when lines were read. For example, 1200 stored lines and
			// 1250 now gives a result of 50.
			if(start != linenum) {
				logfilelines.put(filename, new Integer(linenum));
				if(verbose)
					log.log("Done parsing " + filename + " - " + (linenum - start) + " lines read", 2, FAC_LOGVIEW);
			}
		}
		catch(IOException e) {
			log.log("Logfile " + filename + " not found.", 1, FAC_LOGVIEW);
			return(0);
		}

		return(linenum - start);
	}

	public Enumeration getLogfiles() {
		return(logfiles.elements());
	}
	
	public boolean hasLogfile(String filename) {
		Enumeration e = logfiles.elements();

		while(e.hasMoreElements()) {
			if(filename.equals(e.nextElement()))
				return true;
		}
	
		return false;
	}
	
	/**
	 * A file is tracked only if its first parse reads at least one line. Otherwise, whatever that
	 * parse left behind is cleared, so empty or missing files are not kept.
	 */
	public void addLogfile(String filename) {
		log.log("Adding logfile " + filename, 2, FAC_LOGVIEW);

		if(!hasLogfile(filename))
		{
			if(parseLogfile(filename, null, true) > 0) {
				logfiles.add(filename);

				if(window != null)
					window.updateMenus();
			}
			else {
				clearLogfileData(filename);
			}
		}
		else
			log.log("Logfile " + filename
										+ " not added, it is already being tracked", 1, FAC_LOGVIEW);
	}
	
	/**
	 * Clears the file's reader, line count and filter entries before dropping its name.
	 */
	public void removeLogfile(String filename)
	{
		log.log("Removing logfile " + filename, 2, FAC_LOGVIEW);

		if(hasLogfile(filename))
		{
			clearLogfileData(filename);
			logfiles.remove(filename);
			
			if(window != null)
				window.updateMenus();
		}
		else
			log.log("Logfile " + filename
										+ " not removed, it is not being tracked", 1, FAC_LOGVIEW);
	}

	public void removeAllLogfiles() {

		// iterate over a copy, since removeLogfile modifies the list
		Enumeration en = new Vector(logfiles).elements();
		
		while(en.hasMoreElements())	{
			String filename = (String) en.nextElement();
			removeLogfile(filename);
		}
	}
	
	public synchronized void clearAllLogfileData() {
		Enumeration e = getFilters();
		
		while(e.hasMoreElements()) {
			LogViewerFilter f = (LogViewerFilter) e.nextElement();
			f.clearAllEntries();
			dropAllReaders();
		}
		
		if(window != null)
			window.updateDisplay();
	}
	
	/**
	 * Closes and forgets the file's reader and line count. It then walks every filter's agent maps
	 * and removes entries whose source is this file, holding the filter's monitor while doing so.
	 */
	public synchronized void clearLogfileData(String filename) {

		log.log("Clearing data from " + filename, 2, FAC_LOGVIEW);

		closeReader(logfilereaders.remove(filename));
		logfilelines.remove(filename);

		Enumeration e = getFilters();

		while(e.hasMoreElements())
		{
			LogViewerFilter f = (LogViewerFilter) e.nextElement();
			
			synchronized(f)
			{
				Iterator ie = f.getEntryAgents();
			
				while(ie.hasNext())
				{
					String agent = (String) ie.next();
					TreeMap t = f.getEntries(agent);
										
					Iterator i = t.keySet().iterator();
				
					while(i.hasNext())
					{
						Integer time = (Integer) i.next();
						Vector v = f.getEntry(time, agent);

						Enumeration en = new SafeEnumeration(v.elements());
						while(en.hasMoreElements())
						{
							LogViewerEntry le = (LogViewerEntry) en.nextElement();
							
							// When clearEntry returns true, the time key is removed through the
							// iterator, which is the only way to change a TreeMap during
							// iteration, and the rest of that slot is skipped.
							if(le.getSource().equals(filename) && f.clearEntry(time, agent, le))
							{
								i.remove();
								break;
							}
						}
					}
				}
			}
		}
		
		if(window != null)
			window.updateDisplay();
	}
	
	/**
	 * Closes and drops every logfile reader, so each file is read again from its first line.
	 */
	protected void dropAllReaders() {
		for(Enumeration r = logfilereaders.elements(); r.hasMoreElements();)
			closeReader(r.nextElement());
		logfilereaders.clear();
		logfilelines.clear();
	}

	/**
	 * Closes a logfile reader taken out of logfilereaders; null (no reader) is ignored.
	 */
	protected void closeReader(Object br) {
		try {
			if(br != null)
				((BufferedReader) br).close();
		}
		catch(IOException e) { }
	}

	public Enumeration getFilters() {
		return(filters.elements());
	}
	
	/**
	 * Matches by label rather than by instance, so a second filter with an existing label is
	 * refused.
	 */
	public boolean hasFilter(LogViewerFilter f) {
		Enumeration e = getFilters();

		while(e.hasMoreElements()) {
			if(f.getLabel().equals(((LogViewerFilter) e.nextElement()).getLabel()))
				return true;
		}
	
		return false;
	}
	
	/**
	 * Creates the filter by reflection, which needs a public no-argument constructor. The new
	 * instance is returned even when addFilter declines it as a duplicate; failures are logged and
	 * return null.
	 */
	public LogViewerFilter addFilter(String fname) {

		try {
			Class c = Class.forName(fname);
			Object o = c.newInstance();
			
			if(o instanceof LogViewerFilter) {
				addFilter((LogViewerFilter) o);
				return (LogViewerFilter) o;
			}
			else
				log.log("Error: Class " + fname + " is not a LogViewerFilter", 0, FAC_LOGVIEW);
		}
		catch(Exception ex) {
			log.log("Error: Could not instantiate class " + fname + "\n" + ex, 0, FAC_LOGVIEW);
		}
			
		return null;
	}	

	/**
	 * Links the filter to this viewer; an active filter is at once fed every tracked file.
	 */
	public void addFilter(LogViewerFilter f) {

		log.log("Adding filter " + f.getLabel(), 2, FAC_LOGVIEW);

		if(!hasFilter(f))
		{
			filters.add(f);
			f.setLogViewer(this);
			if(f.isActive())
				parseAllLogfiles(f);
			
			if(window != null)
				window.updateMenus();
		}
		else
			log.log("Filter " + f.getLabel()
										+ " not added, it is already present", 1, FAC_LOGVIEW);
	}

	/**
	 * Deactivating the filter also clears its entries.
	 */
	public void removeFilter(LogViewerFilter f)
	{
		log.log("Removing filter " + f.getLabel(), 2, FAC_LOGVIEW);

		if(hasFilter(f))
		{
			filters.remove(f);
			f.setLogViewer(null);
			deactivateFilter(f);
			
			if(window != null)
				window.updateMenus();
		}
		else
			log.log("Filter " + f.getLabel()
										+ " not removed, it is not present", 1, FAC_LOGVIEW);
	}

	/**
	 * Returns the first filter whose label equals the given one, or null; label must not be null.
	 */
	public LogViewerFilter findFilter(String label) {

		Enumeration e = getFilters();

		while(e.hasMoreElements()) {
			LogViewerFilter f = (LogViewerFilter) e.nextElement();
			if(label.equals(f.getLabel()))
				return f;
		}

		return null;
	}

	/**
	 * Activation reparses all files for this filter, which closes and reopens every reader.
	 */
	public void activateFilter(LogViewerFilter f)
	{
		if (f.isActive())
		 	return;

		f.setActive(true);
		parseAllLogfiles(f);
	 
		if(window != null)
			window.updateMenus();
 	}
 
	/**
	 * Entries are cleared, so a later activation rebuilds them from the files.
	 */
	public void deactivateFilter(LogViewerFilter f)
	{
		if (!f.isActive())
			return;
			
		f.setActive(false);
		f.clearAllEntries();

	    if(window != null)
			window.updateMenus();
	}
	
	/**
	 * Valid indexes are 0 to 7.
	 */
	public static Color getColor(int i) {
		return colors[i];
	}
	
	public void setTimeMultiplier(float t) {
		timemultiplier = t;
	}

	public float getTimeMultiplier() {
		return(timemultiplier);
	}

	/**
	 * Gives each label a colour that stays fixed once chosen. For a new label it picks the first
	 * palette slot used less than the slot before it, or slot 0 if none is, so colours go round in
	 * turn. With all counts at 0 the first label gets 0; the next finds count 1 then 0 and gets 1.
	 * Once all eight slots are used once, the next label gets 0 again.
	 */
	public static Color getColor(String s) {

		Integer color = (Integer) colorset.get(s);

		if(color != null) {
			return colors[color.intValue()];
		}
		else {
			color = new Integer(0);

			for(int i = 0; i < colors.length - 1; i++) {
				
				Integer count = (Integer) colorset.get(colors[i]);
				
				if(count == null) {
					count = new Integer(0);
					colorset.put(colors[i], count);
				}

				Integer nextcount = (Integer) colorset.get(colors[i +1]);

				if(nextcount == null) {
					nextcount = new Integer(0);
					colorset.put(colors[i + 1], nextcount);
				}

				if(nextcount.intValue() < count.intValue()) {
					color = new Integer(i + 1);
					break;
				}
			}
			
			Integer count = (Integer) colorset.get(colors[color.intValue()]);
			colorset.put(colors[color.intValue()], new Integer(count.intValue() + 1));

			colorset.put(s, color);
		}

		return colors[color.intValue()];
	}
	
	/**
	 * Keys are compared ignoring case. A new Logfiles list replaces the tracked files entirely,
	 * while LogFilters only adds filters and keeps those already present.
	 */
	public void propertyChanged(PropertyEvent e)
	{
		String key = e.getKey().toString();

		if(key.equalsIgnoreCase(LOGFILES)) {

			removeAllLogfiles();
			Vector v = (Vector) e.getProperty();
			
			if(v != null) {
				Enumeration en = v.elements();
				
				while(en.hasMoreElements())
					addLogfile((String) en.nextElement());
			}
		}
		else if(key.equalsIgnoreCase(LOGFILTERS)) {
			Vector v = (Vector) e.getProperty();
			
			if(v != null) {
				Enumeration en = v.elements();
				
				while(en.hasMoreElements())
					addFilter((String) en.nextElement());
			}
		}
	}

	/**
	 * New properties are handled exactly like changed ones.
	 */
	public void propertyAdded(PropertyEvent e) {
		propertyChanged(e);
	}
	
	public void propertyRemoved(PropertyEvent e) { }

	public boolean hasClickAction() { return true; }

	/**
	 * Creates the 640x400 window on first use and registers it with a WindowManager if one exists;
	 * later calls only show it again. The event is not read, so main passes null.
	 */
	public void handleMouseEvent(MouseEvent e) {

		if(window == null) {
			window = new ViewerFrame(this);		
			window.setSize(640, 400);
			
			if(State.hasComponent("WindowManager")) {
				WindowManager wm = (WindowManager) State.findComponent("WindowManager");
				wm.addWindow(window);
			}
		}
		
		window.setVisible(true);
	}

	public void mouseClicked(MouseEvent e) { handleMouseEvent(e); }
	/**
	 * Press and click both show the window; it is still created only once.
	 */
	public void mousePressed(MouseEvent e) { handleMouseEvent(e); }
	public void mouseReleased(MouseEvent e) { }
	public void mouseDragged(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }
	public void mouseMoved(MouseEvent e) { }

	/**
	 * Builds a standalone agent from the basic components and configures it. A failed dependency
	 * is logged and startup continues. Then it applies the arguments in order and opens the
	 * window.
	 */
	public static void main(String[] argv) {
		Control control = new Control(false);
		Log log = new Log();
		State state = new State();
		LogViewer viewer = new LogViewer();
		Communicate comms = new Communicate();
		Execute exec = new Execute();

		viewer.standalone = true;
		state.setProperty("Name", "LogView");

		try {
			control.setupComponents();
		}
		catch(DependencyFailedException ex) {
			log.log(ex, 0, FAC_LOGVIEW);
		}

		log.setLogLevel(FAC_LOGVIEW, 3);
		log.setLogLevel(2);

		// -h prints usage and keeps going; -t, -f and -l consume the next argument; any other
		// argument is taken as a log file. A -t value that is not a number throws
		// NumberFormatException.
		for(int i = 0; i < argv.length; i++) {
			
			if(argv[i].equals("-h")) {
				System.err.println("usage: LogViewer [-t <time multiplier>] [-f class.LogFilter] [-l class.LogFilter] [logfiles]");
			}
			else if(argv[i].equals("-t")) {
				i++;
				if(argv.length > i)
					viewer.setTimeMultiplier(Float.parseFloat(argv[i]));
				else
					log.log("Error: Filter time multiplier must follow -t", 0, FAC_LOGVIEW);
			}
			else if(argv[i].equals("-f")) {
				i++;
				if(argv.length > i) {
					viewer.addFilter(argv[i]);
				}
				else
					log.log("Error: Filter class name must follow -f", 0, FAC_LOGVIEW);
			}
			else if(argv[i].equals("-l")) {
				i++;
				if(argv.length > i) {
					LogViewerFilter f = viewer.addFilter(argv[i]);
					
					if(f == null)
						f = viewer.findFilter(argv[i]);
						
					if(f != null) {
						log.log("Deactivating " + f.getLabel(), 3, FAC_LOGVIEW);
						viewer.deactivateFilter(f);
					}
				}
				else
					log.log("Error: Filter class name must follow -l", 0, FAC_LOGVIEW);
			}
			else {
				viewer.addLogfile(argv[i]);
			}
		}
		
		viewer.mouseClicked(null);
	}
}
