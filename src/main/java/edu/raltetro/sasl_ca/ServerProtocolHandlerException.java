package edu.raltetro.sasl_ca;

/**
 * Exceptions of this type are logged by the caller, so the message on the
 * exception can be a simple error message (or a more detailed exception).
 */
class ServerProtocolHandlerException extends Exception {

	public ServerProtocolHandlerException() {
		super();
	}

	public ServerProtocolHandlerException(String string) {
		super(string);
	}

	public ServerProtocolHandlerException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Carries a short readable message for the caller's log together with the underlying exception
	 * that caused it.
	 */
	public ServerProtocolHandlerException(String string, Throwable throwable) {
		super(string, throwable);
	}

}
