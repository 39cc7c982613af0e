package edu.raltetro.sasl_ca.apps.server;

/**
 * Signals a configured plug-in class that cannot be loaded or instantiated.
 */
public class ClassLoadingException extends Exception {
	/**
	 * The cause is kept so the loader's original error and trace stay attached.
	 */
	public ClassLoadingException(String message, Throwable cause) {
		super(message, cause);
	}
}
