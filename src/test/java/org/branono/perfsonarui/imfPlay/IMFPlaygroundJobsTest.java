/*
 * Runs the IMF playground tab's jobs in JUnit. setUp writes six optical readings to a temporary
 * CSV, serves them from an IMFRealTimeService on a port the system picks, and builds the tab's
 * panel. Tests choose a service, pick predefined queries from the panel's selection box and run
 * the tab's data request action on the calling thread, passing the result to done. They then check
 * the request and response text areas, the value fields and the charts found inside the panel.
 * tearDown stops the service.
 */
package org.branono.perfsonarui.imfPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.ui.actions.ShowEndpointsAction;
import org.jfree.chart.ChartPanel;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import imf.service.IMFRealTimeService;

/**
 * The IMF playground tab's jobs, headless, against the IMF real-time stand-in on a free loopback
 * port.
 */
public class IMFPlaygroundJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private IMFRealTimeService service;
	private String url;
	private BranonoIMFPlayModel tab;
	private IMFPlaygroundPanel panel;

	@Before
	public void setUp() throws Exception {
		File readings = folder.newFile("readings.csv");
		// Port 1:4:9 has two readings within the last hour (-2400 and -1200) and one older one at
		// -7200. Port 1:4:8's latest is -4.75 at -600, and port 1:4:4 has a single BER reading.
		Files.write(readings.toPath(), Arrays.asList("device,hostName,port,montype,timeValue,value",
				"INFINERA,dtn-1.example,1:4:9,POWER,-2400,-3.5", "INFINERA,dtn-1.example,1:4:9,POWER,-1200,-3.25",
				"INFINERA,dtn-1.example,1:4:8,POWER,-1200,-4.5", "INFINERA,dtn-1.example,1:4:8,POWER,-600,-4.75",
				"INFINERA,dtn-1.example,1:4:9,POWER,-7200,-9.0", "INFINERA,dtn-1.example,1:4:4,PREFEC-BER,-600,2.5E-9"));
		service = new IMFRealTimeService(readings);
		// start(0) returns the bound port, which goes into the URL the tests use as the service
		// address.
		url = "http://127.0.0.1:" + service.start(0) + "/branoNo_PS/services/IMFRealTime";
		tab = new BranonoIMFPlayModel();
		panel = tab.createMainComponent(null);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	/**
	 * Selecting the item puts its predefined request into the query area before the action runs.
	 */
	private void query(String option) {
		panel.querySelection.setSelectedItem(option);
		BranonoRequestAction action = tab.getDataRequestAction();
		action.done(action.run(null));
	}

	/** Choosing the service: by editing the service address, or in the endpoints dialog. */
	@Test
	public void chooseService() {
		assertEquals("imf", tab.getSupportedRequests().get(0).getSchema());
		panel.urlField.setText(url);
		// Focus never moves when no window is shown, so each focus listener is called by hand;
		// focusLost is what stores the typed address as the endpoint.
		for (FocusListener l : panel.urlField.getFocusListeners()) {
			l.focusLost(new FocusEvent(panel.urlField, FocusEvent.FOCUS_LOST));
		}
		assertEquals(url, tab.getUserData().getEndpoints().get(0).getEndpoint());
		// the only entry, enabled from the start, confirmed with OK
		tab.getEndpointList().add(new MAEndpoint("Other,http://localhost:1/IMFRealTime,imf,\"\",imf,imf"));
		((ShowEndpointsAction) tab.createEndpointsAction(tab.getEventTypes(), tab.getEndpointList())).apply(new boolean[] { true });
		assertEquals("http://localhost:1/IMFRealTime", panel.urlField.getText());
		assertEquals("Other", tab.getUserData().getEndpoints().get(0).getTitle());
	}

	/** A predefined query over a chosen period: its readings go to the response and the power chart. */
	@Test
	public void queryPeriodAndChart() throws Exception {
		// The endpoint is set straight on the user data, bypassing the address field.
		tab.getUserData().setEndpoint(new MAEndpoint("IMF," + url + ",imf,\"\",imf,imf"));
		panel.querySelection.setSelectedItem("INFINERA, POWER, Port 1:4:9");
		String text = panel.query.getTextArea().getText();
		// Choosing the port 1:4:9 query fills the request text with channel 9, and the same text
		// becomes the user data's document query.
		assertTrue(text, text.contains("type=\"SetupDataRequest\"") && text.contains("<layer0:opticalChannel>9</layer0:opticalChannel>"));
		assertEquals(text, tab.getUserData().getQuery(AbstractUserData.DOCUMENT_QUERY));
		Date start = new Date(System.currentTimeMillis() - 3600000L);
		TimeOptionsPanel2 startPanel = find(panel, TimeOptionsPanel2.class).get(0);
		// Both the date picker and the time spinner get the start, which rewrites the query text.
		startPanel.picker.setDate(start);
		startPanel.spinner.setValue(start);
		text = tab.getUserData().getQuery(AbstractUserData.DOCUMENT_QUERY);
		// startTime is in whole seconds: getTime() in milliseconds divided by 1000.
		assertTrue(text, text.contains("\"startTime\">" + start.getTime() / 1000 + "<"));

		BranonoRequestAction action = tab.getDataRequestAction();
		action.done(action.run(null));
		assertTrue(panel.response.getTextArea().getText().contains("<nmwg:datum timeValue="));
		ChartPanel power = find(panel.graph, ChartPanel.class).get(0);
		// Of port 1:4:9's three readings, only the two inside the hour are plotted. The second
		// point is the -1200 reading with value -3.25.
		assertEquals(2, power.getChart().getXYPlot().getDataset().getItemCount(0));
		assertEquals(1200.0, power.getChart().getXYPlot().getDataset().getXValue(0, 1), 0);
		assertEquals(-3.25, power.getChart().getXYPlot().getDataset().getYValue(0, 1), 0);
		// A POWER query leaves the second chart empty.
		assertEquals(0, find(panel.graph2, ChartPanel.class).get(0).getChart().getXYPlot().getDataset().getItemCount(0));
	}

	/** Real-time queries fill the POWER and BER fields with the port's latest reading. */
	@Test
	public void realTimeValues() {
		tab.getUserData().setEndpoint(new MAEndpoint("IMF," + url + ",imf,\"\",imf,imf"));
		// The real-time query shows only the latest reading of the port: -4.75 from -600, with
		// "dB" added.
		query("INFINERA REALTIME, POWER, Port 1:4:8");
		assertEquals("-4.75dB", panel.powerText.getText());
		query("INFINERA REALTIME, BER, Port 1:4:4");
		assertEquals("2.5E-9", panel.berText.getText());
		assertTrue(panel.response.getTextArea().getText().contains("MeasurementResponse"));
	}

	/** A query the service can't serve shows its error answer; no chart points. */
	@Test
	public void errorAnswer() {
		tab.getUserData().setEndpoint(new MAEndpoint("IMF," + url + ",imf,\"\",imf,imf"));
		query("POLATIS, POWER, Port 2");
		// Renaming the node element means the service finds no node in the request and answers
		// with an error.
		panel.query.getTextArea().setText(panel.query.getTextArea().getText().replace("<nmwgt:node>", "<nmwgt:nodes>")
				.replace("</nmwgt:node>", "</nmwgt:nodes>"));
		BranonoRequestAction action = tab.getDataRequestAction();
		action.done(action.run(null));
		assertTrue(panel.response.getTextArea().getText().contains("no node in the request"));
		assertEquals(0, find(panel.graph, ChartPanel.class).get(0).getChart().getXYPlot().getDataset().getItemCount(0));
	}

	/**
	 * Depth-first in component order; a matching component is collected and not searched inside.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}
