package org.branono.perfsonarui.flowsa.components;

import java.util.Date;

import javax.swing.event.ChangeListener;

/**
 * A date and time that listeners follow; each change names its source, so a component can tell
 * its own changes from others.
 */
public interface DateTimeModel {

	void addChangeListener(ChangeListener listener);

	void removeChangeListener(ChangeListener listener);

	Date getValue();

	void setValue(Date date);

	/**
	 * Pass the calling component as the source so its own listener can skip the change.
	 */
	void setValue(Date date, Object source);
}
