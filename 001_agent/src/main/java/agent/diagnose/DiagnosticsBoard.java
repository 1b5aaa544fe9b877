package agent.diagnose;

import agent.base.AgentComponent;
import agent.base.AgentEvent;
import agent.diagnose.causal.Diagnostics;
import agent.diagnose.diagnosis.Diagnosis;
import agent.diagnose.diagnosis.DiagnosisEvent;
import agent.diagnose.diagnosis.DiagnosisEventListener;
import agent.diagnose.reaction.Reaction;
import agent.diagnose.reaction.ReactionEvent;
import agent.diagnose.reaction.ReactionEventListener;
import agent.diagnose.symptom.Symptom;
import agent.diagnose.symptom.SymptomEvent;
import agent.diagnose.symptom.SymptomEventListener;
import agent.simplest.Communicate;
import agent.simplest.Log;
import agent.simplest.MessageEvent;
import agent.simplest.MessageEventListener;
import agent.simplest.Observe;
import agent.simplest.State;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import utilities.EnumerationEnumeration;
import utilities.KQMLMessage;

/**
 * Tracks symptoms, diagnoses, and reactions created or received during the current run of an
 * agent. Stores the objects according to the time of creation, to allow inspection of objects
 * created during a given time frame.
 */

public class DiagnosticsBoard extends AgentComponent
    implements
        SymptomEventListener,
        DiagnosisEventListener,
        ReactionEventListener,
        MessageEventListener,
        MouseListener {

  // Constant for serialization
  static final long serialVersionUID = 1234567890L;

  protected Log log;
  protected State state;
  protected Communicate communicate;
  protected Diagnostics diagnostics;
  protected Observe observe;
  private PopupMenu menu = new PopupMenu("Board Contents");

  /** Symptoms currently on the board. */
  protected Hashtable symptoms = new Hashtable(100); // hashtable of vectors, index is int (time).

  protected Vector slisteners = new Vector();

  /** Diagnoses currently on the board. */
  protected Hashtable diagnoses = new Hashtable(100); // hashtable of vectors, index is int (time).

  protected Vector dlisteners = new Vector();

  /** Reactions currently on the board. */
  protected Hashtable reactions = new Hashtable(100); // hashtable of vectors, index is int (time).

  protected Vector rlisteners = new Vector();

  // facilities for Log
  protected int FAC_DIAGBOARD;

  /** Construct a DiagnosticsBoard */
  public DiagnosticsBoard() {
    // These names must match the names looked up with findComponent in init.
    addDependency("Log");
    addDependency("State");
    addDependency("Communicate");
    addDependency("Diagnostics");
    addDependency("Observe");
    addMouseListener(this);

    // Create the popup menu
    MenuItem m = new MenuItem("Symptoms (Current)");
    m.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // A count of 1 prints only the current time slot, 5 prints the last five slots, and 0
            // prints all of them.
            printSymptoms(1);
          }
        });
    menu.add(m);
    m = new MenuItem("Symptoms (Last 5)");
    m.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            printSymptoms(5);
          }
        });
    menu.add(m);
    m = new MenuItem("Symptoms (All)");
    m.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            printSymptoms(0);
          }
        });
    menu.add(m);
    menu.addSeparator();
    m = new MenuItem("Diagnoses (Current)");
    m.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            printDiagnoses(1);
          }
        });
    menu.add(m);
    m = new MenuItem("Diagnoses (Last 5)");
    m.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            printDiagnoses(5);
          }
        });
    menu.add(m);
    m = new MenuItem("Diagnoses (All)");
    m.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            printDiagnoses(0);
          }
        });
    menu.add(m);
    menu.addSeparator();
    m = new MenuItem("Reactions (Current)");
    m.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            printReactions(1);
          }
        });
    menu.add(m);
    m = new MenuItem("Reactions (Last 5)");
    m.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            printReactions(5);
          }
        });
    menu.add(m);
    m = new MenuItem("Reactions (All)");
    m.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            printReactions(0);
          }
        });
    menu.add(m);
    add(menu);
  }

  /**
   * Initialize and start a DiagnosticsBoard. Locate other components on which it depends.
   *
   * @see AgentComponent#init
   */
  public void init() {
    log = (Log) State.findComponent("Log");
    state = (State) State.findComponent("State");
    communicate = (Communicate) State.findComponent("Communicate");
    diagnostics = (Diagnostics) State.findComponent("Diagnostics");
    observe = (Observe) State.findComponent("Observe");

    // Log must already be located here, because the facility ID is required by every log call
    // below.
    FAC_DIAGBOARD = log.getFacilityID(this);

    // The board hears messages and diagnoses only from init onward, so anything produced earlier
    // is not recorded.
    communicate.addMessageEventListener(this);
    diagnostics.addDiagnosisEventListener(this);
  }

  /**
   * Start the DiagnosticsBoard.
   *
   * @see AgentComponent#begin
   */
  public void begin() {
    super.begin();
  }

  /**
   * Pulse method for the DiagnosticsBoard.
   *
   * @see AgentComponent#pulse
   */
  public void pulse() {
  }

  /**
   * Reset the DiagnosticsBoard. Clears the diagnoses on the board.
   *
   * @see AgentComponent#reset
   */
  public void reset() {
    super.reset();
    // Only diagnoses are cleared. Symptoms and reactions stay on the board across a reset.
    diagnoses = new Hashtable();
  }

  protected void addObject(BoardObject o, Hashtable l) {
    if (o == null) {
      return;
    }
    // Objects are grouped in one Vector per creation time. The same key has to be used by
    // removeObject, so an object's creation time must not change while it is on the board.
    Integer t = new Integer(o.getCreationTime());
    Vector v = (Vector) l.get(t);
    if (v == null) {
      v = new Vector();
      l.put(t, v);
    }
    // A duplicate, judged by equals, is neither stored again nor logged. The caller still fires
    // its added event.
    if (!v.contains(o)) {
      v.addElement(o);
      log.log("Object added: " + o.toString(), 5, FAC_DIAGBOARD);
    }
  }

  protected void removeObject(BoardObject o, Hashtable l) {
    if (o == null) {
      return;
    }
    Integer t = new Integer(o.getCreationTime());
    Vector v = (Vector) l.get(t);
    // Only the slot for the object's creation time is searched. An emptied Vector stays in the
    // table.
    if (v != null)
      v.removeElement(o);
  }

  protected Enumeration getObjects(int t, Hashtable l) {
    Integer i = new Integer(t);
    Vector v = (Vector) l.get(i);
    log.log("Getting objects from time " + t, 5, FAC_DIAGBOARD);
    if (v != null) {
      return v.elements();
    } else {
      return (new Vector(0)).elements();
    }
  }

  protected Enumeration getObjects(Hashtable l) {
    Vector enums = new Vector();
    log.log("Getting all objects", 5, FAC_DIAGBOARD);
    // Hashtable iteration order is unspecified, so the combined enumeration is not ordered by
    // time.
    Enumeration e = l.elements();
    while (e.hasMoreElements()) {
      Vector v = (Vector) e.nextElement();
      enums.addElement(v.elements());
    }
    return new EnumerationEnumeration(enums);
  }

  protected Enumeration getObjects(String s, Hashtable l) {
    Vector r = new Vector();
    log.log("Getting " + s + " objects", 5, FAC_DIAGBOARD);
    Enumeration e1 = l.elements();
    while (e1.hasMoreElements()) {
      Vector v = (Vector) e1.nextElement();
      Enumeration e2 = v.elements();
      while (e2.hasMoreElements()) {
        BoardObject b = (BoardObject) e2.nextElement();
        // The description is compared first and the name second, so each object is added at most
        // once even if both match.
        if (b.getDescription().equals(s)) {
          r.addElement(b);
        } else if (b.getName().equals(s)) {
          r.addElement(b);
        }
      }
    }
    return r.elements();
  }

  protected Enumeration getObjects(Object s, Hashtable l) {
    Vector r = new Vector();
    log.log("Getting " + s.getClass().getName() + " objects", 5, FAC_DIAGBOARD);
    Enumeration e1 = l.elements();
    while (e1.hasMoreElements()) {
      Vector v = (Vector) e1.nextElement();
      Enumeration e2 = v.elements();
      while (e2.hasMoreElements()) {
        BoardObject b = (BoardObject) e2.nextElement();
        // An object with a null source is skipped even when its own class would match. Otherwise
        // it matches when s is an instance of the object's class or of its source's class.
        if (b.getSource() != null) {
          if (b.getClass().isInstance(s)) {
            r.addElement(b);
          } else if (b.getSource().getClass().isInstance(s)) {
            r.addElement(b);
          }
        }
      }
    }
    return r.elements();
  }

  /**
   * Method for printing objects in a hash table to standard error.
   *
   * @param t the number of refreshes to print out, starting with the current time.
   * @param l the Hashtable from which to obtain the objects to print.
   */
  protected void printObjects(int t, Hashtable l) {
    // A count of 0 means every slot from the current time down to 0. For example, at time 7 a
    // count of 5 prints slots 7, 6, 5, 4, 3, a count of 1 prints only slot 7, and a count of 0
    // prints slots 7 through 0.
    int time = ((Integer) state.getProperty("Time")).intValue();
    if (t == 0)
      t = time + 1;
    // The bound i >= 0 keeps a count larger than the elapsed time from reaching negative slots.
    for (int i = time; i > time - t && i >= 0; i--) {
      Enumeration e = getObjects(i, l);
      System.err.println(" ==> Objects from time slot " + i);
      while (e.hasMoreElements()) {
        System.err.println(">> " + e.nextElement().toString());
      }
    }
  }

  /**
   * The event is routed by its runtime type. Events of any other type are dropped.
   */
  protected void fireEvent(AgentEvent event) {
    if (event instanceof SymptomEvent) {
      fireSymptomEvent(event);
    } else if (event instanceof DiagnosisEvent) {
      fireDiagnosisEvent(event);
    } else if (event instanceof ReactionEvent) {
      fireReactionEvent(event);
    }
  }

  /**
   * Add a symptom to the board.
   *
   * @param s symptom to add
   */
  public void addSymptom(Symptom s) {
    log.log("Symptom " + s + " being added", 2, FAC_DIAGBOARD);
    // A null symptom is not stored, but an added event is still fired carrying it.
    addObject(s, symptoms);
    startFireEvent(new SymptomEvent(this, s, 0));
  }

  /**
   * Remove a symptom from the board.
   *
   * @param s symptom to remove
   */
  public void removeSymptom(Symptom s) {
    log.log("Symptom " + s + " being removed", 2, FAC_DIAGBOARD);
    removeObject(s, symptoms);
    startFireEvent(new SymptomEvent(this, s, 1));
  }

  /**
   * Return enumeration of symptoms on the symptom board.
   *
   * @return an enumeration of the symptoms currently on the board.
   */
  protected Enumeration getSymptoms() {
    return getObjects(symptoms);
  }

  /**
   * Return enumeration of symptoms created during a single refresh of the board.
   *
   * @param t the refresh number from which to get symptoms.
   * @return an enumeration of symptoms created at the time specified.
   */
  public Enumeration getSymptoms(int t) {
    return getObjects(t, symptoms);
  }

  /**
   * Return an enumeration of symptoms matching the given string.
   *
   * @param s the symptom criterion for return.
   * @return an enumeration of symptoms matching String parameter s.
   */
  public Enumeration getSymptoms(String s) {
    return getObjects(s, symptoms);
  }

  /**
   * Return an enumeration of symptoms matching the given object.
   *
   * @param s the symptom object criterion for return.
   * @return an enumeration of symptoms matching Object parameter s.
   */
  public Enumeration getSymptoms(Object s) {
    return getObjects(s, symptoms);
  }

  /**
   * Method for printing symptoms on the board to standard error.
   *
   * @param t the number of refreshes to print out, starting with the current time.
   */
  public void printSymptoms(int t) {
    printObjects(t, symptoms);
  }

  /**
   * Symptom added event.
   *
   * @param e SymptomEvent.
   */
  public void symptomAdded(SymptomEvent e) {
    addSymptom(e.getSymptom());
  }

  /**
   * Symptom removed event.
   *
   * @param e SymptomEvent.
   */
  public void symptomRemoved(SymptomEvent e) {
    removeSymptom(e.getSymptom());
  }

  /**
   * Symptom changed event.
   *
   * @param e SymptomEvent.
   */
  public void symptomChanged(SymptomEvent e) {
  }

  public void addSymptomEventListener(SymptomEventListener l) {
    slisteners.addElement(l);
  }

  public void removeSymptomEventListener(SymptomEventListener l) {
    slisteners.removeElement(l);
  }

  protected void fireSymptomEvent(AgentEvent event) {
    SymptomEvent e = (SymptomEvent) event;
    Enumeration enumeration = slisteners.elements();
    log.log("Firing a symptom event", 4, FAC_DIAGBOARD);
    while (enumeration.hasMoreElements()) {
      SymptomEventListener l = (SymptomEventListener) enumeration.nextElement();
      // Activity is checked before each listener, so once the event is no longer active the
      // remaining listeners are skipped.
      if (!event.isActive()) {
        break;
      }

      // event IDs: 0 = added, 1 = removed, 2 = changed
      switch (event.getID()) {
        case 0:
          l.symptomAdded(e);
          break;
        case 1:
          l.symptomRemoved(e);
          break;
        case 2:
          l.symptomChanged(e);
        default:
          break;
      }
    }
    if (log != null) {
      log.log(e, 2, FAC_DIAGBOARD);
    }
    log.log("Fired a symptom event", 5, FAC_DIAGBOARD);
  }

  /**
   * Add a Diagnosis to the board.
   *
   * @param d Diagnosis to add
   */
  public void addDiagnosis(Diagnosis d) {
    log.log("Diagnosis " + d + " being added", 2, FAC_DIAGBOARD);
    addObject(d, diagnoses);
    startFireEvent(new DiagnosisEvent(this, d, 0));
  }

  /**
   * Remove a Diagnosis from the board.
   *
   * @param d Diagnosis to remove
   */
  public void removeDiagnosis(Diagnosis d) {
    log.log("Diagnosis " + d + " being removed", 2, FAC_DIAGBOARD);
    removeObject(d, diagnoses);
    startFireEvent(new DiagnosisEvent(this, d, 1));
  }

  /**
   * Return enumeration of Diagnoses on the Diagnosis board.
   *
   * @return an enumeration of the Diagnoses currently on the board.
   */
  protected Enumeration getDiagnoses() {
    return getObjects(diagnoses);
  }

  /**
   * Return enumeration of Diagnoses created during a single refresh of the board.
   *
   * @param t the refresh number from which to get Diagnoses.
   * @return an enumeration of Diagnoses created at the time specified.
   */
  public Enumeration getDiagnoses(int t) {
    return getObjects(t, diagnoses);
  }

  /**
   * Return an enumeration of Diagnoses matching the given string.
   *
   * @param s the Diagnosis criterion for return.
   * @return an enumeration of Diagnoses matching String parameter s.
   */
  public Enumeration getDiagnoses(String s) {
    return getObjects(s, diagnoses);
  }

  /**
   * Return an enumeration of Diagnoses matching the given object.
   *
   * @param s the Diagnosis object criterion for return.
   * @return an enumeration of Diagnoses matching Object parameter s.
   */
  public Enumeration getDiagnoses(Object s) {
    return getObjects(s, diagnoses);
  }

  /**
   * Method for printing Diagnoses on the board to standard error.
   *
   * @param t the number of refreshes to print out, starting with the current time.
   */
  public void printDiagnoses(int t) {
    printObjects(t, diagnoses);
  }

  /**
   * Diagnosis added event.
   *
   * @param e DiagnosisEvent.
   */
  public void diagnosisAdded(DiagnosisEvent e) {
    addDiagnosis(e.getDiagnosis());
  }

  /**
   * Diagnosis removed event.
   *
   * @param e DiagnosisEvent.
   */
  public void diagnosisRemoved(DiagnosisEvent e) {
    removeDiagnosis(e.getDiagnosis());
  }

  /**
   * Diagnosis changed event.
   *
   * @param e DiagnosisEvent.
   */
  public void diagnosisChanged(DiagnosisEvent e) {
    // A change is handled as an add. The diagnosis is not stored twice, but an added event is
    // fired to this board's listeners.
    addDiagnosis(e.getDiagnosis());
  }

  public void addDiagnosisEventListener(DiagnosisEventListener l) {
    dlisteners.addElement(l);
  }

  public void removeDiagnosisEventListener(DiagnosisEventListener l) {
    dlisteners.removeElement(l);
  }

  protected void fireDiagnosisEvent(AgentEvent event) {
    DiagnosisEvent e = (DiagnosisEvent) event;
    Enumeration enumeration = dlisteners.elements();
    log.log("Firing a diagnosis event", 4, FAC_DIAGBOARD);
    while (enumeration.hasMoreElements()) {
      DiagnosisEventListener l = (DiagnosisEventListener) enumeration.nextElement();
      // Activity is checked before each listener, so once the event is no longer active the
      // remaining listeners are skipped.
      if (!event.isActive()) {
        break;
      }

      // event IDs: 0 = added, 1 = removed, 2 = changed
      switch (event.getID()) {
        case 0:
          l.diagnosisAdded(e);
          break;
        case 1:
          l.diagnosisRemoved(e);
          break;
        case 2:
          l.diagnosisChanged(e);
        default:
          break;
      }
    }
    if (log != null) {
      log.log(e, 2, FAC_DIAGBOARD);
    }
    log.log("Fired a diagnosis event", 5, FAC_DIAGBOARD);
  }

  /**
   * Add a Reaction to the board.
   *
   * @param r Reaction to add
   */
  public void addReaction(Reaction r) {
    log.log("Reaction " + r + " being added", 2, FAC_DIAGBOARD);
    addObject(r, reactions);
    startFireEvent(new ReactionEvent(this, r, 0));
  }

  /**
   * Remove a Reaction from the board.
   *
   * @param r Reaction to remove
   */
  public void removeReaction(Reaction r) {
    log.log("Reaction " + r + " being removed", 2, FAC_DIAGBOARD);
    removeObject(r, reactions);
    startFireEvent(new ReactionEvent(this, r, 1));
  }

  /**
   * Return enumeration of Reactions on the Reaction board.
   *
   * @return an enumeration of the Reactions currently on the board.
   */
  protected Enumeration getReactions() {
    return getObjects(reactions);
  }

  /**
   * Return enumeration of Reactions created during a single refresh of the board.
   *
   * @param t the refresh number from which to get Reactions.
   * @return an enumeration of Reactions created at the time specified.
   */
  public Enumeration getReactions(int t) {
    return getObjects(t, reactions);
  }

  /**
   * Return an enumeration of Reactions matching the given string.
   *
   * @param s the Reaction criterion for return.
   * @return an enumeration of Reactions matching String parameter s.
   */
  public Enumeration getReactions(String s) {
    return getObjects(s, reactions);
  }

  /**
   * Return an enumeration of Reactions matching the given object.
   *
   * @param s the Reaction object criterion for return.
   * @return an enumeration of Reactions matching Object parameter s.
   */
  public Enumeration getReactions(Object s) {
    return getObjects(s, reactions);
  }

  /**
   * Method for printing Reactions on the board to standard error.
   *
   * @param t the number of refreshes to print out, starting with the current time.
   */
  public void printReactions(int t) {
    printObjects(t, reactions);
  }

  /**
   * Reaction added event.
   *
   * @param e ReactionEvent.
   */
  public void reactionAdded(ReactionEvent e) {
    addReaction(e.getReaction());
  }

  /**
   * Reaction removed event.
   *
   * @param e ReactionEvent.
   */
  public void reactionRemoved(ReactionEvent e) {
    removeReaction(e.getReaction());
  }

  /**
   * Reaction changed event.
   *
   * @param e ReactionEvent.
   */
  public void reactionChanged(ReactionEvent e) {
  }

  public void addReactionEventListener(ReactionEventListener l) {
    rlisteners.addElement(l);
  }

  public void removeReactionEventListener(ReactionEventListener l) {
    rlisteners.removeElement(l);
  }

  protected void fireReactionEvent(AgentEvent event) {
    ReactionEvent e = (ReactionEvent) event;
    Enumeration enumeration = rlisteners.elements();
    log.log("Firing a reaction event", 4, FAC_DIAGBOARD);
    while (enumeration.hasMoreElements()) {
      ReactionEventListener l = (ReactionEventListener) enumeration.nextElement();
      // Activity is checked before each listener, so once the event is no longer active the
      // remaining listeners are skipped.
      if (!event.isActive()) {
        break;
      }

      // event IDs: 0 = added, 1 = removed, 2 = changed
      switch (event.getID()) {
        case 0:
          l.reactionAdded(e);
          break;
        case 1:
          l.reactionRemoved(e);
          break;
        case 2:
          l.reactionChanged(e);
        default:
          break;
      }
    }
    if (log != null) {
      log.log(e, 2, FAC_DIAGBOARD);
    }
    log.log("Fired a reaction event", 5, FAC_DIAGBOARD);
  }

  /**
   * MessageEventListener interface method.
   *
   * @param e MessageEvent
   */
  public void messageSent(MessageEvent e) {
  }

  /**
   * MessageEventListener interface method.
   *
   * @param e MessageEvent
   */
  public void messageReceived(MessageEvent e) {
    // Only connections of type 1 are handled here. Of those, only an "ask" whose content word is
    // DiagnosisQuery gets an answer, and replies and tells are not processed.
    if (e.getConnection().getType() != 1) {
      return;
    }
    KQMLMessage m = (KQMLMessage) e.getMessage();
    String perf = m.getPerformative();
    if (perf.equalsIgnoreCase("reply") || perf.equalsIgnoreCase("tell")) {

    } else if (perf.equalsIgnoreCase("ask")) {
      if (m.contentWord().equals("DiagnosisQuery")) handleDiagnosisQuery(m);
    } else {
    }
  }

  /**
   * There is a popup menu.
   *
   * @return true
   */
  public boolean hasPopupMenu() {
    return true;
  }

  /**
   * Process mouse events.
   *
   * @param e MouseEvent
   */
  public void processMouseEvent(MouseEvent e) {
    // The menu opens on any press as well as on the platform's popup trigger, which may come on
    // release.
    if (e.getID() == MouseEvent.MOUSE_PRESSED || e.isPopupTrigger()) {
      menu.show(this, e.getX(), e.getY());
    }
  }

  /**
   * MouseListener interface method.
   *
   * @param e MouseEvent
   */
  public void mouseClicked(MouseEvent e) {
    processMouseEvent(e);
  }

  /**
   * MouseListener interface method.
   *
   * @param e MouseEvent
   */
  public void mousePressed(MouseEvent e) {
    processMouseEvent(e);
  }

  /**
   * MouseListener interface method.
   *
   * @param e MouseEvent
   */
  public void mouseReleased(MouseEvent e) {
    processMouseEvent(e);
  }

  /**
   * Handles a mouse drag.
   *
   * @param e MouseEvent
   */
  public void mouseDragged(MouseEvent e) {
    processMouseEvent(e);
  }

  /**
   * MouseListener interface method.
   *
   * @param e MouseEvent
   */
  public void mouseEntered(MouseEvent e) {
  }

  /**
   * MouseListener interface method.
   *
   * @param e MouseEvent
   */
  public void mouseExited(MouseEvent e) {
  }

  /**
   * Handles a mouse move.
   *
   * @param e MouseEvent
   */
  public void mouseMoved(MouseEvent e) {
  }

  /**
   * Method to send diagnosis query to a specified agent.
   *
   * @param agentName The name of the agent to send the query to.
   * @param type The type of Diagnosis to query for.
   * @return id number used to match query with reply.
   */
  public long sendDiagnosisQuery(String agentName, String type) {
    log.log("Sending diagnosis query for " + type, 2, FAC_DIAGBOARD);
    String content = "(DiagnosisQuery " + type + ")";
    KQMLMessage mess = new KQMLMessage("ask", content, agentName);
    // The random id travels as reply-with and comes back as in-reply-to, so a caller matches
    // replies to this query by the returned value. One query can produce several replies, one per
    // matching diagnosis.
    long id = State.getRandom().nextLong();
    mess.addField("reply-with", String.valueOf(id));
    log.log("Sending query to " + mess.getDestAddr(), 3, FAC_DIAGBOARD);
    communicate.sendMessage(mess);
    return id;
  }

  /**
   * Method to handle diagnosis query from a specified agent. Method will get all the agent.diagnoses
   * that match the query and will send them as separate messages in response.
   *
   * <p>The content of the sent messages looks like this:
   *
   * <p>(DiagnosisQuery agent.diagnose.diagnosis.Diagnosis-object-string)
   *
   * @param m The query message
   */
  public void handleDiagnosisQuery(KQMLMessage m) {
    log.log(
        "Handling diagnosis query from " + m.getSourceAddr(), 2, FAC_DIAGBOARD);
    String content = m.contentData();
    StringTokenizer tok = new StringTokenizer(content);
    // The first token of the content data is the type to match against each diagnosis's
    // description or name. Empty content data makes nextToken throw NoSuchElementException.
    String type = tok.nextToken();
    // Matches are collected first so that the empty case can be answered with a single "None"
    // reply.
    Vector v = new Vector();
    Enumeration e = getDiagnoses(type);
    while (e.hasMoreElements()) {
      Diagnosis d = (Diagnosis) e.nextElement();
      v.addElement(d);
    }
    // One reply message is reused for every match. Its content is overwritten before each send,
    // and every reply carries the same in-reply-to value taken from the query's reply-with.
    KQMLMessage mess = new KQMLMessage("reply", "", m.getSourceAddr());
    mess.addField("in-reply-to", m.getField("reply-with"));
    if (v.isEmpty()) {
      log.log("No matching agent.diagnoses found", 3, FAC_DIAGBOARD);
      String str = "(DiagnosisQuery None)";
      mess.setContent(str);
      communicate.sendMessage(mess);
      return;
    }
    log.log(
        "" + v.size() + " matching diagnoses found", 3, FAC_DIAGBOARD);
    e = v.elements();
    while (e.hasMoreElements()) {
      Diagnosis d = (Diagnosis) e.nextElement();
      String str = "(DiagnosisQuery ";
      try {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bout);
        out.writeObject(d);
        out.flush();
        out.close();
        // The serialized bytes are carried as ISO-8859-1 text so that decodeDiagnosisMessage can
        // recover the exact bytes.
        str += bout.toString("ISO-8859-1") + ")";
      } catch (IOException ex) {
        log.log("Error: " + ex, 0, FAC_DIAGBOARD);
      }
      mess.setContent(str);
      log.log(
          "Responding with diagnosis " + d, 3, FAC_DIAGBOARD);
      communicate.sendMessage(mess);
    }
  }

  /**
   * Utility method to decode a Diagnosis from a KQMLMessage with contentWord (DiagnosisQuery
   * agent.diagnose.diagnosis.Diagnosis-object-string).
   *
   * @param m The message to be decoded.
   * @return The extracted Diagnosis, or null if there is none or the decoding fails.
   */
  public Diagnosis decodeDiagnosisMessage(KQMLMessage m) {
    Diagnosis d = null;
    if (m.contentWord().equals("DiagnosisQuery") && m.getPerformative().equals("reply")) {
      String content = m.contentData();
      // A "None" reply is what handleDiagnosisQuery sends when nothing matched, so it decodes to
      // null, just as a failed decode does.
      if (content.length() == 4 && content.equals("None")) {
        return null;
      }
      try {
        // ISO-8859-1 maps each byte 0 to 255 to exactly one char and back, so the serialized bytes
        // survive the round trip through a String. The sender must encode with the same charset.
        ByteArrayInputStream bin = new ByteArrayInputStream(content.getBytes("ISO-8859-1"));
        // A reply carries a Diagnosis only: no other class is read from the stream.
        ObjectInputStream in = new ObjectInputStream(bin) {
            protected Class<?> resolveClass(ObjectStreamClass c)
                throws IOException, ClassNotFoundException {
              if (!c.getName().equals(Diagnosis.class.getName())
                  && !c.getName().equals(BoardObject.class.getName())) {
                throw new InvalidClassException(c.getName(), "not a diagnosis");
              }
              return super.resolveClass(c);
            }
          };
        Object o = in.readObject();
        d = (Diagnosis) o;
      } catch (Exception ex) {
        log.log("Error: " + ex, 0, FAC_DIAGBOARD);
      }
      return d;
    }
    return d;
  }
}
