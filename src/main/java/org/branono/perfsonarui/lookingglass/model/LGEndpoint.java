package org.branono.perfsonarui.lookingglass.model;

import org.branono.perfsonarui.plugins.MAEndpoint;

/**
 * A Telnet/SSH measurement point, shown by its title.
 */
public class LGEndpoint extends MAEndpoint {

	private static final long serialVersionUID = 1L;

	/**
	 * @param descriptor an MA.conf line: <code>title,url,lg,"",lg,lg</code>
	 */
	public LGEndpoint(String descriptor) {
		super(descriptor);
	}

	/**
	 * A copy of the endpoint.
	 */
	public LGEndpoint(MAEndpoint endpoint) {
		super(descriptor(endpoint));
		// The enabled flag is not part of the descriptor and has to be copied separately.
		setEnabled(endpoint.isEnabled());
	}

	private static String descriptor(MAEndpoint endpoint) {
		// Rebuilds the descriptor in MA.conf order: title, endpoint, schema, an empty quoted
		// field, then every event. Example: events lg and lg give title,url,lg,"",lg,lg.
		StringBuilder b = new StringBuilder(endpoint.getTitle()).append(',').append(endpoint.getEndpoint()).append(',')
				.append(endpoint.getSchema()).append(",\"\"");
		// Events are read until getEvent returns null, so the first null ends the list.
		for (int i = 0; endpoint.getEvent(i) != null; i++) {
			b.append(',').append(endpoint.getEvent(i));
		}
		return b.toString();
	}
}
