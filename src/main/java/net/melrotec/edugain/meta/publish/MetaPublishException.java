package net.melrotec.edugain.meta.publish;

/**
 * Checked exception for publish failures: an error status from the metadata service, or a
 * connection that fails.
 */
public class MetaPublishException extends Exception {
	
	private static final long serialVersionUID = 2763736745722225097L;


	public MetaPublishException(String message) {
		super(message);
	}

}
