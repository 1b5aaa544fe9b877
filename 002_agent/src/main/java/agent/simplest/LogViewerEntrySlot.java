/*
 * A Vector of LogViewerEntry items that share one filter, time and agent, with a display colour
 * set after construction. toString writes a header holding the entry count, then each entry's
 * source and line followed by its data as formatted by the filter, so filter must not be null.
 */
package agent.simplest;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Log Viewer Entry Slot
 */

public class LogViewerEntrySlot extends Vector {

	Color color;
	LogViewerFilter filter;
	Integer time;
	String agent;

	public LogViewerEntrySlot(LogViewerFilter f, Integer t, String a)
	{
		filter = f;
		time = t;
		agent = a;
	}
	
	public Color getColor() { return color; }
	public void setColor(Color c) { color = c; }
	public LogViewerFilter getFilter() { return filter; }
	public String getAgent() { return agent; }
	public Integer getTime() { return time; }

	public String toString()
	{
		StringBuffer text = new StringBuffer();

		text.append("Time: " + time + "  "
									  + "Filter: " + filter.getLabel() + "  "
									  + "Agent: " + agent + "  "
									  + "Entries: " + this.size());

		Enumeration en = elements();
		while(en.hasMoreElements())	{
			LogViewerEntry entry = (LogViewerEntry) en.nextElement();
			text.append("\n\n> " + entry.getSource() + " (" + "line " + entry.getLine() + ")\n"
										  + filter.formatMyLogEntry(entry.getData()));
		}
		
		return text.toString();
	}
}
