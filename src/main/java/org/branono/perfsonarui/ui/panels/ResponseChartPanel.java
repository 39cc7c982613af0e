/*
 * Abstract panel that shows a chart built by a subclass from a BranonoTimeSeriesDataset inside a
 * JFreeChart ChartPanel. Every constructor passes its layout and buffering choices to JPanel and
 * then calls addWidgets. addWidgets registers this panel on the dataset, asks createChart for the
 * chart, wraps it, adds mouse-wheel zoom and appends a Help item to the chart's popup menu. Each
 * dataset change sets the chart title to the dataset's text. A MetaDataList notifying "STRUCTURE"
 * clears the data and restores the stored title.
 */
package org.branono.perfsonarui.ui.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.BreakIterator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.branono.perfsonarui.plugins.IBranonoTab;
import org.branono.perfsonarui.plugins.MetaDataList;

/**
 * 
 * @param <TimeSeries>
 *            Type of the time series held in the chart data sets
 */
public abstract class ResponseChartPanel<TimeSeries> extends JPanel implements Observer, DatasetChangeListener, PropertyChangeListener {

	/**
	 * Title that clear and setTitle put on the chart; datasetChanged overwrites the chart title
	 * without touching this field.
	 */
	protected String title = "";
	protected static Color gridColor = new Color(130, 30, 30);

	protected ChartPanel chartPanel;
	/**
	 * Stored by addWidgets, which registers this panel as its change listener, so every change to
	 * it reaches datasetChanged.
	 */
	protected BranonoTimeSeriesDataset ifDataset;

	protected JFreeChart chart;
	protected DateAxis dateAxis; 
	protected NumberAxis bitAxis;
	protected Plot plot;

	private static final long serialVersionUID = 5659667623034184071L;

	public ResponseChartPanel(IBranonoTab psModel,
			BranonoTimeSeriesDataset ifDataset) {
		super();

		// Because this runs inside the constructor, the subclass's createChart executes before the
		// subclass's own fields are initialized, so it must not depend on them.
		addWidgets(psModel, ifDataset);
	}

	public ResponseChartPanel(IBranonoTab psModel,
			BranonoTimeSeriesDataset ifDataset, boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		addWidgets(psModel, ifDataset);
	}

	public ResponseChartPanel(IBranonoTab psModel,
			BranonoTimeSeriesDataset ifDataset, LayoutManager layout) {
		super(layout);
		addWidgets(psModel, ifDataset);
	}

	public ResponseChartPanel(IBranonoTab psModel,
			BranonoTimeSeriesDataset ifDataset, LayoutManager layout,
			boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
		addWidgets(psModel, ifDataset);
	}

	/**
	 * Notification is switched off while the dataset empties, so the chart does not redraw once
	 * per change; switching it back on triggers a single refresh.
	 */
	public void clear() {
		chart.setTitle(title);
		chart.setNotify(false);
		ifDataset.clear();

		// Update graph
		chart.setNotify(true);
	}

	public void addWidgets(IBranonoTab psModel,
			BranonoTimeSeriesDataset ifDataset) {
		this.ifDataset = ifDataset;
		// Registered before the chart exists, so datasetChanged needs chart to be set before the
		// dataset fires.
		ifDataset.addChangeListener(this);
		chart = createChart(psModel, ifDataset.getDatasets());
		chart.setAntiAlias(true);
		chartPanel = new ChartPanel(chart);
		addListener(chartPanel);
		// Dragging with the mouse zooms the time axis only; the wheel listener added above zooms
		// through zoomInBoth and zoomOutBoth instead.
		chartPanel.setDomainZoomable(true);
		chartPanel.setRangeZoomable(false);
		JPopupMenu popup = chartPanel.getPopupMenu();
		configurePopup(popup);

		this.setLayout(new BorderLayout());
		this.add(chartPanel, BorderLayout.CENTER);
	}

	/**
	 * Configure popup menu
	 */
	protected void configurePopup(JPopupMenu popup) {
		// add a separator and then the help menu item
		popup.addSeparator();

		AbstractAction helpAction = new AbstractAction("Help") {
			private static final long serialVersionUID = -7760099321248755441L;

			public void actionPerformed(ActionEvent event) {
				try {
					// Help text comes from key msg_zoom in the bundle for the default locale; any
					// failure, such as a missing bundle or key, shows "N/A" instead.
					ResourceBundle b = ResourceBundle.getBundle("org.branono.perfsonarui.ResourceBundle", Locale.getDefault());
					ResponseChartPanel.this.showHelp(b.getString("msg_zoom"));
				} catch (Exception x) {
					ResponseChartPanel.this.showHelp("N/A");
				}
			}
		};
		popup.add(helpAction);
	}

	/**
	 * A simple viewer for showing help
	 * 
	 * @param message
	 *            Help message to show
	 */
	protected void showHelp(String message) {
		// Text is wrapped at 80 characters into HTML, which JOptionPane renders as formatted text.
		JOptionPane.showMessageDialog(this, getWrappedHelp(message, 80), "Help", JOptionPane.INFORMATION_MESSAGE, null);
	}

	/**
	 * A simple word-wrapper for the help text
	 * 
	 * @param source
	 *            Source text to be wrapped
	 * @param maxchars
	 *            Max chars per line
	 * @return Word wrapped text
	 */
	public static String getWrappedHelp(String source, int maxchars) {
		// BreakIterator splits the text into words, spaces and punctuation, and each piece is
		// appended whole. With maxchars 10, "hello big world" gives pieces 5+1+3+1 = 10, so
		// "world" opens a new <p> and the result is <html><body>hello big <p>world</body></html>.
		// A piece longer than maxchars is never split. An empty source yields only the wrapper
		// tags.
		BreakIterator boundary = BreakIterator.getWordInstance();
		boundary.setText(source);
		StringBuffer wrappedHelp = new StringBuffer();
		wrappedHelp.append("<html><body>");

		int chars = 0;
		int start = boundary.first();
		for (int end = boundary.next(); end != BreakIterator.DONE; end = boundary.next()) {
			// A paragraph break is inserted when the line is already full or the next piece would
			// overflow it, and the count then restarts from zero.
			if (chars >= maxchars || (chars + (end - start) > maxchars)) {
				wrappedHelp.append("<p>");
				chars = 0;
			}
			wrappedHelp.append(source.substring(start, end));
			chars += (end - start);
			start = end;
		}
		wrappedHelp.append("</body></html>");
		return wrappedHelp.toString();
	}

	/**
	 * Constructs {@link JFreeChart} with given data sets
	 * 
	 * @param psModel
	 *            Tool UI model
	 * @param datasets
	 *            Data sets to display
	 * @return Constructed chart
	 */
	protected abstract JFreeChart createChart(IBranonoTab psModel, Hashtable<String, TimeSeries> datasets);

	/**
	 * Only a MetaDataList whose argument equals "STRUCTURE" clears the chart; all other arguments
	 * and observers are ignored.
	 */
	public void update(Observable observable, Object argument) {

		if (observable instanceof MetaDataList) {
			// A change in meta data list, can mean morphology change, clear data
			if (argument != null && argument.equals("STRUCTURE")) {
				clear();
			}

		}
	}

	/**
	 * The stored title field is left unchanged, so the next clear or setTitle restores it.
	 */
	public void datasetChanged(DatasetChangeEvent event) {
		chart.setTitle(ifDataset.toString());
	}

	public void propertyChange(PropertyChangeEvent event) {
	}

	public synchronized String getTitle() {
		return title;
	}

	/**
	 * Needs chart, so it may only be called after construction has finished.
	 */
	public synchronized void setTitle(String title) {
		this.title = title;
		chart.setTitle(title);
	}

	public void addListener(ChartPanel chartPanel) {
		chartPanel.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Only unit-scroll events are handled. Negative rotation zooms in, positive
				// rotation zooms out and zero does nothing.
				if (e.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL)
					return;
				if (e.getWheelRotation() < 0) {
					increaseZoom((ChartPanel) e.getComponent(), true);
				} else if (e.getWheelRotation() > 0) {
					decreaseZoom((ChartPanel) e.getComponent(), true);
				}
			}

			public synchronized void increaseZoom(JComponent chart, boolean saveAction) {
				ChartPanel ch = (ChartPanel) chart;
				zoomChartAxis(ch, true);
			}

			public synchronized void decreaseZoom(JComponent chart, boolean saveAction) {
				ChartPanel ch = (ChartPanel) chart;
				zoomChartAxis(ch, false);
			}

			private void zoomChartAxis(ChartPanel chartP, boolean increase) {
				// The zoom anchor is half the span between the maximum and minimum draw sizes, not
				// the panel's visible centre. For example, a maximum width of 1000 and a minimum
				// of 200 give an anchor x of 400.
				int width = chartP.getMaximumDrawWidth() - chartP.getMinimumDrawWidth();
				int height = chartP.getMaximumDrawHeight() - chartP.getMinimumDrawHeight();

				if (increase)
					chartP.zoomInBoth(width / 2, height / 2);
				else
					chartP.zoomOutBoth(width / 2, height / 2);
			}
		});
	}
}
