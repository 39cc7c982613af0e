/*
 * Keeps one date-time value in a private Calendar and notifies registered ChangeListeners each
 * time a value is set. Each notification carries the source object passed to setValue, which lets
 * a listener ignore changes it caused itself.
 */
package org.branono.perfsonarui.flowsa.components;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DefaultDateTimeModel implements DateTimeModel {
	public DefaultDateTimeModel() {
		calendar = Calendar.getInstance();
	}

	public DefaultDateTimeModel(Calendar calendar) {
		// The given calendar is cloned, so the caller can keep changing its own calendar without
		// affecting this model.
		this.calendar = (Calendar) calendar.clone();
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	public Date getValue() {
		return calendar.getTime();
	}

	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	public void setValue(Date date) {
		// Changes made without a source are sent with a null source.
		setValue(date, null);
	}

	/**
	 * Each listener is given its own event, in the order the listeners were registered.
	 */
	protected void fireChange(Object source) {
		for (ChangeListener listener : listeners)
			listener.stateChanged(new ChangeEvent(source));
	}

	public void setValue(Date date, Object source) {
		calendar.setTime(date);
		fireChange(source);
	}
	private Calendar calendar;

	private List<ChangeListener> listeners = new Vector<ChangeListener>();
}
