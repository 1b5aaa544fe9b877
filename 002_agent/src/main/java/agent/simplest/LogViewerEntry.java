/*
 * Records one log line: the file it came from, its zero-based line index from
 * LogViewer.parseLogfile, and its text.
 */
package agent.simplest;

/**
 * Log Viewer Entry
 */

public class LogViewerEntry {
	
	String source; 
	int line; 
	String data;
	
	public LogViewerEntry(String s, int l, String d) {
		source = s;
		line = l;
		data = d;
	}

	public String getSource() { return source; }
	public int getLine() { return line; }
	public String getData() { return data; }

	public String toString() {
		return "Line: " + getLine() + "\n"
								 + "Source: " + getSource() + "\n"
								 + "Data: " + getData();
	}

}
