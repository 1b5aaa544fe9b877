package taems;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Enumeration;

import org.junit.Test;

import taems.parser.ReadTTaems;
import utilities.Distribution;
import utilities.KQMLMessage;
import utilities.Log;

public class TaemsTest {

  /** Every kind of item; "Away" is not defined, so it stands for a VirtualTaskBase. */
  static final String ALL = "; a comment\n(Taems \"Test structure\" (agent PRIMARY) (Criteria 10.0 20.0 60.0 1.0 0.5 0.5)\n"
    + " (Task root-task_* (agent PRIMARY) (qaf SeqSumQAF) (subtasks Cook Serve Away) (est -1) (deadline 60)\n"
    + "  (attr n Integer 3) (attr l Long 4) (attr f Float 1.5) (attr d Double NaN) (attr b Boolean true) (attr \"s p\" String \"a (b) \\\"c\\\"\"))\n"
    + " (Method Cook (agent PRIMARY) (outcome Good 0.8 (quality 10.0 1.0) (duration 20.0 0.5 30.0 0.5) (cost 5.0 1.0))\n"
    + "  (outcome Burnt 0.2 (quality 2.0 1.0)))\n"
    + " (Method Serve (agent Bob) (nonlocal) (outcome Done 1.0 (quality 5.0 1.0)))\n"
    + " (Resource Oven (state 1.0) (depleted 0.0) (overloaded 2.0))\n"
    + " (EnablesInterrelationship e1 (agent Bob) (from Cook) (to Serve) (cost 1.0 1.0) (delay 0.0 1.0) (duration 2.0 1.0))\n"
    + " (Commitment c1 (id -5) (type deadline) (from Bob) (to PRIMARY) (resource Oven) (importance 2) (minquality 3.5) (est 1)\n"
    + "  (deadline 40) (timesatisfied 30) (quantity -1.5) (quality 5.0 1.0) (time 30.0 1.0) (tasks (Method Serve (agent Bob))) (attr x Float 1.0))\n"
    + " (locale kitchen (temp 21.5)))";

  static Taems read(String s) {
    return new ReadTTaems(new Log(System.out)).readTTaems(new StringReader(s));
  }

  @Test
  public void textRoundTrip() {
    Taems t = read(ALL);
    String s = t.toString();
    assertEquals(s, read(s).toString());
    assertEquals(s, read(t.toTTaems(1)).toString());
    assertTrue(s.indexOf("(locale kitchen (temp 21.5))") > 0 && s.indexOf("(attr \"s p\" String \"a (b) \\\"c\\\"\")") > 0);
    assertTrue(t.findNode(new Node("Away")) instanceof VirtualTaskBase);
    // inside KQML content, and through the wire text
    KQMLMessage m = new KQMLMessage(new KQMLMessage("tell", "(AddTaems " + s + ")", "simulator").getData());
    assertEquals(s, read(m.contentData()).toString());
    // a text of only a commitment
    String c = t.getCommitments().nextElement().toString();
    assertEquals(c, read(c).getCommitments().nextElement().toString());
    assertNull(read("(Taems x (Task a)"));
  }

  @Test
  public void qafAccumulation() {
    String[] qafs = { "SumQAF", "SeqSumQAF", "SeqMinQAF", "SeqMaxQAF" };
    float[] want = { 13.4f, 13.4f, 0f, 8.4f };
    for (int i = 0; i < qafs.length; i++)
      assertEquals(qafs[i], want[i], read(ALL.replace("SeqSumQAF", qafs[i])).getNode().getCurrentQuality(), 1e-5);
    assertEquals(5f, read(ALL.replace("Away", "").replace("SeqSumQAF", "SeqMinQAF")).getNode().getCurrentQuality(), 1e-5);
  }

  @Test
  public void distribution() {
    Distribution d = new Distribution(10, 0.25);
    d.appendTerm(20, 0.75f);
    assertEquals(17.5f, d.calculateAvg(), 1e-5);
    assertEquals(20f, d.calculateMax(), 0);
    assertEquals("10.0 0.25 20.0 0.75", d.toString());
    assertEquals(0f, new Distribution().calculateAvg(), 0);
  }

  @Test
  public void findNodeTemplates() {
    Taems t = read(ALL);
    assertEquals(2, count(t.findNodes(new Method())));
    assertEquals(4, count(t.findNodes(new TaskBase())));
    assertTrue(t.findNode(new Node("Oven")) instanceof Resource);
    Method m = new Method();
    m.setAgent(new Agent("Bob"));
    assertEquals("Serve", t.findNode(m).getLabel());
    m.setLabel("Cook");
    assertNull(t.findNode(m));
    assertEquals(1, count(t.findNodes(new EnablesInterrelationship())));
  }

  static int count(Enumeration e) {
    int n = 0;
    for (; e.hasMoreElements(); e.nextElement()) n++;
    return n;
  }

  @Test
  public void cloneIsIndependent() {
    Taems t = read(ALL), c = (Taems) t.clone();
    String s = t.toString();
    Method cook = (Method) c.findNode(new Node("Cook"));
    cook.removeAllOutcomes();
    cook.setAttribute("n", new Integer(1));
    ((Interrelationship) c.findNode(new EnablesInterrelationship())).excise();
    ((TaskBase) c.findNode(new Node("Serve"))).excise();
    c.addCommitment((Commitment) ((Commitment) c.getCommitments().nextElement()).clone());
    assertEquals(s, t.toString());
    assertNotEquals(s, c.toString());
    // the copy's commitment names the copy's own node
    assertSame(c.findNode(new Node("Serve")), ((Commitment) c.getCommitments().nextElement()).getTasks().nextElement());
  }

  /** The library's job: read, query, change, write back. */
  @Test
  public void readQueryChangeWrite() {
    Taems t = read(ALL);
    Task root = t.getNode();
    assertEquals("root-task_*", root.getLabel());
    Method cook = (Method) t.findNode(new Method()), serve = (Method) t.findNode(new Node("Serve"));
    Interrelationship e = (Interrelationship) cook.getAffectedInterrelationships().nextElement();
    assertSame(serve, e.getTo());
    assertSame(e, serve.getAffectingInterrelationships().nextElement());
    assertEquals("Bob", e.getTo().getAgent().getLabel());

    Method eat = new Method();
    eat.setLabel("Eat");
    eat.addOutcome(new Outcome("Full", new Distribution(4, 1), new Distribution(10, 1), new Distribution(0, 1), 1));
    root.addSubtask(eat);
    cook.removeAllOutcomes();
    e.excise();
    serve.excise();
    t.removeNode(serve);
    assertEquals(4f, root.getCurrentQuality(), 1e-5);
    assertFalse(cook.getAffectedInterrelationships().hasMoreElements());

    Taems u = read(t.toString());
    assertEquals(4f, u.getNode().getCurrentQuality(), 1e-5);
    assertNotNull(u.findNode(new Node("Eat")));
    assertEquals(0, count(u.findNodes(new EnablesInterrelationship())));
    assertEquals(t.toString(), u.toString());
  }

  @Test
  public void importMergesNewNodesOnly() {
    Taems t = read(ALL);
    t.importTaems(read(ALL.replace("Serve Away", "Serve Away Wash") + "(Method Wash (outcome w 1.0 (quality 1.0 1.0)))"));
    String s = t.toString();
    assertTrue(s.indexOf("(subtasks Cook Serve Away Wash)") > 0);
    assertEquals(3, count(t.findNodes(new Method())));
    assertEquals(1, count(t.findNodes(new EnablesInterrelationship())));
    assertEquals(1, count(t.getCommitments()));
    assertEquals(14.4f, t.getNode().getCurrentQuality(), 1e-5);
  }
}
