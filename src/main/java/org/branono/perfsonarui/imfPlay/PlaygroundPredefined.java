package org.branono.perfsonarui.imfPlay;

/**
 * What the IMF playground has chosen: its tab, and the schema of the services it asks (the
 * MA.conf entries it offers).
 */
public class PlaygroundPredefined {

	/**
	 * The schema of the IMF real-time services in MA.conf.
	 */
	public static final String IMF_SCHEMA = "imf";

	private static PlaygroundPredefined instance;

	protected BranonoIMFPlayModel plugin;
	protected String currentSchema = IMF_SCHEMA;

	/**
	 * Created on the first call; synchronized so that callers racing on that first call all get
	 * the same instance.
	 */
	public static synchronized PlaygroundPredefined getInstance() {
		if (instance == null) {
			instance = new PlaygroundPredefined();
		}
		return instance;
	}

	public void setPlugin(BranonoIMFPlayModel plugin) {
		this.plugin = plugin;
	}

	/**
	 * @return the schema of the services offered, or null for all services
	 */
	public String getCurrentSchema() {
		return currentSchema;
	}
}
