/*
 * Reports a service answer that carried an error code, keeping the code and its description beside
 * the endpoint that PSException holds.
 */
package org.branono.perfsonarui;

import org.branono.perfsonarui.plugins.MAEndpoint;

/**
 * A service answer that carries an error code and its description.
 */
public class PSErrorCodeException extends PSException {

	private static final long serialVersionUID = 1L;

	protected String errorCode;
	protected String errordescription;

	public PSErrorCodeException(String message, MAEndpoint maEndpoint, String errorCode, String errordescription) {
		// Passes no cause, so getCause returns null and the code and description are the only
		// details of the failure.
		super(message, maEndpoint, null);
		this.errorCode = errorCode;
		this.errordescription = errordescription;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrordescription() {
		return errordescription;
	}
}
