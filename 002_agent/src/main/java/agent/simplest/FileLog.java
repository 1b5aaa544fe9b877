package agent.simplest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * <code>FileLog</code> is an implemenation of <code>Log</code> that
 * logs the responses to a file.
 *
 * <P>
 * <UL>
 * <LI><<it>Implementation</it>> <<it>Module</it>> <strong>FileLog</strong>
 * <LI>Module Dependencies: none
 * <LI>Persistent Data: output [closed]
 * </UL>
 */
public class FileLog extends Log {

    /**
     * Serial version id.
     */
    static final long serialVersionUID = 1234567890L;

    /**
     * Filename for output
     */
    private String filename = "logfile-agent";

    /**
     * Does it append to the file?
     */
    private boolean append = false;

    /*===========================================================================*
     *  STARTUP/RESET/SHUTDOWN                                                   *
     *===========================================================================*/

    /**
     * Handles cleaning up of the file
     */
    protected void finalize() {
        closeFile();
    }

    public String getFileName() {
        return filename;
    }
    public void setFileName(String f) {
        filename = f;
    }

    public boolean getAppend() {
        return append;
    }
    public void setAppend(boolean a) {
        append = a;
    }

    /**
     * Reopens the log file after deserialization.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        // The stream is restored before reopening so filename and append hold their saved values
        // when the file opens.
        in.defaultReadObject();
        openFile();
    }

    /**
     * Initialize the agent component.  Call during startup or from
     * AgentProgram.init() function
     */
    public void init() {
        super.init();
        openFile();
    }

    /**
     * Reset the agent component.  Call during reset or from
     * AgentProgram.reset() function
     */
    public void reset() {
        closeFile();
        openFile();
    }

    /*===========================================================================*
     *  METHODS USED BY Log                                                      *
     *===========================================================================*/

    /**
     * This opens up the file for output.
     */
    public void openFile() {
        try {
            // With append false the file is truncated on every open, so reset() discards what was
            // logged before.
            setLogStream(new FileOutputStream(filename, append));
        } catch(java.io.IOException e) {
            // An open failure is only printed; logging then goes on with whatever stream the log
            // already had, if any.
            System.err.println(e);
        }
    }

    /**
     * This closes the file.
     */
    public void closeFile() {
        closeLogStream();
        // This message is written after closing, so it reaches the stream only if closeLogStream
        // leaves one in place.
        log("Log file " + filename + " closed", 3, FAC_LOG);
    }

    /**
     * This method does the actual log.
     *
     * @param i LogItem object to be logged
     */
    protected void log(LogItem i) {
        // Entries logged before the file opens are marked rather than dropped.
        if (output == null) {
            i.setItem(i.getItem() + " #Log file not initialized");
        }
        super.log(i);
    }

}
