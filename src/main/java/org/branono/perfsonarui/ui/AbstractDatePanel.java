package org.branono.perfsonarui.ui;

import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.JPanel;

import org.branono.perfsonarui.plugins.TimeRange;

/**
 * A panel for choosing a period; a new period is sent to the property change listeners as a
 * "date" event.
 */
public abstract class AbstractDatePanel extends JPanel implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	protected TimeRange timeRange;

	/**
	 * @param date the start of a one-day period to begin with
	 */
	public AbstractDatePanel(Date date) {
		// The first period is set without a "date" event.
		timeRange = new TimeRange(date, TimeRange.getDayRange());
	}

	public TimeRange getTimeRange() {
		return timeRange;
	}

	public void setTimeRange(TimeRange timeRange) {
		setTimeRange(timeRange, true);
	}

	/**
	 * With notify false no event is sent. firePropertyChange also sends nothing when old and new
	 * are equal and both non-null.
	 */
	public void setTimeRange(TimeRange timeRange, boolean notify) {
		TimeRange old = this.timeRange;
		this.timeRange = timeRange;
		if (notify) {
			firePropertyChange("date", old, timeRange);
		}
	}
}
