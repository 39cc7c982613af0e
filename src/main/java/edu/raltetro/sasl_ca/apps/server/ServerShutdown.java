/*
 * Asks a running server to stop by connecting to local port 8804 and sending a fixed ASCII line
 * ending in a newline.
 */
package edu.raltetro.sasl_ca.apps.server;

import edu.raltetro.sasl_ca.util.Util;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class ServerShutdown {
  private ServerShutdown() {
    // A stub constructor to keep it private
  }
  
  public static void main(String[] args) throws Exception {
    final byte[] SHUTDOWN_MSG = "KILL_SASL_CA\n".getBytes("US-ASCII");
    InetAddress localhost = InetAddress.getByAddress(Util.LOCALHOST);
    Socket sock = new Socket(localhost, 8804);
    OutputStream out = sock.getOutputStream();
    out.write(SHUTDOWN_MSG);
    out.flush();
    // Closing the socket's output stream also closes the socket.
    out.close();
  }
  
}
