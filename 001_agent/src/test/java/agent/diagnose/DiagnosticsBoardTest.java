/*
 * These tests cover a single agent "D" whose DiagnosticsBoard is shown in a visible AWT frame.
 * Heard records every symptom, diagnosis and reaction event as its string form. setTime sets the
 * state's Time, which decides the slot each new object is filed under. popup presses the board,
 * picks a menu item through the private menu field and captures what the item prints to standard
 * error. All tests share one board, so each test uses its own time slots (20, 0 to 7, 30).
 */
package agent.diagnose;

import static org.junit.Assert.*;

import agent.diagnose.causal.Diagnostics;
import agent.diagnose.diagnosis.*;
import agent.diagnose.reaction.*;
import agent.diagnose.symptom.*;
import agent.simplest.*;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** One agent's board: objects by time slot, their events, and the "Board Contents" popup. */
public class DiagnosticsBoardTest {

  static State state;
  static Diagnostics diagnostics;
  static DiagnosticsBoard board;
  static Vector<String> heard = new Vector<>();

  /**
   * A single listener implements all three interfaces, so heard keeps every board event in the
   * order it fired.
   */
  static class Heard implements SymptomEventListener, DiagnosisEventListener, ReactionEventListener {
    public void symptomAdded(SymptomEvent e) { heard.add(e.toString()); }
    public void symptomRemoved(SymptomEvent e) { heard.add(e.toString()); }
    public void symptomChanged(SymptomEvent e) { heard.add(e.toString()); }
    public void diagnosisAdded(DiagnosisEvent e) { heard.add(e.toString()); }
    public void diagnosisRemoved(DiagnosisEvent e) { heard.add(e.toString()); }
    public void diagnosisChanged(DiagnosisEvent e) { heard.add(e.toString()); }
    public void reactionAdded(ReactionEvent e) { heard.add(e.toString()); }
    public void reactionRemoved(ReactionEvent e) { heard.add(e.toString()); }
    public void reactionChanged(ReactionEvent e) { heard.add(e.toString()); }
  }

  @BeforeClass
  public static void setUp() throws Exception {
    System.setProperty("Name", "D");
    Control control = new Control(false);
    FileLog log = new FileLog();
    log.setFileName(File.createTempFile("board", ".log").getPath());
    state = new State();
    new Communicate();
    new Observe();
    diagnostics = new Diagnostics();
    board = new DiagnosticsBoard();
    control.setupComponents();
    Heard h = new Heard();
    board.addSymptomEventListener(h);
    board.addDiagnosisEventListener(h);
    board.addReactionEventListener(h);
    // The board is placed in a shown frame before any popup is used, because AWT can only show a
    // popup menu over a component that is showing.
    Frame f = new Frame();
    f.add(board);
    f.pack();
    f.setVisible(true);
  }

  static void setTime(int t) {
    state.setProperty("Time", new Integer(t));
  }

  /** Presses the board, picks the popup item, returns what it printed to standard error. */
  static String popup(String label) throws Exception {
    board.dispatchEvent(new MouseEvent(board, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
    // The menu is a private field, so it is read through reflection.
    Field f = DiagnosticsBoard.class.getDeclaredField("menu");
    f.setAccessible(true);
    PopupMenu menu = (PopupMenu) f.get(board);
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Standard error is swapped for a buffer while the items fire and is restored afterwards.
    // Every item whose label matches is dispatched.
    System.setErr(new PrintStream(out));
    for (int i = 0; i < menu.getItemCount(); i++) {
      MenuItem m = menu.getItem(i);
      if (m.getLabel().equals(label)) m.dispatchEvent(new ActionEvent(m, ActionEvent.ACTION_PERFORMED, ""));
    }
    System.setErr(err);
    return out.toString();
  }

  static String names(Enumeration e) {
    Vector<String> v = new Vector<>();
    while (e.hasMoreElements()) v.add(((BoardObject) e.nextElement()).getName());
    Collections.sort(v);
    return v.toString();
  }

  @Test
  public void keepsDiagnosesFromDiagnosticsAndFiresBoardEvents() throws Exception {
    heard.clear();
    setTime(20);
    Diagnosis d = new Diagnosis("Overload", "Too many tasks", diagnostics);
    // The event carries time 0, but the expected text says "at 20", so the board files the
    // diagnosis under the current Time.
    diagnostics.startFireEvent(new DiagnosisEvent(diagnostics, d, 0));
    Symptom s = new Symptom("Late", "Deadline missed", null);
    board.addSymptom(s);
    board.removeSymptom(s);
    Reaction r = new Reaction("Drop", "Drop a task", null);
    board.addReaction(r);
    assertEquals("[Diagnosis added: Overload (Too many tasks) at 20, Symptom added: Late (Deadline missed) at 20,"
        + " Symptom removed: Late (Deadline missed) at 20, Reaction added: Drop (Drop a task) at 20]", heard.toString());
    // The symptom was removed, so slot 20 holds no symptoms.
    assertEquals("[]", names(board.getSymptoms(20)));
    assertEquals(" ==> Objects from time slot 20\n>> Overload (Too many tasks) at 20\n", popup("Diagnoses (Current)"));
    // reset empties the diagnoses of slot 20 but leaves the reaction in place.
    board.reset();
    assertEquals("[]", names(board.getDiagnoses(20)));
    assertEquals("[Drop]", names(board.getReactions(20)));
  }

  @Test
  public void printsTheCurrentTheLastFiveOrAllTimeSlots() throws Exception {
    // One symptom is added per slot, in slots 0 to 7.
    for (int t = 0; t <= 7; t++) {
      setTime(t);
      board.addSymptom(new Symptom("s" + t, "slot", null));
    }
    assertEquals(" ==> Objects from time slot 7\n>> s7 (slot) at 7\n", popup("Symptoms (Current)"));
    String last5 = popup("Symptoms (Last 5)");
    assertTrue(last5, last5.startsWith(" ==> Objects from time slot 7\n>> s7"));
    // "Last 5" counted back from slot 7 covers slots 7, 6, 5, 4 and 3, so the output ends with
    // slot 3.
    assertTrue(last5, last5.endsWith(" ==> Objects from time slot 3\n>> s3 (slot) at 3\n"));
    String all = popup("Symptoms (All)");
    // "All" goes down to slot 0, with slot 4 printed on the way.
    assertTrue(all, all.contains(">> s4") && all.endsWith(" ==> Objects from time slot 0\n>> s0 (slot) at 0\n"));
  }

  @Test
  public void findsObjectsByNameOrDescriptionAndBySourceClass() {
    setTime(30);
    board.addSymptom(new Symptom("Slow", "a", diagnostics));
    // This symptom's description is "Slow" and its source is a String. A search by name or
    // description finds it, but a search by source class does not.
    board.addSymptom(new Symptom("Stuck", "Slow", "text"));
    board.addSymptom(new Symptom("Idle", "b", diagnostics));
    assertEquals("[Slow, Stuck]", names(board.getSymptoms("Slow")));
    // The search passes a fresh Diagnostics instance, yet it matches symptoms whose source is the
    // board's own instance, so the match is by class.
    assertEquals("[Idle, Slow]", names(board.getSymptoms(new Diagnostics())));
  }
}
