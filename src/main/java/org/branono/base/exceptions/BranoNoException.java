package org.branono.base.exceptions;

/**
 * A failure of a branoNo component, told by its message.
 */
public class BranoNoException extends Exception {

	/**
	 * Fixed, so serialized instances keep one class version.
	 */
	private static final long serialVersionUID = 1L;

	public BranoNoException(String message) {
		super(message);
	}
}
