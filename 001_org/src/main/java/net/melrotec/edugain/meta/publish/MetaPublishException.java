package net.melrotec.edugain.meta.publish;

/**
 * Checked exception for publish failures. In the publisher only a non-200, non-302 status from the
 * URL-based publishMetaData raises it.
 */
public class MetaPublishException extends Exception {
	
	private static final long serialVersionUID = 2763736745722225097L;


	public MetaPublishException(String message) {
		super(message);
	}

}
