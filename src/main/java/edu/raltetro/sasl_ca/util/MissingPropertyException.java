package edu.raltetro.sasl_ca.util;

/**
 * Signals a mandatory configuration property without a value.
 */
public class MissingPropertyException extends Exception {
	/**
	 * This is a checked exception, so callers must handle or declare a missing property.
	 */
	public MissingPropertyException(String message) {
		super(message);
	}
}
