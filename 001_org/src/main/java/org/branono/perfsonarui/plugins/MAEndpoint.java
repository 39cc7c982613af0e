package org.branono.perfsonarui.plugins;

import java.io.Serializable;
import java.util.Observable;

import org.branono.perfsonarui.BranonoSchema;
import org.branono.perfsonarui.IBranonoSchema;

/**
 * A measurement service, from one MA.conf line: <code>title,url,schema,"",event,...</code>, for
 * example <code>Archive,http://localhost:8080/ma,flowsa,"",flowsa,flowsa</code>. Quotes are
 * dropped; the fields after the schema are not used here. A line without commas is a bare URL.
 * Observers are told when the endpoint is enabled or disabled.
 */
public class MAEndpoint extends Observable implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String title;
	protected String endpoint;
	protected IBranonoSchema schema;
	protected boolean enabled = true;
	protected String status = "";
	protected String statusExplanation = "";

	public MAEndpoint(String descriptor) {
		String[] fields = descriptor.replace("\"", "").split(",");
		title = fields[0].trim();
		endpoint = fields.length > 1 ? fields[1].trim() : title;
		schema = fields.length > 2 ? BranonoSchema.getInstance(fields[2].trim()) : null;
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

	public IBranonoSchema getSchema() {
		return schema;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		setChanged();
		notifyObservers();
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusExplanation() {
		return statusExplanation;
	}

	public void setStatusExplanation(String statusExplanation) {
		this.statusExplanation = statusExplanation;
	}

	@Override
	public String toString() {
		return title;
	}
}
