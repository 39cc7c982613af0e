package org.branono.perfsonarui.ui.actions;

import javax.swing.Action;

import org.branono.perfsonarui.plugins.TimeRange;

/**
 * An action that works on a period.
 */
public interface ITimeSetAction extends Action {

	TimeRange getTimeRange();

	void setTimeRange(TimeRange timeRange);
}
