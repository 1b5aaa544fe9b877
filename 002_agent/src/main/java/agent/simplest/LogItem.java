/*
 * Holds one log message with its time, level, facility, the name of the thread that built it, an
 * aux tag and, optionally, the object it was made from, and renders it as one line of text.
 * Constructors given an Object store its toString() as the text and keep the object. Constructors
 * given no time use the current clock. toString puts the thread name and aux tag before the text,
 * adding ANSI colour codes while the static ansi flag is set; that flag is shared by every
 * instance.
 */
package agent.simplest;

/**
 * Log item
 *
 */

public class LogItem {

	// ANSI Colors
	public final static String ANSI_S = "\033[";
	/**
	 * ANSI_S starts an escape sequence and one of the colour codes below completes it; ANSI_F
	 * resets attributes, so each coloured piece is wrapped as S + colour + text + F.
	 */
	public final static String ANSI_F = "\033[m";
	public final static String ANSI_C_RED = "31m";
	public final static String ANSI_C_GRN = "32m";
	public final static String ANSI_C_YEL = "33m";
	public final static String ANSI_C_BLU = "34m";
	public final static String ANSI_C_PUR = "35m";
	public final static String ANSI_C_CYN = "36m";
	public final static String ANSI_C_PNK = "37m";

	private String proc, thread, item;
	private int level, facility;
	private long time;
	private String aux = "";
	private Object object = null;
	private static boolean ansi = true;

	public LogItem(Object o, int l, int f) {
		// o must not be null, because its toString() is called before the object is stored.
		this(o.toString(), l, f);
		object = o;
	}
	
	public LogItem(String s, int l, int f) {
		this(System.currentTimeMillis(), s, l, f);
	}

	public LogItem(long t, Object o, int l, int f) {
		this(t, o.toString(), l, f);
		object = o;
	}
	
	public LogItem(long t, String s, int l, int f) {
		time = t;
		// This is the name of the thread running the constructor, which is the thread that created
		// the item.
		thread = Thread.currentThread().getName();
		item = s;
		level = l;
		facility = f;
	}

	/**
	 * Keeps the first l characters and appends a marker: with l = 10, a 25-character text becomes
	 * 10 characters plus "... [clipped]". A non-positive l, a null text or a text no longer than l
	 * leaves it unchanged.
	 */
	public void clip(int l) {
		if(l <= 0)
			return;
			
		if(item == null)
			return;
			
		if(item.length() <= l)
			return;

		item = item.substring(0, l) + "... [clipped]";
	}

	public long getTime() {
		return time;
	}

	public void setTime(long t) {
		time = t;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int l) {
		level = l;
	}

	public int getFacility() {
		return facility;
	}

	public void setFacility(int f) {
		facility = f;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String s) {
		item = s;
	}
	
	public Object getObject() {
		return object;
	}
	
	public void setObject(Object o) {
		object = o;
	}
	
	public String getAux() {
		return aux;
	}
	
	public void setAux(String a) {
		aux = a;
	}

	public static boolean getAnsi() { return ansi; }
	public static void setAnsi(boolean a) { ansi = a; }
	
	public String toString() {
		if(ansi) {
			String aitem;

			// level 1 is shown in purple, level 0 in red
			if(level == 1)
				aitem = ANSI_S + ANSI_C_PUR + item + ANSI_F;
			else if(level == 0)
				aitem = ANSI_S + ANSI_C_RED + item + ANSI_F;
			else
				aitem = item;
			
			return ANSI_S
								 + ANSI_C_CYN
								 + "(" + thread + ") "
								 + ANSI_F
								 + ANSI_S + ANSI_C_GRN + "[" + aux + "] " + ANSI_F
								 + aitem;
		}
		else {
			return "(" + thread + ") "
								 + "[" + aux + "] " + item;
		}
	}
	
}
