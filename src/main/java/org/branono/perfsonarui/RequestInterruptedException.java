package org.branono.perfsonarui;

import org.branono.perfsonarui.plugins.MAEndpoint;

/**
 * A request that was stopped before its answer arrived.
 */
public class RequestInterruptedException extends PSException {

	private static final long serialVersionUID = 1L;

	public RequestInterruptedException(MAEndpoint maEndpoint) {
		// The message is fixed; the endpoint tells which request stopped.
		super("Request interrupted", maEndpoint, null);
	}
}
