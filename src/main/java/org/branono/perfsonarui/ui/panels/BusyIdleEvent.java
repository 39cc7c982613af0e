package org.branono.perfsonarui.ui.panels;

import java.beans.PropertyChangeEvent;

/**
 * Tells that a tab became busy or idle, or how far its work is.
 */
public class BusyIdleEvent extends PropertyChangeEvent {

	private static final long serialVersionUID = 1L;

	protected Boolean busy;
	protected Double percent;

	/**
	 * @param busy true when busy, false when idle, null when only the percent is told
	 * @param percent the part of the work done, or null
	 */
	public BusyIdleEvent(Object source, Boolean busy, Double percent) {
		// The old value is null, so the event is always delivered. The new value is busy, which is
		// null for an event that only reports the percent.
		super(source, "busy", null, busy);
		this.busy = busy;
		this.percent = percent;
	}

	public Boolean isBusy() {
		return busy;
	}

	public Double getPercent() {
		return percent;
	}
}
