package org.branono.perfsonarui;

import org.apache.log4j.Logger;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IBranonoResponse;

/**
 * Base of the response processors; a failed call is only logged here, and the completion
 * notices are ignored.
 */
public abstract class AbstractBranonoResponse implements IBranonoResponse {

	/**
	 * The logger is named after the runtime subclass, not this class.
	 */
	protected Logger logger = Logger.getLogger(getClass());

	public AbstractBranonoResponse() {
	}

	public void callException(BranonoResponseEvent e) {
		// The event's new value holds the message text, logged together with the exception.
		logger.error(e.getNewValue(), e.getException());
	}

	public void callCompleted(IBranonoRequest request) {
	}

	public void processingCompleted(IBranonoRequest request) {
	}
}
