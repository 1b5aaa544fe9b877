/*
 * A plain stand-in for the environment simulator, a separate server program
 * that is not part of this code.  It does only what the agents' code
 * (agent.mass) needs: it keeps each agent's objective task structures, runs
 * their methods, keeps the locales and their readings, drives the agents'
 * clock and passes messages between agents.  It prints what it does, each
 * line headed by its clock: "[time] text".
 *
 *   bin/run simulator.Simulator [port [tick-ms [locales.ttaems ...]]]
 *
 * listens on the port (default 6400) and, while an agent is connected,
 * advances its clock every tick-ms milliseconds (default 200); each file is
 * learnt as a TextualTaems.
 *
 * Protocol: KQML messages (utilities.KQMLMessage), content (Word data...).
 * Agent to simulator (:receiver simulator, :sender the agent's Name):
 *   tell (Register)                 the connection is the sender's
 *   tell (AddTaems <structure>)     keep the objective structure by its label
 *                                   (a structure of a known label replaces it)
 *   tell (RemoveTaems [label])      drop the structure, or all the agent's
 *   tell (TextualTaems <structure>) learn the locales in it: items
 *                                   (Locale name (Reading value)... (Agents A...)),
 *                                   the readings there and the agents in it;
 *                                   (Links B C...) names the neighbour locales
 *   tell (Execute <method> [start]) run the method of that label from the
 *                                   agent's structures, from the agent's start
 *                                   time (default: now): an outcome is drawn
 *                                   by its probability, then its quality,
 *                                   duration (in ticks, at least 1) and cost
 *   tell (Cancel <method>)          stop running it (no answer)
 *   ask :reply-with r (Sensor <reading>)   the reading in the agent's locale;
 *                                   also Location (the locale's name),
 *                                   LocalAgents (the connected agents there,
 *                                   "A B ...") and Links ("(here,B) (here,C) ...")
 * Simulator to agent:
 *   tell (Completed <method> <quality> <duration> <cost>)  when the duration is over
 *   tell (Time t)                   each tick, after that tick's completions
 *   tell :in-reply-to r (Sensor <reading> <value>)
 *   error (Execute <method>), error :in-reply-to r (Sensor <reading>) and errors
 *   to other requests, with :comment saying why
 * A message to another :receiver is passed on to that agent; to "*", to every
 * other agent.
 * A method completed with a quality above 0 changes each reading of the
 * agent's locale that it has a number attribute of the same name for by that
 * amount (e.g. (attr Temp Float -6.0)); if a reading would fall below 0, the
 * method fails: quality 0 and no change.  So do its Consumes- and
 * ProducesInterrelationships to a resource: the reading named like the
 * resource (0 if there is none) loses or gains their cost.  An agent whose
 * really-move-to-X method completed with a quality above 0 is in locale X.
 */
package simulator;

import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import taems.ConsumesInterrelationship;
import taems.Interrelationship;
import taems.Method;
import taems.Outcome;
import taems.ProducesInterrelationship;
import taems.Taems;
import taems.parser.ReadTTaems;

import utilities.Connection;
import utilities.Distribution;
import utilities.KQMLMessage;
import utilities.Log;

public class Simulator implements Runnable {

  /** A connected agent and its objective structures by label. */
  class Client implements Runnable {
    Connection c;
    String name = "?";
    Hashtable structures = new Hashtable();

    public void run() {
      try {
        while (true) handle(this, new KQMLMessage(KQMLMessage.receive(c.getInput(), c.getDelim())));
      } catch (IOException e) {
        synchronized (Simulator.this) {
          clients.removeElement(this);
          log(name + " left");
        }
      }
    }

    void send(String perf, String content, KQMLMessage m, String comment) {
      KQMLMessage r = new KQMLMessage(perf, content, name);
      r.setSourceAddr("simulator");
      if (m != null && m.getField("reply-with") != null) r.addField("in-reply-to", m.getField("reply-with"));
      if (comment != null) {
        r.addField("comment", comment);
        log(name + ": " + comment);
      }
      r.send(c.getOutput(), c.getDelim());
    }
  }

  /** A method being run. */
  static class Run {
    Client client;
    Method method;
    float quality, cost;
    int duration, finish;
  }

  private ServerSocket server;
  private int tick;
  private int time = 0;
  private Vector clients = new Vector(), runs = new Vector();
  /** Locale name to its readings (name to value text). */
  private Hashtable locales = new Hashtable();
  /** Agent name to its locale's name. */
  private Hashtable places = new Hashtable();
  private ReadTTaems reader = new ReadTTaems(new Log(System.out));
  private Random random = new Random();

  public Simulator(int port, int tick) throws IOException {
    server = new ServerSocket(port);
    this.tick = tick;
    Thread t = new Thread() {
      public void run() {
        try {
          while (true) {
            Client c = new Client();
            c.c = new Connection(server.accept(), 1, true);
            synchronized (Simulator.this) {
              clients.addElement(c);
            }
            new Thread(c).start();
          }
        } catch (IOException e) {
          log("Error: " + e);
        }
      }
    };
    t.setDaemon(true);
    t.start();
    log("listening on port " + port + ", a tick every " + tick + " ms");
  }

  public static void main(String[] args) throws IOException {
    Simulator s = new Simulator(args.length > 0 ? Integer.parseInt(args[0]) : 6400, args.length > 1 ? Integer.parseInt(args[1]) : 200);
    for (int i = 2; i < args.length; i++) s.learn(s.reader.readTTaems(args[i]));
    s.run();
  }

  /** Advances the clock every tick. */
  public void run() {
    while (true) {
      try {
        Thread.sleep(tick);
      } catch (InterruptedException e) {
        return;
      }
      tick();
    }
  }

  private synchronized void tick() {
    if (clients.isEmpty()) return;
    time++;
    for (Enumeration e = new Vector(runs).elements(); e.hasMoreElements(); ) {
      Run r = (Run) e.nextElement();
      if (r.finish > time) continue;
      runs.removeElement(r);
      if (r.quality > 0 && !affect(r)) r.quality = 0;
      if (r.quality > 0 && r.method.getLabel().startsWith("really-move-to-")) {
        places.put(r.client.name, r.method.getLabel().substring("really-move-to-".length()));
        log(r.client.name + " moved to " + places.get(r.client.name));
      }
      log(r.client.name + " completed " + r.method.getLabel() + " with quality " + r.quality);
      r.client.send("tell", "(Completed " + r.method.getLabel() + " " + r.quality + " " + r.duration + " " + r.cost + ")", null, null);
    }
    for (int i = 0; i < clients.size(); i++) ((Client) clients.elementAt(i)).send("tell", "(Time " + time + ")", null, null);
  }

  private synchronized void handle(Client c, KQMLMessage m) {
    if (m.getSourceAddr() != null) c.name = m.getSourceAddr();
    String to = m.getDestAddr(), word = m.contentWord(), data = m.contentData();
    if (to != null && !to.equals("simulator")) {
      boolean sent = false;
      for (int i = 0; i < clients.size(); i++) {
        Client d = (Client) clients.elementAt(i);
        if (d != c && (to.equals("*") || to.equals(d.name))) sent |= m.send(d.c.getOutput(), d.c.getDelim());
      }
      if (!sent && !to.equals("*")) c.send("error", m.getContent(), m, "no agent " + to);
    }
    else if (word.equals("Register")) log(c.name + " connected");
    else if (word.equals("AddTaems")) {
      Taems t = reader.readTTaems(new StringReader(data));
      if (t != null) c.structures.put(String.valueOf(t.getLabel()), t);
      if (t != null) log(c.name + " added structure " + t.getLabel());
    }
    else if (word.equals("RemoveTaems")) {
      if (data.length() == 0) c.structures.clear();
      else c.structures.remove(data);
      log(c.name + " removed structure " + (data.length() == 0 ? "(all)" : data));
    }
    else if (word.equals("TextualTaems")) learn(reader.readTTaems(new StringReader(data)));
    else if (word.equals("Execute")) start(c, data, m);
    else if (word.equals("Cancel")) {
      for (Enumeration e = new Vector(runs).elements(); e.hasMoreElements(); ) {
        Run r = (Run) e.nextElement();
        if (r.client == c && r.method.getLabel().equals(data) && runs.removeElement(r)) log(c.name + " aborted " + data);
      }
    }
    else if (word.equals("Sensor")) {
      Object v = reading(c.name, data);
      if (v == null) c.send("error", "(Sensor " + data + ")", m, "no reading " + data + " for " + c.name + " (locale " + places.get(c.name) + ")");
      else c.send("tell", "(Sensor " + data + " " + v + ")", m, null);
    }
    else c.send("error", m.getContent(), m, "unknown request " + word);
  }

  /** @return the reading in the agent's locale (Location, LocalAgents and Links made here), or null */
  private Object reading(String agent, String name) {
    Object place = places.get(agent), links;
    Hashtable readings = (Hashtable) (place == null ? null : locales.get(place));
    if (readings == null) return null;
    if (name.equals("Location")) return place;
    if (name.equals("Links") && (links = readings.get(name)) != null) return "(" + place + "," + ((String) links).replace(" ", ") (" + place + ",") + ")";
    if (!name.equals("LocalAgents")) return readings.get(name);
    String v = "";
    for (int i = 0; i < clients.size(); i++) {
      String a = ((Client) clients.elementAt(i)).name;
      if (place.equals(places.get(a))) v += " " + a;
    }
    return v.trim();
  }

  private void start(Client c, String data, KQMLMessage m) {
    String[] w = data.split("\\s+");
    String label = w[0];
    Method method = null;
    for (Enumeration e = c.structures.elements(); method == null && e.hasMoreElements(); )
      method = (Method) ((Taems) e.nextElement()).findNode(new Method(label, null));
    Outcome o = null;
    float p = random.nextFloat();
    for (Enumeration e = method == null ? new Vector().elements() : method.getOutcomes(); e.hasMoreElements() && p >= 0; ) {
      o = (Outcome) e.nextElement();
      p -= o.getProbability();
    }
    if (o == null) {
      c.send("error", "(Execute " + label + ")", m, "no method " + label + " with an outcome to execute");
      return;
    }
    Run r = new Run();
    r.client = c;
    r.method = method;
    r.quality = draw(o.getQuality());
    r.duration = Math.max(1, Math.round(draw(o.getDuration())));
    r.cost = draw(o.getCost());
    r.finish = (w.length > 1 ? Integer.parseInt(w[1]) : time) + r.duration;
    runs.addElement(r);
    log(c.name + " started " + label + " at " + (r.finish - r.duration) + " (quality " + r.quality + ", duration " + r.duration + ", cost " + r.cost + ")");
  }

  /** @return a value drawn by its probability (0 for none) */
  private float draw(Distribution d) {
    float p = random.nextFloat();
    int i = 0;
    while (d != null && i + 3 < d.size() && (p -= ((Float) d.elementAt(i + 1)).floatValue()) >= 0) i += 2;
    return d == null || d.isEmpty() ? 0 : ((Float) d.elementAt(i)).floatValue();
  }

  /** Applies the completed method to its agent's locale. @return false if a reading would fall below 0 */
  private boolean affect(Run r) {
    Object place = places.get(r.client.name);
    Hashtable readings = (Hashtable) (place == null ? null : locales.get(place)), changed = new Hashtable();
    if (readings == null) return true;
    for (Enumeration e = readings.keys(); e.hasMoreElements(); ) {
      Object k = e.nextElement(), a = r.method.getAttribute(k);
      if (a instanceof Number) changed.put(k, a);
    }
    for (Enumeration e = r.method.getAffectedInterrelationships(); e.hasMoreElements(); ) {
      Interrelationship ir = (Interrelationship) e.nextElement();
      float d = ir.getCost() == null ? 0 : ir.getCost().calculateAvg();
      if (ir instanceof ConsumesInterrelationship || ir instanceof ProducesInterrelationship)
        changed.put(ir.getTo().getLabel(), new Float(ir instanceof ConsumesInterrelationship ? -d : d));
    }
    for (Enumeration e = changed.keys(); e.hasMoreElements(); ) {
      Object k = e.nextElement();
      float v = (readings.get(k) == null ? 0 : Float.parseFloat((String) readings.get(k))) + ((Number) changed.get(k)).floatValue();
      if (v < 0) return false;
      changed.put(k, String.valueOf(v));
    }
    if (!changed.isEmpty()) readings.putAll(changed);
    if (!changed.isEmpty()) log(place + " now " + readings);
    return true;
  }

  /** Learns the locales of a TextualTaems. */
  private synchronized void learn(Taems t) {
    for (Enumeration e = t == null ? new Vector().elements() : t.getSections(); e.hasMoreElements(); ) {
      Vector s = (Vector) e.nextElement();
      if (!s.elementAt(0).equals("Locale")) continue;
      Hashtable readings = new Hashtable();
      for (int i = 2; i < s.size(); i++) {
        Vector f = (Vector) s.elementAt(i);
        if (!f.elementAt(0).equals("Agents")) readings.put(f.elementAt(0), String.join(" ", f.subList(1, f.size())));
        else for (int j = 1; j < f.size(); j++) places.put(f.elementAt(j), s.elementAt(1));
      }
      locales.put(s.elementAt(1), readings);
      log("locale " + s.elementAt(1) + " " + readings);
    }
  }

  private void log(String text) {
    System.out.println("[" + time + "] " + text);
  }
}
