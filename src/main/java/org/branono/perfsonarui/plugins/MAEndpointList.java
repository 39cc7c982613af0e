package org.branono.perfsonarui.plugins;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.branono.perfsonarui.IBranonoSchema;

/**
 * The endpoints a tab can ask. Unless multiple endpoints are allowed, enabling one disables the
 * others.
 */
public class MAEndpointList extends Observable implements Observer, Iterable<MAEndpoint> {

	private static final Logger logger = Logger.getLogger(MAEndpointList.class);

	protected List<MAEndpoint> list = new ArrayList<MAEndpoint>();
	protected boolean multipleEndpoints = true;

	public MAEndpointList() {
	}

	/**
	 * @param multipleEndpoints false to keep at most one endpoint enabled
	 */
	public MAEndpointList(boolean multipleEndpoints) {
		this.multipleEndpoints = multipleEndpoints;
	}

	/**
	 * Reads the endpoints from an MA.conf file, one per line (blank lines and lines starting with
	 * '#' are skipped), and keeps those whose schema is supported (all when supported is null).
	 * A file that can't be read is logged and gives an empty list.
	 */
	public MAEndpointList(File conf, List<IBranonoSchema> supported) {
		try (BufferedReader reader = new BufferedReader(new FileReader(conf))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				MAEndpoint endpoint = new MAEndpoint(line);
				// contains uses the schema's equals. Endpoints with a null schema are kept only
				// when supported is null or holds null.
				if (supported == null || supported.contains(endpoint.getSchema())) {
					add(endpoint);
				}
			}
		} catch (IOException x) {
			logger.error("cannot read " + conf.getAbsolutePath() + ": " + x);
		}
	}

	public void add(MAEndpoint endpoint) {
		list.add(endpoint);
		endpoint.addObserver(this);
		// Running update on add lets an enabled newcomer disable the others when only one may be
		// enabled. Since endpoints start enabled, the last one added wins.
		update(endpoint, null);
	}

	/**
	 * @return the endpoint at the index, or null when there is none
	 */
	public MAEndpoint get(int index) {
		// An index out of range gives null, not an exception.
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public MAEndpoint remove(int index) {
		MAEndpoint endpoint = list.remove(index);
		// Without this, later changes to the removed endpoint would still reach this list.
		endpoint.deleteObserver(this);
		setChanged();
		notifyObservers(endpoint);
		return endpoint;
	}

	public int size() {
		return list.size();
	}

	public Iterator<MAEndpoint> iterator() {
		return list.iterator();
	}

	/**
	 * With false, only the first enabled endpoint stays enabled.
	 */
	public void setMultipleEndpoints(boolean multipleEndpoints) {
		this.multipleEndpoints = multipleEndpoints;
		// Only the first enabled endpoint goes to update, which disables every other enabled one.
		// If none is enabled, nothing is sent.
		for (MAEndpoint endpoint : list) {
			if (endpoint.isEnabled()) {
				update(endpoint, null);
				break;
			}
		}
	}

	public void update(Observable o, Object arg) {
		// o must be an MAEndpoint. Each setEnabled(false) calls back into update, but since that
		// endpoint is now disabled, the call only notifies.
		if (!multipleEndpoints && ((MAEndpoint) o).isEnabled()) {
			for (MAEndpoint endpoint : list) {
				if (endpoint != o && endpoint.isEnabled()) {
					endpoint.setEnabled(false);
				}
			}
		}
		setChanged();
		// Observers get the endpoint that changed.
		notifyObservers(o);
	}
}
