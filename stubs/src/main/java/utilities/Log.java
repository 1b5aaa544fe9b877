/*
 * Stand-in for the outside "utilities" library: a plain console logger used
 * before any agent component exists (not an agent component itself).
 */
package utilities;

import java.io.PrintStream;

public class Log {

  private static Log defaultLog;

  private PrintStream out;

  /** Messages above this level are dropped (0 error, 1 warning, 2 normal, 3-5 detail). */
  private int level = 2;

  public Log(PrintStream out) {
    this.out = out;
  }

  /**
   * The shared console log (standard error).
   */
  public static synchronized Log getDefault() {
    if (defaultLog == null) defaultLog = new Log(System.err);
    return defaultLog;
  }

  public void log(String msg, int l) {
    if (l <= level) out.println(msg);
  }
}
