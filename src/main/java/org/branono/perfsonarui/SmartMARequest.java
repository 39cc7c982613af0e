package org.branono.perfsonarui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.branono.perfsonarui.aa.ICredentialsListener;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IBranonoResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;

/**
 * The tab's request: it asks every enabled endpoint of the user data, each through a request made
 * by createMARequest, and passes their status messages on to its own property change listeners.
 * Its timeout is handed to every request it makes.
 */
public abstract class SmartMARequest implements IBranonoRequest {

	protected Logger logger = Logger.getLogger(getClass());
	protected PropertyChangeSupport statusListeners = new PropertyChangeSupport(this);
	protected List<Thread> running = new ArrayList<Thread>();
	/** milliseconds, or 0 to keep each request's own timeout */
	protected int timeout;
	protected boolean aaEnabled;
	protected String mds = "";

	public SmartMARequest() {
	}

	public abstract IBranonoRequest createMARequest(MAEndpoint endpoint) throws PSException;

	/**
	 * Disabled endpoints are skipped. With async, each request runs in its own thread, which is
	 * recorded for isReady; otherwise requests run one after another in the caller's thread.
	 */
	public void makeRequest(final IUserData userData, final String messageType, final IBranonoResponse listener, boolean async) {
		for (MAEndpoint endpoint : userData.getEndpoints()) {
			if (!endpoint.isEnabled()) {
				continue;
			}
			final IBranonoRequest request;
			try {
				request = createMARequest(endpoint);
			} catch (PSException x) {
				// A failed creation becomes a status message carrying the exception. The listener
				// hears it first, then the status listeners, and the remaining endpoints are still
				// asked.
				BranonoResponseEvent event = new BranonoResponseEvent(this, x.getMessage(), x);
				listener.callException(event);
				firePropertyChange(event);
				continue;
			}
			// A negative timeout is treated like 0.
			if (timeout > 0) {
				request.setTimeout(timeout);
			}
			// Only AbstractMARequest instances learn their endpoint and pass their status events
			// up.
			if (request instanceof AbstractMARequest) {
				((AbstractMARequest) request).setActive_endpoint(endpoint);
				((AbstractMARequest) request).addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						// Fires the request's event unchanged, source included, to this request's
						// listeners.
						firePropertyChange(evt);
					}
				});
			}
			Runnable job = new Runnable() {
				public void run() {
					// Inside the job the request always runs synchronously; the async choice is
					// made only here.
					request.makeRequest(userData, messageType, listener, false);
				}
			};
			if (async) {
				// The thread is listed before it starts, so isReady cannot miss it.
				Thread t = new Thread(job);
				// running is shared with isReady, so every access holds its lock.
				synchronized (running) {
					running.add(t);
				}
				t.start();
			} else {
				job.run();
			}
		}
	}

	/**
	 * Waits until the requests started in their own threads have finished.
	 */
	public boolean isReady() {
		while (true) {
			Thread t;
			synchronized (running) {
				if (running.isEmpty()) {
					return true;
				}
				// Each thread is removed before the join, and the lock is released while waiting.
				// Threads added meanwhile are still waited for, and none is joined twice.
				t = running.remove(0);
			}
			try {
				t.join();
			} catch (InterruptedException x) {
				// After an interrupt, the thread just removed and any still listed are no longer
				// waited for.
				return false;
			}
		}
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * @return whether requests authenticate through the eduGAIN authorization infrastructure
	 */
	public boolean isAAEnabled() {
		return aaEnabled;
	}

	public void setAAEnabled(boolean aaEnabled) {
		this.aaEnabled = aaEnabled;
	}

	/**
	 * @return the URL of the eduGAIN metadata service
	 */
	public String getMDS() {
		return mds;
	}

	public void setMDS(String mds) {
		this.mds = mds;
	}

	/**
	 * @return the one who is asked for credentials, or null when there is none
	 */
	public ICredentialsListener getCredentialsListener() {
		// This base class always returns null.
		return null;
	}

	public void fireStatusMessage(String message) {
		firePropertyChange(new BranonoResponseEvent(this, message, null));
	}

	public void firePropertyChange(PropertyChangeEvent event) {
		statusListeners.firePropertyChange(event);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		statusListeners.addPropertyChangeListener(l);
	}
}
