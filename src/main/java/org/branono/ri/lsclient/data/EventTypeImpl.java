/*
 * Wraps an event type string; equality and hash come from that string, and String.valueOf turns a
 * null name into "null", so any EventType with the same toString is equal.
 */
package org.branono.ri.lsclient.data;

import org.branono.lsclient.data.EventType;

/**
 * An event type, e.g. http://ggf.org/ns/nmwg/characteristic/utilization/2.0; the client sends its
 * toString.
 */
public class EventTypeImpl implements EventType {

	private final String name;

	public EventTypeImpl(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int hashCode() {
		return String.valueOf(name).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof EventType && String.valueOf(name).equals(obj.toString());
	}
}
