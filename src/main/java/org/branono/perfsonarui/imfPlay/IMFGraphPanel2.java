/*
 * Draws the bit error rate as a red line over one XYSeries. The constructor builds the chart
 * around that series, setChartValue appends points to it and clearChart empties it. The chart
 * redraws from the series' change events, so callers never touch the chart itself.
 */
package org.branono.perfsonarui.imfPlay;

import java.awt.Color;
import java.awt.Dimension;
import java.text.DecimalFormat;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

/**
 * The bit error rate against seconds since the start time, the playground's second graph.
 */
public class IMFGraphPanel2 extends JPanel {

	private static final long serialVersionUID = 1L;
	private XYSeries series = new XYSeries("Bit Error Rate");
	private JFreeChart chart;

	public IMFGraphPanel2(IMFPlaygroundPanel parent) {
		chart = ChartFactory.createXYLineChart(null, "Seconds since start time", "Bit error rate",
				new XYSeriesCollection(series), PlotOrientation.VERTICAL, true, true, false);
		chart.setBackgroundPaint(parent.getBackground());
		chart.getLegend().setPosition(RectangleEdge.TOP);
		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.lightGray);
		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.white);
		plot.getRenderer().setSeriesPaint(0, Color.RED);
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// Lets the range fit the measured rates instead of always stretching down to zero.
		rangeAxis.setAutoRangeIncludesZero(false);
		// rates far below 1 need tick units of their own size, labelled in scientific notation
		TickUnits units = new TickUnits();
		// Sixteen decades from 1e-15 to 1, each with steps 1, 2 and 5, give 48 tick sizes; the
		// axis picks one to suit its span.
		for (int e = -15; e <= 0; e++) {
			for (double m : new double[] { 1, 2, 5 }) {
				// The scientific pattern labels 2e-9 as "2.0E-9" instead of rounding it to zero.
				units.add(new NumberTickUnit(m * Math.pow(10, e), new DecimalFormat("0.0#E0")));
			}
		}
		rangeAxis.setStandardTickUnits(units);
		// Lets the axis auto-range to spans as small as the smallest tick unit when all rates are
		// nearly equal.
		rangeAxis.setAutoRangeMinimumSize(1e-15);
		ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(700, 400));
		add(chartPanel);
	}

	/**
	 * Adds a point to the graph.
	 */
	public void setChartValue(double time, double value) {
		// The series is built with its default settings, so it keeps points sorted by time and
		// keeps a repeated time as a second point.
		series.add(time, value);
	}

	public void clearChart() {
		series.clear();
	}
}
