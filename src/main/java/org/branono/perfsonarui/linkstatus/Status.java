package org.branono.perfsonarui.linkstatus;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of a link as a measurement archive reports it: operational (for example up, down,
 * degraded) and administrative (for example normaloperation, maintenance), with the other values
 * of the answer (such as its timeValue) as properties.
 */
public class Status {

	private String stateOper;

	private String stateAdmin;

	/**
	 * Kept in insertion order, which is the order the details panel lists them in.
	 */
	private Map<String, String> properties = new LinkedHashMap<String, String>();

	/**
	 * Both states start null. StatusRequest stores only a status that has both set.
	 */
	public Status() {
	}

	public String getStateOper() {
		return stateOper;
	}

	public void setStateOper(String stateOper) {
		this.stateOper = stateOper;
	}

	public String getStateAdmin() {
		return stateAdmin;
	}

	public void setStateAdmin(String stateAdmin) {
		this.stateAdmin = stateAdmin;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public Map<String, String> getProperties() {
		// This is a read-only view that still reflects later setProperty calls.
		return Collections.unmodifiableMap(properties);
	}
}
