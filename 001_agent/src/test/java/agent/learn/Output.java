/*
 * Captures everything printed to standard output while a given body runs, restores the previous
 * stream even if the body throws, and returns the captured text.
 */
package agent.learn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs a program's main and returns what it printed. */
class Output {
  interface Main { void run() throws Exception; }

  static String of(Main m) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    System.setOut(new PrintStream(b, true));
    try {
      m.run();
    } finally {
      System.setOut(out);
    }
    return b.toString();
  }
}
