/*
 * Checked exception carrying only a message, thrown for a wrong metadata root or an incomplete
 * HLPattern.
 */
package net.melrotec.edugain.meta.query;

public class MetaQueryException extends Exception {
	
	private static final long serialVersionUID = 2763736745722225097L;

	public MetaQueryException(String message) {
		super(message);
	}

}
