package org.branono.perfsonarui;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MAEndpointList;

/**
 * The values of one query and of its answer, kept under string keys, and the endpoints to ask.
 * Observers are told the key of every value set, as the very key object passed in.
 */
public class AbstractUserData extends Observable implements IUserData, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The value of every key that has none.
	 */
	public static final String NULL_DATA = "N/A";

	/**
	 * Key of the answer's full text, or of the failure when there is no answer.
	 */
	public static final String DOCUMENT_RESPONSE = "Response document";

	protected MAEndpointList endpoints = new MAEndpointList();
	protected Map<String, String> queries = new HashMap<String, String>();
	protected Map<String, String> responses = new HashMap<String, String>();
	protected long serviceTime;

	public AbstractUserData() {
	}

	public String getQuery(String key) {
		String value = queries.get(key);
		return value == null ? NULL_DATA : value;
	}

	public void setQuery(String key, String value) {
		queries.put(key, value);
		setChanged();
		notifyObservers(key);
	}

	public String getResponse(String key) {
		String value = responses.get(key);
		return value == null ? NULL_DATA : value;
	}

	public void setResponse(String key, String value) {
		responses.put(key, value);
		setChanged();
		notifyObservers(key);
	}

	public MAEndpointList getEndpoints() {
		return endpoints;
	}

	/**
	 * Makes the endpoint the only one to ask; observers get the endpoint.
	 */
	public void setEndpoint(MAEndpoint endpoint) {
		endpoints = new MAEndpointList();
		if (endpoint != null) {
			endpoints.add(endpoint);
		}
		setChanged();
		notifyObservers(endpoint);
	}

	/**
	 * @return the first endpoint to ask, or null when there is none
	 */
	public MAEndpoint getFirstEndpoint() {
		return endpoints.get(0);
	}

	/**
	 * @return the milliseconds the last request took
	 */
	public long getServiceTime() {
		return serviceTime;
	}

	public void setServiceTime(long serviceTime) {
		this.serviceTime = serviceTime;
	}

	/**
	 * The titles of the endpoints, for status messages.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (MAEndpoint e : endpoints) {
			b.append(b.length() == 0 ? "" : ",").append(e.getTitle());
		}
		return b.toString();
	}
}
