package org.branono.perfsonarui.plugins;

/**
 * A request to measurement services; its answer goes to an IBranonoResponse.
 */
public interface IBranonoRequest {

	/**
	 * @param messageType the nmwg message type, for example "SetupDataRequest"
	 * @param async true to return before the answer has arrived
	 */
	void makeRequest(IUserData userData, String messageType, IBranonoResponse listener, boolean async);

	void fireStatusMessage(String message);

	/**
	 * @param timeout the milliseconds to wait for an answer
	 */
	void setTimeout(int timeout);
}
