package org.branono.perfsonarui.plugins;

import java.io.Serializable;
import java.util.Observable;

import org.branono.perfsonarui.BranonoSchema;
import org.branono.perfsonarui.IBranonoSchema;

/**
 * A measurement service, from one MA.conf line: <code>title,url,schema,"",event,...</code>, for
 * example <code>Archive,http://localhost:8080/ma,flowsa,"",flowsa,flowsa</code>. Quotes are
 * dropped; the fourth field is not used; the fields after it are the service's event types. A line
 * without commas is a bare URL. Observers are told when the endpoint is enabled or disabled. Two
 * endpoints with the same title and URL are equal.
 */
public class MAEndpoint extends Observable implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String title;
	protected String endpoint;
	protected IBranonoSchema schema;
	protected boolean enabled = true;
	protected String status = "";
	protected String statusExplanation = "";
	protected boolean alive = true;
	protected String[] events;

	public MAEndpoint(String descriptor) {
		// Quotes are removed before splitting. The limit of -1 keeps trailing empty fields, so a
		// line ending in a comma gives an empty last event. Example: the class's sample line gives
		// events flowsa and flowsa.
		String[] fields = descriptor.replace("\"", "").split(",", -1);
		title = fields[0].trim();
		// With one field, the line is both the title and the URL.
		endpoint = fields.length > 1 ? fields[1].trim() : title;
		// Fewer than three fields leave the schema null.
		schema = fields.length > 2 ? BranonoSchema.getInstance(fields[2].trim()) : null;
		// Fewer than five fields give no events.
		events = new String[Math.max(0, fields.length - 4)];
		for (int i = 0; i < events.length; i++) {
			events[i] = fields[i + 4].trim();
		}
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @return the URL of the service
	 */
	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * @return the event type at the index, or null when there is none
	 */
	public String getEvent(int index) {
		return index < events.length ? events[index] : null;
	}

	public IBranonoSchema getSchema() {
		return schema;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		// setChanged is needed, or notifyObservers sends nothing. Observers hear of every call,
		// even when the value stays the same.
		this.enabled = enabled;
		setChanged();
		notifyObservers();
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		// Unlike setEnabled, status changes tell no observer.
		this.status = status;
	}

	public String getStatusExplanation() {
		return statusExplanation;
	}

	public void setStatusExplanation(String statusExplanation) {
		this.statusExplanation = statusExplanation;
	}

	public void setStatusExplanation(Exception x) {
		// A null exception gives the text "null".
		setStatusExplanation(String.valueOf(x));
	}

	/**
	 * @return false after the service failed to answer
	 */
	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	@Override
	public boolean equals(Object o) {
		// String.valueOf lets a null URL compare as "null". The title always comes from the
		// constructor's split, so it is not null there.
		return o instanceof MAEndpoint && title.equals(((MAEndpoint) o).title) && String.valueOf(endpoint).equals(String.valueOf(((MAEndpoint) o).endpoint));
	}

	@Override
	public int hashCode() {
		// Hashing the title alone agrees with equals, since equal endpoints share a title.
		return title.hashCode();
	}

	@Override
	public String toString() {
		return title;
	}
}
