/*
 * Groups log lines into per-agent, per-time slots for a log viewer and draws a small glyph for
 * each slot. Subclasses decide through isMyLogEntry which lines belong. getTime and getAgent pull
 * the time and agent out of a bracketed "[digits:agent" prefix, and formatMyLogEntry strips
 * terminal colour codes. addEntry files the data under the viewer-scaled time in a sorted map from
 * agent name to a sorted map from time to LogViewerEntrySlot, built on demand. setLogViewer must
 * be called before addEntry or findLogViewerFilter, since both read the viewer.
 */
package agent.simplest;

import java.awt.Graphics;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

//******************************************************************************************
//LogViewerFilter
//******************************************************************************************
public abstract class LogViewerFilter {

    // Members
    public String label;
    /**
     * Only stored and reported here; no method in this class checks it before adding or drawing.
     */
    protected boolean active;
    /**
     * Maps agent name to a TreeMap of Integer time to LogViewerEntrySlot; both levels are
     * TreeMaps, so agents and times iterate in sorted order.
     */
    public TreeMap entries;
    /**
     * Slots whose colour deselect resets to null; deselect leaves the slots in this list.
     */
    public Vector myhighlights;
    /**
     * Null until setLogViewer; addEntry and findLogViewerFilter dereference it.
     */
    protected LogViewer viewer;

    // Constructor
    public LogViewerFilter(String label) {
        // A filter created with only a label starts active.
        this(label, true);
    }

    public LogViewerFilter(String label, boolean active) {
        entries = new TreeMap();
        myhighlights = new Vector();
        viewer = null;
        this.label = label;
        this.active = active;
    }

    // Get Methods
    public String getLabel() {
        return label;
    }

    public boolean isActive() {
        return active;
    }
    public LogViewer getLogViewer() {
        return viewer;
    }
    // Set Methods
    public void setLogViewer(LogViewer v) {
        viewer = v;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Iterator getEntryAgents() {
        // Iterates the live key set of entries, in agent-name order.
        return entries.keySet().iterator();
    }

    public synchronized int getNumAgents() {
        return entries.size();
    }

    public TreeMap getEntries(String agent) {
        // Returns null for an agent with no entries yet.
        return (TreeMap)entries.get(agent);
    }

    // Utilities
    protected LogViewerFilter findLogViewerFilter(String name) {
        return viewer.findFilter(name);
    }

    public synchronized void clearAllEntries() {
        // Drops every agent map at once; the viewer, highlights and active flag are unchanged.
        entries.clear();
    }

    public void select(LogViewerEntrySlot v, LogViewer viewer) {}

    public void deselect(LogViewerEntrySlot v, LogViewer viewer) {
        // Clears the colour of every highlighted slot, whatever slot and viewer are passed in.
        Enumeration e = myhighlights.elements();
        while(e.hasMoreElements()) {
          ((LogViewerEntrySlot)e.nextElement()).setColor(null);
        }
    }

    // Internal Entry Access
    public synchronized boolean clearEntry(Integer time, String agent, Object data) {
        // Any null argument yields false with no change.
        if (time == null || agent == null || data == null) return false;

        if (entries.containsKey(agent)) {
            TreeMap t = (TreeMap)entries.get(agent);
            if (t.containsKey(time)) {
                LogViewerEntrySlot v = (LogViewerEntrySlot)t.get(time);
                // The slot itself stays in the time map even when this empties it.
                v.removeElement(data);
                // True only when the slot exists and is empty after the removal; a missing agent
                // or time gives false.
                if (v.isEmpty()) return true;
            }
        }
        return false;
    }

    public synchronized LogViewerEntrySlot getEntry(Integer time, String agent) {
        // Null arguments give null rather than a lookup.
        if (time == null || agent == null) return null;

        if (entries.containsKey(agent)) {
            TreeMap t = (TreeMap)entries.get(agent);
            if (t.containsKey(time)) {
                LogViewerEntrySlot v = (LogViewerEntrySlot)t.get(time);
                return v;
            }
        }
        return null;
    }

    public synchronized void addEntry(Integer time, String agent, Object data) {
        // Scales and rounds the time, e.g. time 3 with multiplier 2.5 becomes round(7.5) = 8, so
        // raw times that scale to the same value share one slot.
        if (viewer.getTimeMultiplier() != 1.0f)
            time = new Integer(Math.round(time.floatValue() * viewer.getTimeMultiplier()));

        TreeMap t;
        // The agent's time map is created on first use.
        if (!entries.containsKey(agent)) {
            t = new TreeMap();
            entries.put(agent, t);
        } else
            t = (TreeMap)entries.get(agent);

        LogViewerEntrySlot v;
        // Each distinct agent and time pair gets one slot, built with this filter, the time and
        // the agent; later data for the same pair is added to it.
        if (!t.containsKey(time)) {
            v = new LogViewerEntrySlot(this, time, agent);
            t.put(time, v);
        } else
            v = (LogViewerEntrySlot)t.get(time);

        v.addElement(data);
    }

    /**
     * Subclasses decide whether a raw log line belongs to this filter.
     */
    public abstract boolean isMyLogEntry(String e);

    public String formatMyLogEntry(String s) {

        StringBuffer buf = new StringBuffer(s);
        int index = -1;
        // Each pass removes one sequence from ESC[ up to the first following 'm', e.g.
        // ESC[31mredESC[0m becomes "red"; an ESC[ with no later 'm' ends the loop and stays in the
        // text.
        while ((index = buf.toString().indexOf("\033[")) >= 0) {
            int end = buf.toString().indexOf('m', index);
            if (end < 0) break;
            buf.replace(index, end+1, "");
        }
        return buf.toString();
    }

    public void drawToken(Graphics g, int x, int y, LogViewerEntrySlot v) {
        // Draws type 0, the filled circle, whatever the slot holds.
        drawTokenType(g, x, y, 0);
    }

    public void drawTokenType(Graphics g, int x, int y, int type) {
        // Glyphs are centred on x and drawn between y-13 and y-1, above the baseline; types
        // outside 0 to 19 draw nothing.
        switch(type) {
            case 0: // circle
                g.fillOval(x-2, y-10, 5, 5);
                return;
            case 1: // down arrow
                g.drawLine(x+0, y-2, x+0, y-13);
                g.drawLine(x+0, y-2, x-2, y-4);
                g.drawLine(x+0, y-2, x+2, y-4);
                return;
            case 2: // up arrow
                g.drawLine(x+0, y-13, x+0, y-2);
                g.drawLine(x+0, y-13, x-2, y-11);
                g.drawLine(x+0, y-13, x+2, y-11);
                return;
            case 3: // tall x
                g.drawLine(x+2, y-11, x-2, y-4);
                g.drawLine(x-2, y-11, x+2, y-4);
                return;
            case 4: // small x
                g.drawLine(x-2, y-10, x+2, y-5);
                g.drawLine(x-2, y-5, x+2, y-10);
                return;
            case 5: // right arrow
                g.drawLine(x-2, y-7, x+2, y-7);
                g.drawLine(x, y-9, x+2, y-7);
                g.drawLine(x, y-5, x+2, y-7);
                return;
            case 6: // left arrow
                g.drawLine(x-2, y-7, x+2, y-7);
                g.drawLine(x-2, y-7, x, y-9);
                g.drawLine(x-2, y-7, x, y-5);
                return;
            case 7: // !
                g.drawLine(x, y-13, x, y-6);
                g.fillOval(x-1, y-4, 3, 3);
                return;
            case 8: // ^
                g.drawLine(x-2, y-7, x, y-9);
                g.drawLine(x+2, y-7, x, y-9);
                return;
            case 9: // v
                g.drawLine(x-2, y-9, x, y-7);
                g.drawLine(x+2, y-9, x, y-7);
                return;
            case 10: // + line
                g.drawLine(x-2, y-8, x+2, y-8);
                g.drawLine(x, y-10, x, y-6);
                return;
            case 11: // dash
                g.drawLine(x-2, y-8, x+2, y-8);
                return;
            case 12: // right slash
                g.drawLine(x+2, y-11, x-2, y-4);
                return;
            case 13: // left slash
                g.drawLine(x-2, y-11, x+2, y-4);
                return;
            case 14: // o
                g.drawOval(x-2, y-10, 4, 4);
                return;
            case 15: // solid box
                g.fillRect(x-2, y-10, 4, 4);
                return;
            case 16: // box
                g.drawRect(x-2, y-10, 4, 4);
                return;
            case 17: // dot
                g.fillOval(x-1, y-9, 3, 3);
                return;
            case 18: // ?
                g.drawArc(x-2, y-13, 4, 4, -90, 270);
                g.drawLine(x, y-8, x, y-6);
                g.fillOval(x-1, y-4, 3, 3);
                return;
            case 19: // big dot
                g.fillOval(x-3, y-11, 7, 7);
                return;
            default:
                return;
        }
    }

    public String getTokenType(int type) {
        // No type names are defined here; every type gives null.
        return null;
    }

    public String getTime(String s) {
        // Returns the digits after the first '[' that is followed by one or more digits and then
        // ':', e.g. "x [12:agentA] go" gives "12"; "[:" or a non-digit moves the search on to the
        // next '[', and null means none matched.
        char[] c = s.toCharArray();
        for (int i=0;i<c.length;i++) {
            if (c[i] == '[') {
                for (int j=i+1;j<c.length;j++) {
                    if (c[j] == ':') {
                        if (i+1 < j) return s.substring(i+1, j);
                        else break;
                    } else if (!Character.isDigit(c[j]))
                        break;
                }
            }
        }
        return null;
    }

    public String getAgent(String s) {
        // Uses the same "[digits:" prefix as getTime, then returns the non-empty text up to the
        // next ':' or ']', e.g. "[12:agentA:3]" gives "agentA"; the agent may be any characters
        // except those two.
        char[] c = s.toCharArray();
        for (int i=0;i<c.length;i++) {
            if (c[i] == '[') {
                for (int j=i+1;j<c.length;j++) {
                    if (c[j] == ':') {
                        // i have the time, find agent
                        for (int k=j+1;k<c.length;k++) {
                            if (c[k] == ':' || c[k] == ']') {
                                if ((j+1) < k) return s.substring(j+1, k);
                                else break;
                            }
                        }
                        // An empty agent, or one with no closing ':' or ']', ends this '[' and the
                        // scan resumes at the next one.
                        break;
                    } else if (!Character.isDigit(c[j]))
                        break;
                }
            }
        }
        return null;
    }

} // end LogViewerFilter
