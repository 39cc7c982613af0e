package org.branono.perfsonarui;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 * Runs the system's traceroute to one address and gives its output.
 */
public class TracerouteShell {

	private static final Logger logger = Logger.getLogger(TracerouteShell.class);

	private String ip;

	public TracerouteShell() {
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * Runs <code>traceroute -n ip</code> (numeric, so traceroute asks no name server) and waits
	 * until it ends.
	 * 
	 * @return what traceroute wrote, its error messages included; the failure when it could not run
	 */
	public String run() {
		try {
			// Arguments go to traceroute directly, not through a shell, so the address stays one
			// argument. Merged output leaves a single stream to drain. A null ip makes start throw
			// NullPointerException, which is not caught here.
			Process process = new ProcessBuilder("traceroute", "-n", ip).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
			// Output is read to its end first; the exit code does not change the result.
			process.waitFor();
			return output;
		} catch (IOException x) {
			logger.error("traceroute to " + ip + " failed", x);
			return x.toString();
		} catch (InterruptedException x) {
			// Catching the exception cleared the interrupt flag, so it is set again for callers.
			Thread.currentThread().interrupt();
			return x.toString();
		}
	}
}
