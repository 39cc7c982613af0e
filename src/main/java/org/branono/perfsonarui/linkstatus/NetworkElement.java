package org.branono.perfsonarui.linkstatus;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An element of a topology: an id, a name that starts as the id and the user may change, and
 * properties by name. Two elements of one kind with the same id are equal.
 */
public abstract class NetworkElement {

	private String id;

	private String name;

	private Map<String, String> properties = new LinkedHashMap<String, String>();

	public NetworkElement(String id) {
		this.id = id;
		// The name starts as the id, so an element that was never renamed shows its id.
		this.name = id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the property's value, or null when the element has none
	 */
	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/**
	 * @return the properties in the order they were set
	 */
	public Map<String, String> getProperties() {
		// This is a read-only view, and it still reflects later setProperty calls.
		return Collections.unmodifiableMap(properties);
	}

	public boolean equals(Object o) {
		// Comparing the exact class keeps, say, a Node and a Port with the same id unequal. Name
		// and properties take no part, so renaming does not move an element in a hash map. The id
		// must not be null.
		return o != null && o.getClass() == getClass() && id.equals(((NetworkElement) o).id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * The name, which labels the element in the graph.
	 */
	public String toString() {
		return name;
	}
}
