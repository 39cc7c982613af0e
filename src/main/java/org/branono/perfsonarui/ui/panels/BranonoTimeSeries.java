package org.branono.perfsonarui.ui.panels;

import org.jfree.data.time.TimeSeries;

/**
 * A named series of time/value pairs for the charts.
 */
public class BranonoTimeSeries extends TimeSeries {

	private static final long serialVersionUID = 1L;

	public BranonoTimeSeries(String name) {
		// The name becomes the series key.
		super(name);
	}
}
