/*
 * Stand-in for the outside "utilities" library: a message framed on the wire
 * by its length in decimal, a newline, then exactly that many characters.
 */
package utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

public class LengthPrefixMessage extends Message {

  public LengthPrefixMessage(String rawData) {
    super(rawData);
  }

  public boolean send(Writer out, char delim) {
    try {
      out.write(getData().length() + "\n" + getData());
      out.flush();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * @exception IOException if the prefix is not a number or the connection ends early
   */
  public static String receive(BufferedReader in) throws IOException {
    int len;
    try {
      len = Integer.parseInt(in.readLine().trim());
    } catch (RuntimeException e) {
      throw new IOException("Bad length prefix");
    }
    char[] b = new char[len];
    int got = 0, n;
    while (got < len && (n = in.read(b, got, len - got)) != -1) got += n;
    if (got < len) throw new IOException("Connection closed");
    return new String(b);
  }
}
