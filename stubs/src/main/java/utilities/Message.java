/*
 * Stand-in for the outside "utilities" library: a message travelling over a
 * Connection.  On the wire a plain message is its text followed by the
 * connection's delimiter.
 */
package utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

public class Message implements Serializable {

  protected String data;
  private String sourceAddr, destAddr;
  private int sourcePort, destPort;
  private Integer sendTime, receiveTime;
  private transient Connection connection;

  public Message(String rawData) {
    data = rawData;
  }

  public String getData() { return data; }

  public String getSourceAddr() { return sourceAddr; }
  public void setSourceAddr(String a) { sourceAddr = a; }
  public int getSourcePort() { return sourcePort; }
  public void setSourcePort(int p) { sourcePort = p; }
  public String getDestAddr() { return destAddr; }
  public void setDestAddr(String a) { destAddr = a; }
  public int getDestPort() { return destPort; }
  public void setDestPort(int p) { destPort = p; }
  public void setSendTime(Integer t) { sendTime = t; }
  public void setReceiveTime(Integer t) { receiveTime = t; }
  public void setConnection(Connection c) { connection = c; }

  /**
   * Writes the message and the delimiter.
   * @return false if the connection failed
   */
  public boolean send(Writer out, char delim) {
    try {
      out.write(getData());
      out.write(delim);
      out.flush();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Reads the text up to the next delimiter.
   * @exception IOException if the connection ends before any text
   */
  public static String receive(BufferedReader in, char delim) throws IOException {
    StringBuffer b = new StringBuffer();
    int c;
    while ((c = in.read()) != -1 && c != delim) b.append((char) c);
    if (c == -1 && b.length() == 0) throw new IOException("Connection closed");
    return b.toString();
  }

  /**
   * The form the log viewer's message filters read: (from A) (to B) "text".
   */
  public String toString() {
    return "(from " + sourceAddr + ") (to " + destAddr + ") \"" + getData() + "\"";
  }
}
