/*
 * Shows log items in a read-only scrolling text area in its own window. init builds the window,
 * from the WindowManager when one exists, titled with a number shared across all instances, e.g.
 * the first two become "Screen Log 1" and "Screen Log 2". Items logged before init are marked and
 * passed to the parent Log.
 */
package agent.simplest;

import java.awt.TextArea;

import javax.swing.JFrame;

public class ScreenLog extends Log {

    // Variables
    static final long serialVersionUID = 1234567890L;
    private String title = "Screen Log ";
    /**
     * Shared by every ScreenLog; each init takes the next number.
     */
    private static int NUM = 1;
    private transient JFrame window;
    private transient TextArea text;
    private int row = 5, col = 80;
    private boolean append = true;

    // Constructor
    public ScreenLog() {
        super();
        FAC_LOG =  getFacilityID("Log");
        removeAll();
    }

    // Destructor
    protected void finalize() {
        if (window != null) window.dispose();
    }

    // General Methods
    public void init() {
        super.init();

        if (State.hasComponent("WindowManager")) {
            WindowManager wm = (WindowManager)State.findComponent("WindowManager");
            window = wm.createWindow(title + (NUM++) );
        } else
            window = new JFrame(title + (NUM++) );

        text = new TextArea("", row, col, TextArea.SCROLLBARS_BOTH);
        text.setEditable(false);
        window.getContentPane().add(text);
        window.pack();
        // A managed window is not made visible here.
        if (!State.hasComponent("WindowManager")) window.setVisible(true);
    }

    public void reset() {
        // Needs init to have run, since text is created there.
        text.setText("");
    }

    // Get Methods
    public String getWindowTitle() {
        return title;
    }

    public boolean getAppend() {
        return append;
    }

    public int getRows() {
        return row;
    }

    public int getCols() {
        return col;
    }

    // Set Methods
    public void setWindowTitle(String t) {
        title = t;
        // Takes effect at once on an open window, with no number added; before init it becomes the
        // prefix of the numbered title.
        if (window != null) window.setTitle(t);
    }

    public void setAppend(boolean a) {
        append = a;
    }

    public void setRows(int r) {
        row = r;
        // Before init the value is only stored and used when init builds the text area.
        if (text != null) text.setRows(row);
    }

    public void setCols(int c) {
        col = c;
        if (text != null) text.setColumns(col);
    }

    // Logging
    protected void log(LogItem i) {
        if (text == null) {
            i.setItem(i.getItem() + " #ScreenLog not initialized");
            super.log(i);
            return;
        }

        // Items are clipped to the log length and filtered by loggable; accepted items are tagged
        // with clock and name and put at the top when append is off, else at the bottom.
        i.clip(getLogLength());
        if (loggable(i)) {
            i.setAux(clock + ":" + name);
            if (!append)
                text.insert(i.toString() + '\n', 0);
            else
                text.append(i.toString() + '\n');
        }
    }

}
