package org.branono.perfsonarui.ippm;

import org.branono.perfsonarui.AbstractUserData;

/**
 * A measurement of a Hades IPPM archive: a pair of measurement points (src, dst) with its
 * parameters (mid, packetsize, ...) and the period asked for (startTime, endTime).
 */
public class IPPMUserData extends AbstractUserData {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty; its queries and responses are set afterwards, e.g. by
	 * IPPMRequest.readMetadata.
	 */
	public IPPMUserData() {
	}
}
