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
import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import utilities.Connection;
import utilities.KQMLMessage;
import utilities.LengthPrefixMessage;
import utilities.Message;

/**
 * Communicate 
 *
 * Handles the communication for the agent, that is opening and closing
 * connections, sending and receiving messages.
 * 
 * <P> Requires: Log, State, Control
 *
 */
public class Communicate extends AgentComponent implements PropertyEventListener, Runnable, MouseListener {
  static final long serialVersionUID = 1234567890L;
  protected static final int RECIEVE_DELAY = 50;

  /** Log entry type for new sequence is <B>"sequence"</B> */
  public static final String SEQUENCE = "sequence";

  /** Listeners for message events */
  protected ListenerVector listeners = new ListenerVector();
  
  /** Socket for listening for incoming connections */
  protected transient ServerSocket servsocket;
  /** Queue for outgoing message */
  protected transient Vector oqueue;
  /** Queue for incoming messages */
  protected transient Vector iqueue;

  /** Stores all active connections */
  protected transient Vector connections = new Vector();

  /** Number of threads that have entered run() */
  protected transient int thread = 0;
  
  /** Facility code in Log */
  protected int FAC_COM;

  /** 
   * Mapping of remote agent names to host:port addresses
   */
  protected Hashtable remotes = new Hashtable();

  /**
   * The thread that receives messages
   */
  protected Thread recv;

  /**
   * The thread that listens for accepting new connections
   */
  protected Thread acpt;

  private PopupMenu menu = new PopupMenu("Communicate");
  
  /** Pointer to the Log class */
  protected Log log;
  /** Pointer to the State class */
  protected State state;
  /** Pointer to the Control class */
  protected Control control;
  
  private String remoteaddr = null;
  private int remoteport = -1;
  private int serverport = -1;
  
  /** Number of messages sent */
  protected int send = 0;
  /** Number of messages received */
  protected int receive = 0;

  /** if true this will queue messages */
  protected boolean queue = false;

  /** Set once the component has started and messages can be sent */
  protected boolean ready = false;

  /** Default connection type.  Default is 1 = KQML Message 
      * 0: plain message.
      * 1 (KQML): KQML message.
      * 2 (LENGTH): Length prefixed message.
      */
  protected int deftype = 1;
  
  /** The host name of the remote connection. */
  public static final String HOST = "Host";
  /** The remote port of the remote connection. */
  public static final String PORT = "Port";
  /** The port this agent should listen for new connections on. */
  public static final String SERVERPORT = "ServerPort";

  /** Encodes mapping of remote agent names and hosts */
  public static final String REMOTEHOSTS = "RemoteHosts";

  /** Encodes the specified connection types */
  public static final String CONNECTIONS = "Connections";

  /** If true this will queue messages */
  public static final String QUEUEMESSAGES = "QueueMessages";
  
  /**
   * Constructs a Communicate
   *
   */
  public Communicate() {
    oqueue = new Vector(10);
    iqueue = new Vector(10);

    /* Define the state parameters for communicate */
    State.addParameterInfo(HOST,"String","If specified, the agent will automatically connect to this host address when it starts up");
    // Port and ServerPort default to -1, which begin() treats as "don't connect" and "don't
    // listen".
    State.addParameterInfo(PORT,"Integer","The port number of the Host to connect to (-1 = don't connect)",new Integer(-1));
    State.addParameterInfo(SERVERPORT,"Integer","The port number this agent should listen on for new connections (-1 = don't listen)",new Integer(-1));
    State.addParameterInfo(REMOTEHOSTS,"Hashtable","Listing of remote agent's host addresses and ports.  If a message's destination agent is in this list, the respective host address and port are used for delivery. (e.g. AgentA,foo.bar.org:5000,AgentB,foo.bar.org:5001...)");
    State.addParameterInfo(CONNECTIONS,"Hashtable","Connection type specifications (see addConnection)");
    State.addParameterInfo(QUEUEMESSAGES,"Boolean","If true, incoming messages will be queued and locally delivered only at pulse time in the primary control thread.  Otherwise they are delived directly from the message receiving thread.",Boolean.TRUE);
    
    addDependency("Log");
    addDependency("State");
    addDependency("Control");
    addMouseListener(this);  
    add(menu);
  }

  /**
   * Finalizes component, closes all connections, and closes the server (if 
   * one was opened).
   */
  public void end() {
    // Outgoing messages are flushed before the connections close, so queued ones can still go out.
    flushOQueue();
    closeAllConnections();
    closeserver();

    // log is only set by init(), so a component ended before init() skips the summary.
    if (log == null) return;
    
    log.log("Communication Summary:",2,FAC_COM);
    log.log("           Sent: "+send,2,FAC_COM);
    log.log("       Received: "+receive,2,FAC_COM);
  }

  /**
   * Accessor function, returns the remote host's address for the primary
   * connection of this component.
   *
   * @return  The remote host address of the connection of this component.
   */
  public String getRemoteHostAddr() { 
    return remoteaddr; 
  }
  /**
   * Sets the remote host address of the primary connection of this component.
   * Effective only before the <CODE>open()</CODE> function is called.  Also,
   * the default setting of this value is set by the <CODE>Host</CODE> value in
   * the state class.
   *
   * @param ra The remote host address to set for the connection.
   */
  public void setRemoteHostAddr(String ra) { 
    remoteaddr = ra; 
    // Before init() state is null and only the field changes; afterwards the resulting property
    // event also writes the field through propertyAdded().
    if (state != null) {
      state.setProperty(HOST,ra);
    }
  }

  /** 
   * Accessor function, returns the port number of the configured primary 
   * server connection of this component.
   *
   * @return The port number of the connection of this component.
   */
  public int getRemoteHostPort() { 
    return remoteport; 
  }
  /**
   * Sets the remote host port of the primary connection of this component.
   * Effective only before the <CODE>open()</CODE> function is called.  Also,
   * the default setting of this value is set by the <CODE>Port</CODE> value in
   * the state class.
   *
   * @param rp The remote host port to set of the connection of the component.
   */
  public void setRemoteHostPort(int rp) { 
    remoteport = rp; 
    if (state != null) {
      state.setProperty(PORT,new Integer(rp));
    }
  }

  /** 
   * Accessor function, returns the port number on which the servsocket
   * listens for connections.
   *
   * @return The listen port of the <CODE>servsocket</CODE>.
   */
  public int getServerPort() { 
    return serverport; 
  }
  /**
   * Sets the port number of the server socket of this component.  Effective
   * only before the <CODE>openserver()</CODE> function is called.  Also,
   * the default setting of this value is set by the <CODE>ServerPort</CODE>
   * value in the state class.
   *
   * @param sp The port number for the server socket to listen to.
   */
  public void setServerPort(int sp) { 
    serverport = sp; 
    if (state != null) {
      state.setProperty(SERVERPORT,new Integer(sp));
    }
  }
  
  /**
   * Stores pointers to the log, state and control classes, registers with the
   * state class for property events.
   *
   */
  public void init() {
    log = (Log)State.findComponent("Log");
    state = (State)State.findComponent("State");
    control = (Control)State.findComponent("Control");

    // Log, State and Control are required; Observe and LogViewer are optional.
    FAC_COM = log.getFacilityID(this);
    state.addPropertyEventListener(this);

    if (State.hasComponent("Observe")) {
      Observe observe = (Observe)State.findComponent("Observe");
      observe.addObserver(new Observer("Messages Sent") {
	  public boolean checkEvent(AgentEvent e) {
	    // ID 0 counts sent messages and ID 1 received ones, matching the IDs used by sendMessage()
	    // and messagePreprocess().
	    if (!(e instanceof MessageEvent)) return false;
	    if (!(e.getID() == 0)) return false;
	    return true;
	  }
	});
      observe.addObserver(new Observer("Messages Received") {
	  public boolean checkEvent(AgentEvent e) {
	    if (!(e instanceof MessageEvent)) return false;
	    if (!(e.getID() == 1)) return false;
	    return true;
	  }
	});
    }
    log.log("Communicate component initialized", 4,FAC_COM);
  }

  /**
   * Starts the component, also opens the server port to listen for new 
   * connections.  Connects to the remote host specified by the configuration.
   *
   */
  public void begin() {
    log.log("Communicate component starting", 4,FAC_COM);

    /* Add custom drawing of communication lines */
    if (State.hasComponent("LogViewer")) {
      LogViewer viewer = (LogViewer)State.findComponent("LogViewer");
      viewer.addFilter(new LogViewerFilter("Msg Sent",false) {
	  public boolean isMyLogEntry(String s) {
	    return s.indexOf("Message Sent: ") != -1;
	  }	
	  public String formatMyLogEntry(String s) {
	    return "From: "+getAgent(s)+"\n"+
	      "To: "+getTo(s)+"\n"+
	      "Mesg: "+s.substring(s.indexOf('"'));
	  }
	  public void drawToken(Graphics g, int x, int y, LogViewerEntrySlot v) {
	    Color c = g.getColor();
	    // The agent's colour is used only when the slot holds a single entry; the previous colour
	    // is restored after drawing.
	    if (v.size() == 1) {
	      LogViewerEntry e = (LogViewerEntry)v.firstElement();
	      String to = getTo(e.getData());

	     g.setColor(LogViewer.getColor(to));
	    }
	    drawTokenType(g,x,y,0);
	    g.setColor(c);
	  }
	  public void drawTokenType(Graphics g, int x, int y, int type) {
	    // The sent token is always drawn as type 2 and the received token always as type 1,
	    // whatever type is passed.
	    super.drawTokenType(g,x,y,2);
	  }
	  public String getTokenType(int type) {
	    switch (type) {
	    case 0:
	      return "Message Sent (color is destination)";
	    default:
	      return null;
	    }
	  }

	  public String getTo(String s) {
	    // Expects entries like "... (to AgentB) ..."; the name runs from after "(to " up to the
	    // next ')'.
	    int i = s.indexOf("(to ")+4;
	    return s.substring(i,s.indexOf(')',i));
	  }

	  public String getUID(String s) {
	    // The uid runs from after ":uid " up to the next space, so ":uid 42 x" yields "42".
	    // Without ":uid " the result is null.
	    int i = s.indexOf(":uid ");
	    if (i < 0) return null;
	    i += 5;
	    return s.substring(i,s.indexOf(' ',i));
	  }

	  public void select(LogViewerEntrySlot v, LogViewer viewer) {
	    Enumeration e = v.elements();
	    // Receive-side entries of the destination agent with a matching uid are highlighted pink.
	    // Returns at once when the Msg Recv filter is missing or inactive.
	    LogViewerFilter msgrecv = findLogViewerFilter("Msg Recv");
	    if (msgrecv == null || !msgrecv.isActive()) return;
	    while (e.hasMoreElements()) {
	      LogViewerEntry entry = (LogViewerEntry)e.nextElement();
	      String uid = getUID(entry.getData());
	      if (uid == null) continue;
	      String to = getTo(entry.getData());
	      TreeMap t = msgrecv.getEntries(to);
	      if (t == null) continue;
	      Iterator i = t.values().iterator();
	      while (i.hasNext()) {
		LogViewerEntrySlot s = (LogViewerEntrySlot)i.next();
		Enumeration se = s.elements();
		while (se.hasMoreElements()) {
		  LogViewerEntry sentry = (LogViewerEntry)se.nextElement();
		  String euid = getUID(sentry.getData());
		  if (euid == null) continue;
		  if (uid.equals(euid)) {
		    // Match!
		    s.setColor(Color.pink);
		    myhighlights.addElement(s);
		    // Leaves only the inner loop, so each slot gets at most one highlight while the other
		    // slots are still checked.
		    break;
		  }
		}
	      }
	    }
	  }
	}
		      );
      viewer.addFilter(new LogViewerFilter("Msg Recv") {

	  public boolean isMyLogEntry(String s) {
	    return s.indexOf("Message Received: ") != -1;
	  }	
	  
	  public String formatMyLogEntry(String s) {
	    return "From: "+getFrom(s)+"\n"+
	      "To: "+getAgent(s)+"\n"+
	      "Mesg: "+s.substring(s.indexOf('"'));
	  }
	  
	  public void drawToken(Graphics g, int x, int y, LogViewerEntrySlot v) {
	    Color c = g.getColor();
	    if (v.size() == 1) {
	      LogViewerEntry e = (LogViewerEntry)v.firstElement();
	      String from = getFrom(e.getData());

	     g.setColor(LogViewer.getColor(from));
	    }
	    drawTokenType(g,x,y,1);
	    g.setColor(c);
	  }
	  
	  public void drawTokenType(Graphics g, int x, int y, int type) {
	    super.drawTokenType(g,x,y,1);
	  }
	  
	  public String getTokenType(int type) {
	    switch (type) {
	    case 0:
	      return "Message Received (color is source)";
	    default:
	      return null;
	    }
	  }
	  public String getFrom(String s) {
	    int i = s.indexOf("(from ")+6;
	    return s.substring(i,s.indexOf(')',i));
	  }

	  public String getUID(String s) {
	    int i = s.indexOf(":uid ");
	    if (i < 0) return null;
	    i += 5;
	    return s.substring(i,s.indexOf(' ',i));
	  }
	  
	  public void select(LogViewerEntrySlot v, LogViewer viewer) {
	    Enumeration e = v.elements();
	    // Matching sent entries under the source agent are highlighted green.
	    LogViewerFilter msgsent = findLogViewerFilter("Msg Sent");
	    if (msgsent == null || !msgsent.isActive()) return;
	    while (e.hasMoreElements()) {
	      LogViewerEntry entry = (LogViewerEntry)e.nextElement();
	      String uid = getUID(entry.getData());
	      if (uid == null) continue;
	      String from = getFrom(entry.getData());
	      TreeMap t = msgsent.getEntries(from);
	      if (t == null) continue;
	      Iterator i = t.values().iterator();
	      while (i.hasNext()) {
		LogViewerEntrySlot s = (LogViewerEntrySlot)i.next();
		Enumeration se = s.elements();
		while (se.hasMoreElements()) {
		  LogViewerEntry sentry = (LogViewerEntry)se.nextElement();
		  String euid = getUID(sentry.getData());
		  if (euid == null) continue;
		  if (uid.equals(euid)) {
		    // Match!
		    s.setColor(Color.green);
		    myhighlights.addElement(s);
		    break;
		  }
		}
	      }
	    }
	  }
	}
		      );
    }
    
    // The server opens before the outgoing connection is made. Both use the values current at this
    // point, so later property changes reopen nothing.
    if (serverport > -1) {
      openserver(serverport);
    }
    if (remoteaddr != null && remoteport > -1 ) {
      open(remoteaddr,remoteport,deftype);
    }
    
    /* Initialize and start the receive thread. */
    recv = new Thread(this);
    recv.setName("Msg Receiver");
    recv.setDaemon(true);
    control.registerThread(recv);
    recv.start();
    // Yielding before starting acpt lets recv reach run() first, so it is the thread likely to
    // claim the receive loop.
    Thread.yield();

    acpt = new Thread(this);
    acpt.setName("Con Listener");
    acpt.setDaemon(true);
    // The accept loop runs one step below the receive loop's priority.
    acpt.setPriority(acpt.getPriority()-1);
    control.registerThread(acpt);
    acpt.start();

    log.log("Communicate component started", 5,FAC_COM);
    // Set last. Until now sendMessage() only queues into oqueue and flushOQueue() returns at once;
    // after this the receive loop drains the queue on each pass.
    ready = true;
  }

  /**
   * Restarts component, clears all existing connections, and outgoing
   * message queue.
   *
   */
  public void reset() {
    // Only connections, the server and the outgoing queue are cleared. The incoming queue and the
    // threads are untouched, and nothing is reopened.
    closeAllConnections();
    closeserver();

    synchronized(oqueue) {
      oqueue.removeAllElements();
    }
  }

  private static final Integer tlock = new Integer(0);
  /**
   * The first thread to enter runs the message receive loop, any later
   * thread runs the connection acceptance loop.
   */
  public void run() {
    // Whichever thread increments the counter first runs the receive loop and every later thread
    // runs the accept loop; the thread's name plays no part. The lock is static, so all instances
    // share it, while the counter belongs to this instance.
    boolean mess = false;
    synchronized (tlock) {
      // Post-increment: the first caller sees 0 and becomes the receiver.
      if (thread++ == 0) mess = true;
    }
    if (mess) {
      log.log("Starting message receive loop", 3,FAC_COM);

      while (true) {
	try {
	  if (!control.isPaused()) {
	    /* Send queued messages and grab received ones */
	    flushOQueue();
	    receiveMessage();
	  }
	}
	catch (Exception e) {
	  log.log("Error: "+e, 0,FAC_COM);
	  e.printStackTrace();
	}
	
	try {
	  Thread.yield();
	  /* Wait a little bit */
	  Thread.sleep(100);
	} catch (InterruptedException e) {
	}
      }
    }

    log.log("Starting connection acceptance loop", 3,FAC_COM);
    
    while (true) {
      try {
	if (!control.isPaused()) {
	  accept();
	}
      }
      catch (Exception e) {
	log.log("Error: "+e, 0,FAC_COM);
	e.printStackTrace();
      }
      
      try {
	Thread.yield();
	/* Wait 1/2 second */
	Thread.sleep(500);
      } catch (InterruptedException e) {
	log.log(e.toString(), 0,FAC_COM);
      }
    }
  }

  /**
   * Delivers message queued from the received message thread.  Called
   * during pulse from the primary control thread.
   *
   */
  public void pulse() {
    flushIQueue();
  }


  /**
   * Adds a message event listener
   * @param l The listener to add
   */
  public void addMessageEventListener(MessageEventListener l) {
    listeners.add(l);
  }
  /**
   * Removes a message event listener
   * @param l The listener to remove
   */
  public void removeMessageEventListener(MessageEventListener l) {
    listeners.remove(l);
  }
  
  /**
   * Fires a message event to all the listeners.  The event is dispatched
   * as sent or received according to its ID.
   * @param event The event to fire
   */
  protected void fireEvent(AgentEvent event) {
    MessageEvent e = (MessageEvent)event;
    
    log.log("Firing a message event", 4,FAC_COM);
    
    Enumeration enumr = listeners.elements();
    while (enumr.hasMoreElements()) {
      MessageEventListener l = (MessageEventListener)enumr.nextElement();
      
      // Checked before each listener, so a listener that deactivates the event stops delivery to
      // the listeners after it.
      if (!e.isActive()) {
	break;
      }
      
      switch(e.getID()) {
      case 0:
	l.messageSent(e);
	break;
      case 1:
	l.messageReceived(e);
	break;
      }
    }

    if (log != null) {
      log.log(e,2,FAC_COM);
    }

    log.log("Fired a message event", 5,FAC_COM);
  }

  /**
   * Opens a connection to the specified host address and port number and
   * adds it to the active connections.
   *
   * @param host The remote host to connect to
   * @param port The port number on the remote host to connect to
   * @param type One of the connection types (overridden by values in state)
   */
  public void open(String host,int port,int type) {
    // Only negative ports return early, matching the Port default of -1 for "don't connect".
    if (port < 0) return;

    log.log("Trying to connect to "+host+" at port "+port, 2,FAC_COM);
    
    try {
      /* Attempts to connect to the specified port of the specified host 
       * address.
       */
      String alth = getAlternateHostAddr(host);
      int altp = getAlternateHostPort(host);
      // The alias overrides host and port independently. With AgentA mapped to foo.bar.org:5000,
      // open("AgentA",4000,t) connects to foo.bar.org on port 5000.
      if (alth != null) host = alth;
      if (altp > -1) port = altp;
      Socket socket = new Socket(InetAddress.getByName(host),port);

      if (socket != null) {
	addConnection(new Connection(socket,type,false));

	log.log("Connected to "+host+" at port "+port, 3,FAC_COM);
      }
      else {
	log.log("Error connecting to host "+host+" at port "+port, 0,FAC_COM);      
      }
    }
    catch (Exception e) {
      log.log("Error connecting to host "+host+" at port "+port+": "+e, 0,FAC_COM);      
      e.printStackTrace();
    }
  }

  /**
   * Given the name of a remote agent, looks up and returns the host
   * address of the remote agent, as specified in the
   * <B>REMOTEHOSTS</B> property in the state, otherwise returns
   * <B>null</B>.
   * 
   * @param host The agent name to look up.
   * @return The host address of the agent specified.
   */
  public String getAlternateHostAddr(String host) {
    // Entries must have the form host:port. A name missing from the table, or an entry without a
    // colon, yields null. "foo.bar.org:5000" gives "foo.bar.org".
    if (remotes.containsKey(host)) {
      host = (String)remotes.get(host);
      if (host.indexOf(":") != -1) {
	return host.substring(0,host.indexOf(":"));
      }
    }
    return null;
  }

  /**
   * Given the name of a remote agent, looks up and returns the host
   * port of the remote agent, as specified in the
   * <B>REMOTEHOSTS</B> property in the state, otherwise returns
   * <B>-1</B>.
   * 
   * @param host The agent name to look up.
   * @return The port of the agent specified.
   */
  public int getAlternateHostPort(String host) {
    if (remotes.containsKey(host)) {
      host = (String)remotes.get(host);
      if (host.indexOf(":") != -1) {
	// Everything after the first colon is parsed, so "foo.bar.org:5000" gives 5000. A non-numeric
	// port throws NumberFormatException.
	return Integer.parseInt(host.substring(host.indexOf(":")+1));
      }
    }
    return -1;
  }

  /**
   * Closes and removes all active remote connections.
   *
   */
  public void closeAllConnections() {
    Enumeration e = connections.elements();
    while (e.hasMoreElements()) {
      close((Connection)e.nextElement());
    }
    connections.removeAllElements();
  }

  /**
   * Closes a active connection and the socket associated with it.
   * 
   * @param c The connection to close
   */
  public synchronized void close(Connection c) {
    log.log("Closing the socket ", 3,FAC_COM);

    if (c == null) return;

    try {
      c.close();
    }
    catch (IOException e) {
      log.log(e, 0,FAC_COM);
    }
  }

  // Client Server Methods
  /**
   * Opens a socket on the specified port number.
   *
   * @param port The port number on which this component should listen on for 
   * remote connections.
   */
  public void openserver (int port) {
    // Only positive ports open a server, so a ServerPort of 0 passes the check in begin() but
    // opens nothing.
    if (port <= 0) return;

    log.log("Trying to open server at port "+port, 2,FAC_COM);
    
    // At most one server socket exists; a second call logs an error and keeps the first.
    if (servsocket == null) {
      try {
	servsocket = new ServerSocket(port);
	log.log("Opened a server at port "+port, 3,FAC_COM);      
      }
      catch (IOException e) {
	log.log("Error opening server port at "+port+": "+e, 0,FAC_COM);      
	e.printStackTrace();
      }
    }
    else {
      log.log("Error: Server socket already established", 0,FAC_COM);      
    }
  }

  /**
   * Waits for connections on the port specified by the
   * <CODE>servsocket</CODE>.  When a client connects, this method 
   * constructs a Connection and adds it to the active connections.
   */
  public void accept() {
    if (servsocket == null) return;

    log.log("Trying to accept a connection", 4,FAC_COM);

    /* Attempt to accept a connection. */
    if (servsocket != null) {
      try {
	// Blocks until a client connects. Closing the server from another thread ends the wait with a
	// SocketException, which is logged as an exit; the loop in run() then finds servsocket null
	// and polls every 500 ms.
	Socket socket = servsocket.accept();

	/* Construct a connection to the connecting client */
	Connection c = new Connection(socket,deftype,true);
	addConnection(c);

	log.log("Got a connection", 3,FAC_COM);
      }
      catch (SocketException e) {
	log.log("Got a socket exception, exiting connection accept: "+e, 2,FAC_COM);
      }
      catch (IOException e) {
	log.log("Error accepting connections: "+e, 0,FAC_COM);      
	e.printStackTrace();
      }
    }
    else {
      log.log("Error: attempt to accept with no server listening", 0,FAC_COM);      
    }
  }

  /**
   * Closes the socket for listening for connections
   *
   */
  public synchronized void closeserver() {
    if (servsocket != null) {
      try {
	servsocket.close();
	log.log("Server (listen) connection closed.", 2,FAC_COM);
	// Cleared only after a successful close, so a failed close leaves the socket in place.
	servsocket = null;
      }
      catch (IOException e) {
	log.log("Error closing the server: "+e, 0,FAC_COM);
	e.printStackTrace();
      }
    }
  }

  /**
   * Gets an enumeration of all active connections.
   * @return The enumeration of all active connections.
   */
  public Enumeration getConnections() {
    return connections.elements();
  }

  /**
   * Given a host name, looks up and returns the active connection matching 
   * the given host, otherwise returns null.
   * @return The connection with the specified host as remote.
   */
  public Connection findConnection(String host) {
    Enumeration e = connections.elements();
    while (e.hasMoreElements()) {
      Connection c = (Connection)e.nextElement();

      // A direct match on the remote host name ignores case.
      String name = c.getRemoteHostName();
      int port = c.getRemotePort();
      // All messages should be based on full names if set
      if (name != null && name.equalsIgnoreCase(host)) return c;

      // Otherwise the REMOTEHOSTS alias is used, and host and port must both match. With AgentA
      // mapped to foo.bar.org:5000, a connection to foo.bar.org on remote port 5000 matches
      // "AgentA".
      String altn = getAlternateHostAddr(host);
      int altp = getAlternateHostPort(host);

      if (name != null && altn != null && name.equalsIgnoreCase(altn) && port == altp) {
	return c;
      }
    }
    return null;
  }

  /**
   * Looks up and returns the connection designated as the default.
   * @return The connection designated as the default
   */
  public Connection findDefaultConnection() {
    Enumeration e = connections.elements();
    while (e.hasMoreElements()) {
      Connection c = (Connection)e.nextElement();
      if (c.isDefault()) return c;
    }
    return null;
  }

  /**
   * Sets the specified connection as the default connection, flagging all others
   * as false.
   * @param c The connection to designate as the default
   */
  public void setDefaultConnection(Connection c) {
    // All flags are cleared first, so at most one listed connection stays default; c itself need
    // not be in the list.
    Enumeration e = connections.elements();
    while (e.hasMoreElements()) {
      ((Connection)e.nextElement()).setDefault(false);
    }
    c.setDefault(true);
    log.log("Connection ["+c+"] set to default.", 2,FAC_COM);
  }

  /**
   * Adds a specified connection as an active connection.
   * @param c The connection to add
   */
  public void addConnection(Connection c) {
    if (state.hasProperty(CONNECTIONS)) {
      // This Hashtable shadows the connections field inside the if block. The addElement after the
      // block goes to the Vector field.
      Hashtable connections = (Hashtable)state.getProperty(CONNECTIONS);
      String host = c.getRemoteHostName();
      int type = -1;
      if (host == null) host = "???";
      // When wasAccepted() is true the local port is used as the key, otherwise the remote port.
      int port;
      if (c.wasAccepted()) {
	port = c.getLocalPort();
      }
      else {
	port = c.getRemotePort();
      }
      // Type lookup order is "host:port", then the bare port (only when wasAccepted() is true),
      // then "host", then "*". Values are decimal strings. For host X with wasAccepted() true and
      // local port 5000, the keys tried are "X:5000", "5000", "X" and "*". A null host name is
      // looked up as "???".
      if (connections.containsKey(host+":"+port)) {
	type = Integer.parseInt((String)connections.get(host+":"+port));
      }
      else if (c.wasAccepted() && connections.containsKey(""+port)) {
	type = Integer.parseInt((String)connections.get(""+port));
      }
      else if (connections.containsKey(host)) {
	type = Integer.parseInt((String)connections.get(host));
      }
      else if (connections.containsKey("*")) {
	/* Fall back to the wildcard entry */
	type = Integer.parseInt((String)connections.get("*"));
      }
      // Without a match, the type given to the Connection constructor stays in place.
      if (type >= 0) {
	c.setType(type);
	log.log("Reset type of connection ["+c+"]", 4,FAC_COM);
      }
      else {
	log.log("Unspecified type for connection ["+c+"]", 1,FAC_COM);
      }
    }
    connections.addElement(c);
    log.log("Added connection "+c, 2,FAC_COM);
  }

  /**
   * Removes an active connection.
   *
   * @param c The connection to remove
   * @param close If true the associated socket is closed.
   */
  public void removeConnection(Connection c,boolean close) {
    // The socket is closed only when c was listed and close is true; the log line is written
    // either way.
    if (connections.removeElement(c)) {
      if (close) {
	close(c);
      }
    }
    
    log.log("Removed connection "+c, 2,FAC_COM);
  }
  /**
   * Query of readiness state
   */
  public boolean ready() {
    return ready;
  }
  /**
   * Sends the specified message over the matching connection, or queues it
   * if the component is not ready yet.
   *
   * @param m The message to send.
   * @return <CODE>true</CODE> if the message was successfully sent.
   */
  public boolean sendMessage(Message m) {
    boolean success = false;

    log.log("Trying to send a message to "+m.getDestAddr(), 3,FAC_COM);

    if (ready()) {
      log.log("Sending message \""+m.getData()+"\"", 4,FAC_COM);

      /* Get the connection associated with this agent for the message */
      Connection c = findConnection(m.getDestAddr());

      // If not found try to initiate the connection
      if (c == null) {
	// No existing connection to the destination: open one to its address and port and look again.
	// If that also fails, the connection flagged as default is used.
	open(m.getDestAddr(),m.getDestPort(),deftype);
	c = findConnection(m.getDestAddr());
      }

      // Otherwise use default
      if (c == null) {
	c = findDefaultConnection();
      }

      if (c != null) {
	// The send below locks the connection's output stream, so concurrent senders on one connection
	// cannot interleave their bytes.
	log.log("Using connection ["+c+"] to send message.", 5,FAC_COM);

	// Set some outgoing values
	if (m.getSourceAddr() == null || m.getSourceAddr().equals("")) {
	  m.setSourceAddr(c.getLocalHostName());
	}
	if (m.getSourcePort() == 0) {
	  m.setSourcePort(c.getLocalPort());
	}

	/* So only one message is sent at a time */
	synchronized (c.getOutput()) {
	  /* Send the message and use the value returned to determine if the 
	   * send was a success
           */
	  success = m.send(c.getOutput(),c.getDelim());
	}
      }
      else {
	log.log("Error, could not find appropriate connection to send message on.",
		0,FAC_COM);
      }

      /* Check if the message was successfully sent */
      if (success) {
	/* Increment the number of messages sent */
	send++;
	// Send time comes from the state's "Time" property. The event ID 0 marks a sent message and 1
	// a received one; fireEvent() and the observers in init() use these values.
	m.setSendTime((Integer)state.getProperty("Time"));
	/* Notify listeners that a message has been sent. */
	startFireEvent(new MessageEvent(this,m,
					c,
					0));

      }
      else {
	log.log("Failed sending message: " + m, 0,FAC_COM);      
      }
    }
    else {
      // While not ready the message is only queued and false is returned, even though
      // flushOQueue() may send it later.
      log.log("Attempted to send message before connection was established, queueing", 1, FAC_COM);
      synchronized (oqueue) {
	oqueue.addElement(m);
      }
    }

    return success;
  }

  /**
   * Fires the events on any messages in the queue.
   */
  protected void flushIQueue() {
    log.log("Flushing incoming message queue (size"+iqueue.size()+")", 3, FAC_COM);      
    // The emptiness check is outside the lock and only the removal is inside, so events fire
    // without holding iqueue and the receiving thread can keep appending. Events leave in arrival
    // order.
    while (!iqueue.isEmpty()) {
      MessageEvent e = null;
      synchronized (iqueue) {
	/* Remove the first message in the queue */
	e = (MessageEvent)iqueue.firstElement();
	if (!iqueue.removeElement(e)) {
	  log.log("Error removing message event from input queue", 0,FAC_COM);      
	}
      }
      
      if (e != null) {
	/* Notify listeners that a message has been received. */
	startFireEvent(e);
      }
    }
    log.log("Done flushing incoming message queue", 5, FAC_COM);      
  }

  /**
   * Sends the messages queued before the connection was established.
   */
  protected void flushOQueue() {
    if (!ready()) return;

    log.log("Flushing outgoing message queue (size "+oqueue.size()+")", 3, FAC_COM);      
    // Holding the oqueue lock keeps other senders from appending mid-flush. sendMessage() touches
    // oqueue only when not ready, and this method has already returned in that case, so the nested
    // calls never add back to the queue.
    synchronized (oqueue) {
      /* Enumerate through the queue */
      Enumeration e = oqueue.elements();
      Vector remove = new Vector();
      while (e.hasMoreElements()) {
	/* Attempt to send the current message */
	Message m = (Message)e.nextElement();
	if (!sendMessage(m)) {
	  log.log("Warning, could not send message", 0, FAC_COM);      
	}
	else {
	  remove.addElement(m);
	}
      }
      // Sent messages are removed only after the enumeration, because removing from a Vector while
      // enumerating it skips elements. Failed messages stay queued and are retried on the next
      // pass of the receive loop.
      e = remove.elements();
      while (e.hasMoreElements()) {
	oqueue.removeElement(e.nextElement());
      }
    }
    log.log("Done flushing outgoing message queue", 5, FAC_COM);      
  }
  
  /**
   * Receives messages from the connections' <CODE>BufferedReader</CODE>s and
   * runs <CODE>messagePreprocess</CODE> and <CODE>messagePostprocess</CODE>
   * on each.
   */
  public void receiveMessage() {
    receiveMessage(false);
  }
  
  /**
   * Receives the message from a socket <CODE>BufferedReader</CODE>.  This 
   * method also preprocesses message received using <CODE>
   * messagePreprocess</CODE> and <CODE>messagePostprocess</CODE> and
   * returns a newly constructed message if one received.
   *
   * @param ret If true will return a pre/post processed message, otherwise
   * simply runs the pre and post processing.
   * @return The message received.
   */
  public Message receiveMessage(boolean ret) {
    boolean gotone = false;
    log.log("Looking for incoming messages...", 5, FAC_COM);
    Connection c = null;
    try {
      /* Enumerate through the connections */
      Enumeration e = connections.elements();
      while (e.hasMoreElements()) {
	c = (Connection)e.nextElement();
	BufferedReader input = c.getInput();

	// Only connections whose reader reports data ready are read, so a connection with nothing to
	// read never blocks the scan.
	if (input != null && input.ready()) {
	  log.log("Trying to receive a message on connection "+c, 3,FAC_COM);

	  Message m;
	  synchronized (input) {
	    /* Get the contents of the message as a string */
	    switch (c.getType()) {
	    // Type 1 is KQML, type 2 length-prefixed, anything else plain delimited text; deftype uses
	    // the same codes.
	    case 1:
	      m = new KQMLMessage(KQMLMessage.receive(input,c.getDelim()));
	      break;
	    case 2:
	      m = new LengthPrefixMessage(LengthPrefixMessage.receive(input));
	      break;
	    default:
	      m = new Message(Message.receive(input,c.getDelim()));
	    }
	  }

	  log.log("Finished getting message, "+m.getData().length()+" bytes read", 5,FAC_COM);

	  /* Increment the receive count. */
	  receive++;
	  gotone = true;
	  /* Runs the pre and post processing */
	  messagePreprocess(m,c);
	  messagePostprocess(m,c);
	  // With ret set, the first message found is returned and the remaining connections wait for
	  // the next call.
	  if (ret) return m;
	}
      }
    }
    catch (IOException e) {
      // An IOException from one connection ends this pass and closes and removes that connection,
      // so connections later in the list are read on the next call.
      log.log("Error receiving message: "+e, 0,FAC_COM);      
      e.printStackTrace();
      removeConnection(c, true);
    }

    /* Back off briefly when nothing arrived */
    if (!gotone) {
      // Idle passes sleep RECIEVE_DELAY (50 ms) here on top of the 100 ms sleep in run(), so an
      // idle cycle lasts about 150 ms.
      try {
	Thread.currentThread().sleep(Communicate.RECIEVE_DELAY);
      } catch (InterruptedException e) {
      }
    }

    return null;
  }

  /**
   * Fills in missing addresses of an incoming message from its connection
   * and then either delivers it directly or queues it.
   *
   * @param m The message received.
   * @param c The connection the message arrived on.
   * @return <CODE>false</CODE> if the message was queued.
   */
  public boolean messagePreprocess(Message m,Connection c) {
    /* Record the current time as the time the message was received */
    m.setReceiveTime((Integer)state.getProperty("Time"));
    // Missing fields are filled in reverse of sending: source from the remote end, destination
    // from the local end. A null or empty string and a port of 0 count as missing.
    if (m.getSourceAddr() == null || m.getSourceAddr().equals("")) {
      m.setSourceAddr(c.getRemoteHostName());
    }
    if (m.getSourcePort() == 0) {
      m.setSourcePort(c.getRemotePort());
    }
    if (m.getDestAddr() == null || m.getDestAddr().equals("")) {
      m.setDestAddr(c.getLocalHostName());
    }
    if (m.getDestPort() == 0) {
      m.setDestPort(c.getLocalPort());
    }

    if (c == null) {
      log.log("Warning: No connection specified for message", 1,FAC_COM);
    }
    else {
      m.setConnection(c);
    }

    // With queueing on, delivery waits for pulse() in the control thread and this returns false;
    // otherwise listeners run on the receiving thread. The field starts false and follows
    // QueueMessages only through property events.
    if (!queue) {
      /* Fire the event directly from the receiving thread */
      startFireEvent(new MessageEvent(this,m,c,1));
    }
    else {
      log.log("Queing incoming message", 5,FAC_COM);
      synchronized(iqueue) {
	iqueue.addElement(new MessageEvent(this,m,c,1));
      }
      return false;
    }
    
    return true;
  }

  /**
   * Postprocesses messages after preprocessing.
   *
   * @param m The message received.
   * @param c The connection the message arrived on.
   */
  public void messagePostprocess(Message m,Connection c) {
    // Default does nothing
    // Subclasses handle particular situation automatically
  }

  /**
   * Removed properties are ignored.
   *
   * @param e The event
   */  
  public void propertyRemoved(PropertyEvent e) { }

  /**
   * If a property is changed, this causes the <CODE>propertyAdded()</CODE>
   * method to be called.
   *
   * @param e The event
   */
  public void propertyChanged(PropertyEvent e) { 
    propertyAdded(e);
  }

  /**
   * If a property added is one of the communication parameters, set the
   * value appropriately.
   *
   * @param e The event
   */
  public void propertyAdded(PropertyEvent e) { 
    // Removed properties are ignored, so a removal keeps the last value. Values must be Integer,
    // String, Boolean or Hashtable as declared in the constructor, or the cast throws.
    String key = e.getKey().toString();
    if (key.equals(PORT)) {
      remoteport = ((Integer)e.getProperty()).intValue();
    }
    else if (key.equals(HOST)) {
      remoteaddr = (String)e.getProperty();
    }
    else if (key.equals(SERVERPORT)) {
      serverport = ((Integer)e.getProperty()).intValue();
    }
    else if (key.equals(QUEUEMESSAGES)) {
      queue = ((Boolean)e.getProperty()).booleanValue();
    }
    else if (key.equals(REMOTEHOSTS)) {
      remotes = (Hashtable)e.getProperty();
    }
  }

  /**
   * Return true since the class has a popup menu to add values to.
   */
  public boolean hasPopupMenu() {
    return true;
  }
  public void processMouseEvent(MouseEvent e) {
    if (e.getID() == MouseEvent.MOUSE_PRESSED || e.isPopupTrigger()) {
      if (e.getID() == MouseEvent.MOUSE_PRESSED || e.isPopupTrigger()) {
        // The menu is emptied and rebuilt on every press to show the current queues and
        // connections.
        menu.removeAll();
      	MenuItem item = new MenuItem("Print Incoming Messages"); 
	 item.addActionListener(new ActionListener() {
	     public void actionPerformed(java.awt.event.ActionEvent event) {
	       Enumeration e = iqueue.elements();
	       while (e.hasMoreElements()) {
		 Message m = ((MessageEvent)e.nextElement()).getMessage();
		 System.err.println(m);
	       }
	     }
	   });
  	menu.add(item);
  
  	item = new MenuItem("Print Outgoing Messages"); 
	 item.addActionListener(new ActionListener() {
	     public void actionPerformed(java.awt.event.ActionEvent event) {
	       Enumeration e = oqueue.elements();
	       while (e.hasMoreElements()) {
		 Message m = (Message)e.nextElement();
		 System.err.println(m);
	       }
	     }
	   });
  	menu.add(item);

        Enumeration en = getConnections();
        if (en.hasMoreElements()) {
          while (en.hasMoreElements()) {
            Connection c = (Connection)en.nextElement();
            item = new MenuItem(c.getRemoteHostName());
            item.addActionListener(new MyConnectionMenuListener(c));
            menu.add(item);
          }
        }
        else {
   	  // A disabled "None" entry shows that there are no connections.
   	  item = new MenuItem("None");
          menu.add(item);
          item.setEnabled(false);
        }
        menu.show(this,e.getX(),e.getY());
      }
    }
  } 

  public void mouseClicked(MouseEvent e) { processMouseEvent(e); }
  public void mousePressed(MouseEvent e) {  processMouseEvent(e); }
  public void mouseReleased(MouseEvent e) {  processMouseEvent(e); }
  public void mouseDragged(MouseEvent e) {  processMouseEvent(e); }
  public void mouseEntered(MouseEvent e) { }
  public void mouseExited(MouseEvent e) { }
  public void mouseMoved(MouseEvent e) { }   
 
  class MyConnectionMenuListener implements ActionListener {
    Connection c;
    public MyConnectionMenuListener(Connection c) {
      this.c = c;
    }

    public void actionPerformed(java.awt.event.ActionEvent event) {
      System.err.println(c.toString());
    }
  }
}
