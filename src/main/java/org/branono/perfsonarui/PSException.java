package org.branono.perfsonarui;

import org.branono.perfsonarui.plugins.MAEndpoint;

/**
 * A failure while talking to a measurement service; it names the endpoint concerned, if any.
 */
public class PSException extends Exception {

	private static final long serialVersionUID = 1L;

	protected MAEndpoint maEndpoint;

	public PSException(String message, MAEndpoint maEndpoint, Throwable cause) {
		super(message, cause);
		// May be null when the failure concerns no single endpoint.
		this.maEndpoint = maEndpoint;
	}

	public MAEndpoint getMaEndpoint() {
		return maEndpoint;
	}
}
