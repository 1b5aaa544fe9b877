/*
 * These tests check that entries and descriptions write themselves as text and read that text back
 * into equal objects. They also check how a description's expressions decide whether checkEntry
 * accepts a fixed entry with task Deliver and cost 4.
 */
package agent.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

/**
 * Entries and descriptions as text, and how a description's expressions
 * accept entries.
 */
public class EntryTest {

  private static Entry entry() {
    Entry e = new Entry("B");
    e.addField(Entry.TASK, "Deliver");
    e.addField(Entry.COST, "4");
    return e;
  }

  private static boolean accepts(String expression) {
    EntryDescription d = new EntryDescription("B");
    d.addField("k", expression);
    return d.checkEntry(entry());
  }

  @Test
  public void entriesAndDescriptionsReadBackTheirText() throws Exception {
    Entry e = entry();
    // The copy is built with agent "x" but reports B, so the agent read from the text takes
    // precedence.
    Entry copy = new Entry("x", e.toString());
    assertEquals(e, copy);
    assertEquals("B", copy.getAgent());
    EntryDescription d = new EntryDescription("B");
    d.addField("k", "((_Cst < 5) && !(_Tk == \"Pick up\"))");
    assertEquals(d, new EntryDescription("x", d.toString()));
  }

  @Test
  public void entriesWithABarInABracketOrNoFieldsReadBackTheirText() throws Exception {
    Entry e = entry();
    // A bar inside brackets in a field value survives the round trip.
    e.addField(Entry.NAME, "[Deliver|Pick up]");
    assertEquals(e, new Entry("x", e.toString()));
    Entry none = new Entry("B");
    assertEquals(none, new Entry("x", none.toString()));
  }

  @Test
  public void descriptionsAcceptEntriesTheirExpressionsDoNotRule() throws Exception {
    assertTrue(accepts("(_Tk != null)"));
    assertFalse(accepts("(_Dir != null)"));
    // Cost 4 is below 5.0 and the task is Deliver, so both sides hold and the entry is accepted.
    assertTrue(accepts("((_Cst < 5.0) && (_Tk == \"Deliver\"))"));
    assertFalse(accepts("(_Cst >= 10) || !(_Tk == \"Deliver\")"));
    // an order comparison on a missing field decides nothing
    assertTrue(accepts("(_Qua > 3)"));
    // The order test on the missing field does not reject, but _Dir is missing, so the conjunction
    // fails.
    assertFalse(accepts("(_Qua > 3) && (_Dir != null)"));
    try {
      // An expression with a missing right operand makes the constructor throw ParseException.
      new EntryDescription("x", "[D B 1[k:(_Tk != )]]");
      fail("bad expression read");
    } catch (ParseException ex) {
    }
  }
}
