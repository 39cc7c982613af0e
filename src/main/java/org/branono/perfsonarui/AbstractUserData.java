package org.branono.perfsonarui;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MAEndpointList;
import org.branono.perfsonarui.plugins.TimeRange;

/**
 * The values of one query and of its answer, kept under string keys, and the endpoints to ask.
 * Observers are told the key of every value set, as the very key object passed in.
 */
public class AbstractUserData extends Observable implements IUserData, Serializable {

	/**
	 * Observable is not Serializable, so its state is not written; a deserialized copy has no
	 * observers and is not marked changed.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The value of every key that has none.
	 */
	public static final String NULL_DATA = "N/A";

	/**
	 * Key of the answer's full text, or of the failure when there is no answer.
	 */
	public static final String DOCUMENT_RESPONSE = "Response document";

	/**
	 * Key of the request's full text.
	 */
	public static final String DOCUMENT_QUERY = "Query document";

	/**
	 * Keys of the period asked for, in seconds since 1970.
	 */
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";

	/**
	 * Key (and title) of the resolution asked for.
	 */
	public static final String RESOLUTION = "Resolution";

	/**
	 * Which values get(int, String) reads: those of the query or those of the answer.
	 */
	public static final int ID_QUERY = 0;
	public static final int ID_RESPONSE = 1;

	protected MAEndpointList endpoints = new MAEndpointList();
	protected Map<String, String> queries = new HashMap<String, String>();
	protected Map<String, String> responses = new HashMap<String, String>();
	protected long serviceTime;
	/** the place of this entry in its list */
	protected int num;
	/**
	 * The id starts as NULL_DATA, not null.
	 */
	protected String id = NULL_DATA;
	protected boolean notificationEnabled = true;

	public AbstractUserData() {
	}

	public String getQuery(String key) {
		String value = queries.get(key);
		// A stored null also reads as NULL_DATA, so null and absent values cannot be told apart.
		return value == null ? NULL_DATA : value;
	}

	public void setQuery(String key, String value) {
		queries.put(key, value);
		// Observers are told on every set, even when the value is unchanged.
		fireChange(key);
	}

	public String getResponse(String key) {
		String value = responses.get(key);
		return value == null ? NULL_DATA : value;
	}

	public void setResponse(String key, String value) {
		responses.put(key, value);
		fireChange(key);
	}

	/**
	 * @param which ID_QUERY or ID_RESPONSE
	 * @return the value of the query or of the answer under the key, NULL_DATA when there is none
	 */
	public Object get(int which, String key) {
		// Any value other than ID_QUERY reads the answer, e.g. 5 reads the response map.
		return which == ID_QUERY ? getQuery(key) : getResponse(key);
	}

	/**
	 * Tells the observers the key, unless notification is off.
	 */
	protected void fireChange(Object arg) {
		if (notificationEnabled) {
			// Observable notifies only after setChanged; notifyObservers clears the flag again.
			setChanged();
			notifyObservers(arg);
		}
	}

	/**
	 * With false, values change without telling the observers.
	 */
	public void setNotificationEnabled(boolean enabled) {
		notificationEnabled = enabled;
	}

	/**
	 * Drops the values of the query and of the answer.
	 */
	public void clear() {
		queries.clear();
		responses.clear();
		// Observers get null instead of a key, since every value may have changed.
		fireChange(null);
	}

	/**
	 * Makes the answer's values the query's.
	 */
	public void makeQueryFromResponse() {
		// Iterates over a copy because setQuery notifies observers, which may change the answer's
		// map meanwhile. Keys found only in the query keep their values.
		for (Map.Entry<String, String> e : new HashMap<String, String>(responses).entrySet()) {
			setQuery(e.getKey(), e.getValue());
		}
	}

	/**
	 * Takes the values and the endpoints of the other user data.
	 */
	public void assign(IUserData other) {
		// Any other kind of IUserData is ignored, and observers are not told.
		if (other instanceof AbstractUserData) {
			AbstractUserData o = (AbstractUserData) other;
			queries = new HashMap<String, String>(o.queries);
			responses = new HashMap<String, String>(o.responses);
			// The endpoint list is shared with other, not copied, while both value maps are
			// copied.
			endpoints = o.endpoints;
			fireChange(null);
		}
	}

	/**
	 * Asks for the period: its start and end in seconds since 1970.
	 */
	public void setTimeRange(TimeRange range) {
		// Milliseconds are divided down to whole seconds, e.g. 90500 ms gives "90".
		setQuery(START_TIME, Long.toString(range.getStart().getTime() / 1000));
		setQuery(END_TIME, Long.toString(range.getEnd().getTime() / 1000));
	}

	public void setResolution(String resolution) {
		setQuery(RESOLUTION, resolution);
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the title of the first endpoint, which names the service's domain, or NULL_DATA
	 */
	public String getDomain() {
		MAEndpoint e = getFirstEndpoint();
		return e == null ? NULL_DATA : e.getTitle();
	}

	/**
	 * @return the URN of what was measured, or null when it is not known here
	 */
	public URI getURI() {
		return null;
	}

	/**
	 * Orders by the place in the list.
	 */
	public int compareTo(IUserData other) {
		// Integer.compare avoids the overflow a subtraction could give; any other kind of
		// IUserData compares as greater.
		return other instanceof AbstractUserData ? Integer.compare(num, ((AbstractUserData) other).num) : -1;
	}

	public MAEndpointList getEndpoints() {
		return endpoints;
	}

	/**
	 * Makes the endpoint the only one to ask; observers get the endpoint.
	 */
	public void setEndpoint(MAEndpoint endpoint) {
		// A new list is made instead of clearing the old one, so a list shared through assign
		// stays as it is.
		endpoints = new MAEndpointList();
		if (endpoint != null) {
			endpoints.add(endpoint);
		}
		// Observers get the endpoint itself, which may be null.
		fireChange(endpoint);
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
			// Titles are joined by commas without spaces, e.g. "A,B"; with no endpoints the text
			// is empty.
			b.append(b.length() == 0 ? "" : ",").append(e.getTitle());
		}
		return b.toString();
	}
}
