package agent.base;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.util.Vector;

import agent.simplest.State;

/**
 * The base of every agent component.  A component names the roles it depends
 * on, goes through the life cycle init, begin, pulse..., reset, end driven by
 * Control, fires its events through startFireEvent, and shows itself as a
 * small labelled box in the agent's frame (its popup menu or click action
 * hangs off that box).  Each component registers itself when it is built;
 * State's static methods look components up in that registry.
 */
public abstract class AgentComponent extends Panel {

  /**
   * Constant across the component classes, so serialized components all carry the same version
   * number.
   */
  static final long serialVersionUID = 1234567890L;

  /** Every component built in this program, in the order they were built. */
  private static final Vector registry = new Vector();

  private Vector dependencies = new Vector();

  private transient boolean ev_firing = false;
  private transient Vector ev_queue = new Vector();
  private transient Object ev_lock = new Object();

  public AgentComponent() {
    // Every construction is recorded, and nothing here removes an entry, so the registry keeps
    // every instance ever built, in building order.
    registry.addElement(this);
  }

  /**
   * @return the components built so far, in building order
   */
  protected static Vector getRegistry() {
    return registry;
  }

  /**
   * Declares that this component needs a component playing the role.
   */
  protected void addDependency(String role) {
    dependencies.addElement(role);
  }

  public String[] getDependencies() {
    String[] d = new String[dependencies.size()];
    dependencies.copyInto(d);
    return d;
  }

  public String getDescriptor() {
    return getClass().getName();
  }

  public void init() {}
  public void begin() {}
  public void pulse() {}
  public void reset() {}
  public void end() {}

  public boolean hasPopupMenu() { return false; }
  public boolean hasClickAction() { return false; }

  /**
   * @return true where windows can be shown
   */
  public boolean hasGUI() {
    return !GraphicsEnvironment.isHeadless();
  }

  /**
   * Fires an event through fireEvent, stamped with the agent's "Time".
   * An event fired while another is being delivered is queued and
   * delivered after it.
   */
  public void startFireEvent(AgentEvent event) {
    // The event is queued before the check, so a call made from inside fireEvent only appends it.
    // The loop below then delivers it after the current event.
    ev_queue.addElement(event);
    if (ev_firing) {
      return;
    }
    synchronized (ev_lock) {
      State state = (State) State.findComponent("State");
      // The event keeps its time of -1 unless a State exists and its "Time" is an Integer.
      Object time = state == null ? null : state.getProperty("Time");
      if (time instanceof Integer) event.setTime(((Integer) time).intValue());
      ev_firing = true;
      while (!ev_queue.isEmpty()) {
        AgentEvent ev = (AgentEvent) ev_queue.firstElement();
        // removeElement drops the first equal element, which here is the one just taken.
        ev_queue.removeElement(ev);
        fireEvent(ev);
      }
      ev_firing = false;
    }
  }

  /**
   * Delivers an event to this component's listeners; nothing here.
   */
  protected void fireEvent(AgentEvent event) {}

  public Dimension getPreferredSize() {
    // A default font is used while the component has no font yet, such as before it is added to a
    // window.
    FontMetrics fm = getFontMetrics(getFont() != null ? getFont() : new Font("Dialog", Font.PLAIN, 12));
    // The box is 8 px wider than the label on each side and 5 px taller above and below.
    return new Dimension(fm.stringWidth(label()) + 16, fm.getHeight() + 10);
  }

  public void paint(Graphics g) {
    Dimension d = getSize();
    // A bluish box marks a component that has a popup menu or a click action.
    g.setColor(hasPopupMenu() || hasClickAction() ? new Color(200, 215, 240) : Color.lightGray);
    g.fill3DRect(0, 0, d.width - 1, d.height - 1, true);
    g.setColor(Color.black);
    FontMetrics fm = g.getFontMetrics();
    // This puts the label's baseline at the vertical centre. For example, height 26, ascent 12 and
    // descent 3 give (26 + 12 - 3) / 2 = 17.
    g.drawString(label(), 8, (d.height + fm.getAscent() - fm.getDescent()) / 2);
  }

  private String label() {
    String n = getClass().getName();
    // With no package, lastIndexOf gives -1 and the whole class name is kept.
    return n.substring(n.lastIndexOf('.') + 1);
  }
}
