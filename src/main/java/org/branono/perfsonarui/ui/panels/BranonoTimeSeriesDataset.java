package org.branono.perfsonarui.ui.panels;

import java.util.Hashtable;

import org.jfree.data.time.TimeSeriesCollection;
import org.branono.perfsonarui.plugins.ITimeValueResponse;

/**
 * The series of a chart, also kept by name; its text is the chart title.
 */
public class BranonoTimeSeriesDataset extends TimeSeriesCollection implements ITimeValueResponse {

	private static final long serialVersionUID = 1L;

	protected Hashtable<String, BranonoTimeSeries> datasets = new Hashtable<String, BranonoTimeSeries>();

	public BranonoTimeSeriesDataset() {
	}

	public void addSeries(String name, BranonoTimeSeries series) {
		// A name already used replaces the map entry, but the earlier series stays in the
		// collection.
		datasets.put(name, series);
		addSeries(series);
	}

	/**
	 * @return the series by name
	 */
	@SuppressWarnings("rawtypes")
	public Hashtable getDatasets() {
		return datasets;
	}

	public void clear() {
		datasets.clear();
		removeAllSeries();
	}

	/**
	 * @return the names of the series
	 */
	@Override
	public String toString() {
		// Uses the Hashtable's key order, which need not be the order the series were added.
		return String.join(", ", datasets.keySet());
	}
}
