/*
 * Swing panel that shows a JFreeChart line chart of one XY series. Callers append points with
 * setChartValue and empty the series with clearChart, and the chart redraws from that same series
 * object. The constructor builds the dataset first, because createDataset also sets the series
 * field that the chart and the update methods share.
 */
package org.branono.perfsonarui.imfPlay;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.text.DecimalFormat;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

/**
 * The Branono graph panel
 * 
 * 
 */
public class IMFGraphPanel1 extends JPanel {
	private static final long serialVersionUID = -8325230319041496329L;
	private XYDataset dataset;
	private XYSeries series;
	private XYSeries avgSeries;
	private JFreeChart chart;
	private ChartPanel chartPanel;
	private IMFPlaygroundPanel parent;

	public IMFGraphPanel1(IMFPlaygroundPanel parent) {
		this.parent = parent;
		// Order matters here: parent is stored before createChart, which reads its background, and
		// the dataset exists before the chart is bound to it.
		dataset = createDataset();
		chart = createChart(dataset);
		chartPanel = new ChartPanel(chart);
		// Turns on display of the tooltips produced by the generator set on the renderer.
		chartPanel.setDisplayToolTips(true);
		chartPanel.setPreferredSize(new Dimension(700, 400));
		add(chartPanel);
	}

	private XYDataset createDataset() {
		series = new XYSeries("Power Level");

		XYSeriesCollection dataset = new XYSeriesCollection();
		dataset.addSeries(series);

		return dataset;
	}

	private JFreeChart createChart(final XYDataset dataset) {

		// The arguments are title, x and y axis labels, dataset, orientation, then legend on,
		// tooltips on and URLs off; the legend must be on for getLegend below to return it.
		JFreeChart chart = ChartFactory.createXYLineChart(null,
				"Seconds since start time", "Power Level in dB", dataset,
				PlotOrientation.VERTICAL, true, true, false);
		chart.setBackgroundPaint(parent.getBackground());

		chart.getLegend().setPosition(RectangleEdge.TOP);

		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.lightGray);
		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.white);

		// A fresh renderer replaces the factory's renderer, and series 0 gets blue lines without
		// shapes, drawn with a dashed stroke of 5 units on and 2 off.
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		renderer.setSeriesLinesVisible(0, true);
		renderer.setSeriesLinesVisible(1, true); // 1
		renderer.setSeriesShapesVisible(0, false);
		renderer.setSeriesShapesVisible(1, false); // 1
		renderer.setSeriesStroke(0, new BasicStroke(1.0f, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND, 0.4f, new float[] { 5.0f, 2.0f }, 0f));

		renderer.setAutoPopulateSeriesOutlinePaint(true);
		renderer.setBaseToolTipGenerator(new MyXYToolTipGenerator());
		// For series 0, the per-series shape flag set above takes precedence over these base
		// flags.
		renderer.setBaseShapesVisible(true);
		renderer.setBaseShapesFilled(true);

		renderer.setSeriesPaint(0, Color.BLUE);

		plot.setRenderer(renderer);
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setAutoRange(true);
		// Zero is not forced into the y range, so values stay spread out, while the x range always
		// includes zero.
		rangeAxis.setAutoRangeIncludesZero(false);

		NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
		domainAxis.setAutoRange(true);
		domainAxis.setAutoRangeIncludesZero(true);

		return chart;

	}

	/**
	 * Adds a point to the shown graph
	 * 
	 * @param time
	 * @param value
	 */
	public void setChartValue(double time, double value) {
		// By default XYSeries keeps points sorted by x, so out-of-order times are placed
		// correctly.
		series.add(time, value);
		chart.fireChartChanged();
	}
	
	public void setAverageValue(double startTime, double endTime, double value){
		chart.fireChartChanged();
	}
	
	public void clearChart(){
		series.clear();
	}
	
	
	
	private class MyXYToolTipGenerator implements XYToolTipGenerator {

		@Override
		public String generateToolTip(XYDataset dataset, int series, int item) {
			DecimalFormat fourDigits = new DecimalFormat("0");
			Double bw = (Double) dataset.getY(series, item);
			// Every point gets the fixed text "dB" as its tooltip.
			return "dB";
		}
	}

	
	
}
