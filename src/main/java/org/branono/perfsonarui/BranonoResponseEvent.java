package org.branono.perfsonarui;

import java.beans.PropertyChangeEvent;

/**
 * A status message of a request (the new value), with the exception when the request failed.
 */
public class BranonoResponseEvent extends PropertyChangeEvent {

	private static final long serialVersionUID = 1L;

	protected Exception exception;

	public BranonoResponseEvent(Object source, String status, Exception exception) {
		// The property name is always "status" and the old value null, so every message reaches
		// listeners, even one repeating the last.
		super(source, "status", null, status);
		this.exception = exception;
	}

	/**
	 * @return the failure, or null for a plain status message
	 */
	public Exception getException() {
		return exception;
	}
}
