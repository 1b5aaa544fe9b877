package agent.simplest;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Log Viewer Entry Slot
 */

public class LogViewerEntrySlot extends Vector {

	/**
	 * Color is unset until setColor is called; getColor may return null.
	 */
	Color color;
	LogViewerFilter filter;
	/**
	 * Time and agent identify the slot within its filter; the entries themselves are this Vector's
	 * elements.
	 */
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

		// Header line first, then each entry with its file, line and the filter's formatting of
		// the raw text.
		text.append(new StringBuffer().append("Time: ").append(time).append("  ")
									  .append("Filter: ").append(filter.getLabel()).append("  ")
									  .append("Agent: ").append(agent).append("  ")
									  .append("Entries: ").append(this.size()).toString());

		Enumeration en = elements();
		while(en.hasMoreElements())	{
			LogViewerEntry entry = (LogViewerEntry) en.nextElement();
			text.append(new StringBuffer().append("\n\n> ").append(entry.getSource()).append(" (").append("line ").append(entry.getLine()).append(")\n")
										  .append(filter.formatMyLogEntry(entry.getData())).toString());
		}
		
		return text.toString();
	}
}
