package org.branono.perfsonarui.plugins;

/**
 * The values of a query and of its answer under string keys, and the endpoints to ask; user
 * data are ordered by their place in a list.
 */
public interface IUserData extends Comparable<IUserData> {

	/**
	 * Query values are what is asked, and response values what came back. Each is kept under its
	 * own key.
	 */
	String getQuery(String key);

	void setQuery(String key, String value);

	String getResponse(String key);

	void setResponse(String key, String value);

	MAEndpointList getEndpoints();

	void setEndpoint(MAEndpoint endpoint);

	long getServiceTime();

	void setServiceTime(long serviceTime);

	/**
	 * With false, values change without telling the observers.
	 */
	void setNotificationEnabled(boolean enabled);
}
