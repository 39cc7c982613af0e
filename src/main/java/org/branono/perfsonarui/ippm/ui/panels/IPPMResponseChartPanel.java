/*
 * Draws a measurement's time series as a JFreeChart time-series chart. createChart ignores its
 * arguments and builds the chart from the inherited ifDataset field.
 */
package org.branono.perfsonarui.ippm.ui.panels;

import java.util.Hashtable;

import org.branono.perfsonarui.plugins.IBranonoTab;
import org.branono.perfsonarui.ui.panels.BranonoTimeSeries;
import org.branono.perfsonarui.ui.panels.BranonoTimeSeriesDataset;
import org.branono.perfsonarui.ui.panels.ResponseChartPanel;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;

/**
 * A chart of the series of a Hades IPPM measurement against time.
 */
public class IPPMResponseChartPanel extends ResponseChartPanel<BranonoTimeSeries> {

	private static final long serialVersionUID = 1L;

	public IPPMResponseChartPanel(IBranonoTab psModel, BranonoTimeSeriesDataset dataset) {
		super(psModel, dataset);
	}

	@Override
	protected JFreeChart createChart(IBranonoTab psModel, Hashtable<String, BranonoTimeSeries> datasets) {
		// The dataset's toString gives the title; the flags turn on the legend and tooltips and
		// leave URLs off.
		return ChartFactory.createTimeSeriesChart(ifDataset.toString(), "Time", "Seconds", ifDataset, true, true, false);
	}
}
