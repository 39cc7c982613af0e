package net.melrotec.edugain.base;

/**
 * This class implements the internal BaseException type.
 */

public class BaseException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible across builds of this class.
	 */
	private static final long serialVersionUID = 2763736745722225097L;

	/** Constructor for BaseException
	 */
	public BaseException (String message) {		
		super (message);
	}
}
