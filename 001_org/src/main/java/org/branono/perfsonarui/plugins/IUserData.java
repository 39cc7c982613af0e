package org.branono.perfsonarui.plugins;

/**
 * The values of a query and of its answer under string keys, and the endpoints to ask.
 */
public interface IUserData {

	String getQuery(String key);

	void setQuery(String key, String value);

	String getResponse(String key);

	void setResponse(String key, String value);

	MAEndpointList getEndpoints();

	void setEndpoint(MAEndpoint endpoint);

	long getServiceTime();

	void setServiceTime(long serviceTime);
}
