package org.branono.ri.lsclient.data;

import org.branono.lsclient.data.ServiceType;

/**
 * A service type, e.g. MA or hLS (a service's psservice:serviceType); the client sends its
 * toString.
 */
public class ServiceTypeImpl implements ServiceType {

	private final String name;

	public ServiceTypeImpl(String name) {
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
		// Equal to any ServiceType with the same toString, whatever its class. A null name acts as
		// the text "null" in both methods.
		return obj instanceof ServiceType && String.valueOf(name).equals(obj.toString());
	}
}
