package org.branono.perfsonarui.plugins;

import org.branono.perfsonarui.BranonoResponseEvent;
import org.w3c.dom.Document;

/**
 * Receives the answer of a request, or its failure.
 */
public interface IBranonoResponse {

	/**
	 * @param doc the nmwg message of the answer, namespace aware
	 */
	void process(IBranonoRequest request, IUserData userData, Document doc) throws Exception;

	/**
	 * Receives the request's failure, in place of an answer.
	 */
	void callException(BranonoResponseEvent e);

	/**
	 * The answer has arrived; it is processed next.
	 */
	void callCompleted(IBranonoRequest request);

	/**
	 * The answer has been processed.
	 */
	void processingCompleted(IBranonoRequest request);
}
