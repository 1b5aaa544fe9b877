/*
 * Stand-in for the outside "utilities" library: one socket to another agent,
 * with its message type (0 plain, 1 KQML, 2 length-prefixed).
 */
package utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

public class Connection {

  private Socket socket;
  private int type;
  private boolean accepted;
  private boolean def = false;
  private BufferedReader input;
  private Writer output;

  /**
   * @param accepted true if the other side opened it
   */
  public Connection(Socket s, int type, boolean accepted) throws IOException {
    socket = s;
    this.type = type;
    this.accepted = accepted;
    input = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
    output = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
  }

  public BufferedReader getInput() { return input; }
  public Writer getOutput() { return output; }
  /** Ends a plain message on the wire. */
  public char getDelim() { return '\n'; }
  public int getType() { return type; }
  public void setType(int t) { type = t; }
  public boolean isDefault() { return def; }
  public void setDefault(boolean d) { def = d; }
  public boolean wasAccepted() { return accepted; }

  public String getRemoteHostName() { return socket.getInetAddress().getHostName(); }
  public int getRemotePort() { return socket.getPort(); }
  public String getLocalHostName() { return socket.getLocalAddress().getHostName(); }
  public int getLocalPort() { return socket.getLocalPort(); }

  public void close() throws IOException {
    socket.close();
  }

  public String toString() {
    return "type " + type + " to " + getRemoteHostName() + ":" + getRemotePort()
      + " from port " + getLocalPort() + (accepted ? " (accepted)" : "") + (def ? " (default)" : "");
  }
}
