package org.branono.perfsonarui.flowsa;

/**
 * A router that exports flow records to the archive.
 */
public class Exporter {

	private final String hostName;
	private final String description;

	public Exporter(String hostName, String description) {
		this.hostName = hostName;
		this.description = description;
	}

	public String getHostName() {
		return hostName;
	}

	@Override
	public String toString() {
		// Description first, then the host name in parentheses, for example "Core (r1)".
		return description + " (" + hostName + ")";
	}
}
