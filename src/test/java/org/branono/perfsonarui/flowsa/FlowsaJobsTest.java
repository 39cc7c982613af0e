/*
 * Runs the FlowSA tab's jobs in JUnit. setUp writes six flow records to a temporary CSV and serves
 * them from a FlowsaMeasurementArchiveService on a port the system picks. It also writes an
 * MA.conf whose last archive points at a port that was bound and closed again. Each test then
 * works through the tab's user data, request and actions, and reads back results, built request
 * documents, status messages or Swing components. The status list collects every property-change
 * value the tab's request fires, so a test can check the newest message, and tearDown stops the
 * archive after each test.
 */
package org.branono.perfsonarui.flowsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.apache.axis.AxisFault;
import org.branono.perfsonarui.AbstractMARequest;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.BranonoSchema;
import org.branono.perfsonarui.IBranonoSchema;
import org.branono.perfsonarui.flowsa.components.RawSpecificsPanel;
import org.branono.perfsonarui.flowsa.components.ResultPanel;
import org.branono.perfsonarui.flowsa.components.ResultTable;
import org.branono.perfsonarui.flowsa.components.StatisticsPanel;
import org.branono.perfsonarui.links.LinksJobsTest;
import org.branono.perfsonarui.plugins.MAEndpointList;
import org.branono.perfsonarui.ui.MainFrame;
import org.branono.perfsonarui.ui.actions.ShowEndpointsAction;
import org.branono.perfsonarui.ui.panels.StatusBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import flowsa.ma.FlowsaMeasurementArchiveService;

/**
 * The FlowSA tab's jobs, headless, against the archive stand-in on a free loopback port.
 */
public class FlowsaJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FlowsaMeasurementArchiveService archive;
	private FlowsaMATab tab;
	private FlowsaMAUserData data;
	private final List<String> status = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// Protocols 6, 17 and 1 are TCP, UDP and ICMP. Only the three r1 rows with times 1000 to
		// 1040 fall inside the router and window set at the end of setUp: the r2 row is left out
		// by router, and the r1 row at 5000 by time.
		File records = folder.newFile("records.csv");
		Files.write(records.toPath(), Arrays.asList(
				"Router,TimeFirstSeen,MsecFirstSeen,TimeLastSeen,MsecLastSeen,Protocol,SrcAddress,SrcPort,DstAddress,DstPort,Packets,Bytes",
				"r1,1000,5,1010,7,6,192.0.2.1,1025,198.51.100.1,443,10,5000",
				"r1,1020,0,1030,0,17,192.0.2.2,53,198.51.100.2,53,2,200",
				"r1,1040,0,1050,0,6,192.0.2.1,1026,198.51.100.3,80,30,9000",
				"r2,1005,0,1006,0,1,192.0.2.9,0,198.51.100.9,0,1,84",
				"r1,5000,0,5001,0,6,192.0.2.1,1027,198.51.100.1,443,1,60"));
		archive = new FlowsaMeasurementArchiveService(records);
		// Passing 0 lets the service bind any free port; start returns the port it got.
		int port = archive.start(0);
		int closed;
		// The socket is closed as soon as its port number is read, so requests to the "Gone"
		// archive find nothing listening and fail to connect.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		File conf = folder.newFile("MA.conf");
		// Only the two entries with flowsa in the third field match the schema passed to
		// MAEndpointList below; windowShowsFlowsaTab expects two endpoints.
		Files.write(conf.toPath(), Arrays.asList("# archives",
				"Archive,http://localhost:" + port + "/flowsa-ma-0.9.1/services/FlowsaMeasurementArchiveService,flowsa,\"\",flowsa,flowsa",
				"Looking glass,http://localhost:" + port + "/lg,lg,\"\",lg,lg",
				"Gone,http://localhost:" + closed + "/flowsa,flowsa,\"\",flowsa,flowsa"));
		tab = new FlowsaMATab(new MAEndpointList(conf, Arrays.asList((IBranonoSchema) BranonoSchema.getInstance("flowsa"))));
		data = tab.getUserData();
		// String.valueOf records a null new value as the text "null" rather than failing.
		tab.getRequest().addPropertyChangeListener(e -> status.add(String.valueOf(e.getNewValue())));
		// Routers are a space-separated list ending in a space. The moments are seconds, so 1000
		// to 2000 is the window Date(1000000L) to Date(2000000L), as optionsMakeRequests and
		// queryShowsResults expect.
		data.setQuery(FlowsaMAUserData.ROUTERS, "r1 ");
		data.setQuery(FlowsaMAUserData.STARTMOMENT, "1000");
		data.setQuery(FlowsaMAUserData.ENDMOMENT, "2000");
	}

	@After
	public void tearDown() {
		archive.stop();
	}

	/**
	 * Runs the data request synchronously on the calling thread and returns whatever result the
	 * current query holds afterwards.
	 */
	private Object query(String type) {
		data.setQuery(FlowsaMAUserData.QUERYTYPE, type);
		tab.getDataRequestAction().run(null);
		return data.getCurrentQuery().getResult();
	}

	/** The tab as the window shows it, with the archives of its schema from MA.conf. */
	@Test
	public void windowShowsFlowsaTab() {
		assertEquals("FlowSA", tab.toString());
		// "Looking glass" is not in the list, so index 1 is "Gone". It starts disabled because
		// only the first archive is chosen.
		assertEquals(2, tab.getEndpointList().size());
		assertEquals("Archive", data.getFirstEndpoint().getTitle());
		assertFalse(tab.getEndpointList().get(1).isEnabled());
		// The button names come from the actions of the buttons found anywhere inside the panel.
		JComponent panel = MainFrame.createTabPanel(tab, null);
		List<String> buttons = new ArrayList<String>();
		LinksJobsTest.collectButtons(panel, buttons);
		assertTrue(buttons.toString(), buttons.containsAll(Arrays.asList("Query", "Options", "Endpoints", "Previous", "Next")));
	}

	/** Choosing the other archive in the endpoints dialog. */
	@Test
	public void chooseArchive() {
		ShowEndpointsAction action = (ShowEndpointsAction) tab.createEndpointsAction(tab.getEventTypes(), tab.getEndpointList());
		// Takes one flag per endpoint in list order; false then true switches the choice from
		// "Archive" to "Gone".
		action.apply(new boolean[] { false, true });
		assertEquals("Gone", data.getFirstEndpoint().getTitle());
		assertFalse(tab.getEndpointList().get(0).isEnabled());
		// the router list of the new archive starts with its first router checked
		assertEquals("core1.router.example ", data.getQuery(FlowsaMAUserData.ROUTERS));
	}

	/** The options as they go into the raw and top requests. */
	@Test
	public void optionsMakeRequests() throws Exception {
		data.setQuery(FlowsaMAUserData.ROUTERS, "r1 r2 ");
		data.setQuery(FlowsaMAUserData.RAWFIELDS, "TimeFirstSeen Bytes ");
		data.setQuery(FlowsaMAUserData.RAWAGGREGATION, "srcip4/24");
		// The string form keeps the document's line breaks and indentation, and the assertions
		// below match on them.
		String raw = AbstractMARequest.document2string(new FlowsaMARequest().createRequest(data, "SetupDataRequest"));
		// The pattern ends in Z, so the offset of the default time zone is part of the text and
		// the check holds in any zone.
		String start = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(1000000L));
		// The second router in "r1 r2 " gets the id router2.
		assertTrue(raw, raw.contains("<node id=\"router2\">\n          <hostName>r2</hostName>"));
		assertTrue(raw, raw.contains("<nmtm:time type=\"ISO\" value=\"" + start + "\"/>"));
		assertTrue(raw, raw.contains("<parameter name=\"showFieldTimeFirstSeen\"/>\n      <parameter name=\"showFieldBytes\"/>"));
		assertTrue(raw, raw.contains("<nmwg:parameter name=\"aggregationRule\">srcip4/24</nmwg:parameter>"));
		// No RAWFILTER has been set, so the request carries no filterRule parameter at all.
		assertFalse(raw, raw.contains("filterRule"));
		assertTrue(raw, raw.contains("flow/raw/2.0/"));

		// The raw settings set above stay in the user data, but the top request does not carry the
		// aggregation rule (checked at the end).
		data.setQuery(FlowsaMAUserData.QUERYTYPE, "Top");
		data.setQuery(FlowsaMAUserData.TOPELEMENTS, "Srcip");
		data.setQuery(FlowsaMAUserData.TOPORDERBY, "Bytes");
		data.setQuery(FlowsaMAUserData.TOPNUMBER, "3");
		data.setQuery(FlowsaMAUserData.TOPFILTER, "proto tcp");
		String top = AbstractMARequest.document2string(new FlowsaMARequest().createRequest(data, "SetupDataRequest"));
		// splitProtocol was never set here, so "no" is the value the request writes by default.
		for (String p : new String[] { "topStatistic\">Srcip<", "orderBy\">Bytes<", "topN\">3<", "splitProtocol\">no<",
				"filterRule\">proto tcp<", "flow/top/2.0/" }) {
			assertTrue(top, top.contains(p));
		}
		assertFalse(top, top.contains("aggregationRule"));
	}

	/** Raw and top answers become tables, statistics its panel, and the time taken is told. */
	@Test
	public void queryShowsResults() {
		// Built before any query, so it can swap its viewport view as each result arrives.
		ResultPanel.ResultDisplay display = new ResultPanel.ResultDisplay(data);
		data.setQuery(FlowsaMAUserData.RAWFIELDS, "SrcAddress Bytes TimeFirstSeen ");
		FlowData raw = (FlowData) query("Raw");
		// The header holds the archive's field names, not the order they were chosen in:
		// SrcAddress, Bytes, TimeFirstSeen come back as bytes, sourceAddress, timeFirstSeen.
		assertArrayEquals(new String[] { "bytes", "sourceAddress", "timeFirstSeen" }, raw.getHeader());
		// Three r1 flows lie inside the window. The third row, bytes column, is the flow with 9000
		// bytes.
		assertEquals(3, raw.getData().length);
		assertEquals("9000", raw.getData()[2][0]);
		assertEquals("192.0.2.2", raw.getData()[1][1]);
		// The first-seen time is shown in another form than the raw seconds value.
		assertFalse(raw.getData()[0][2].equals("1000"));
		assertTrue(display.getViewport().getView() instanceof ResultTable);
		assertTrue(status.get(status.size() - 1), status.get(status.size() - 1).matches("Archive data retrieved in \\d+ ms\\."));

		// Worked from the three r1 flows in the window: 2 are TCP, with 10+30=40 packets, and all
		// three give 5000+200+9000=14200 bytes.
		Statistics stat = (Statistics) query("Statistical");
		assertEquals("3", stat.getFlows());
		assertEquals("2", stat.getFlowsTcp());
		assertEquals("40", stat.getPacketsTcp());
		assertEquals("14200", stat.getBytes());
		assertEquals("1000", stat.getFirst());
		assertEquals(new Date(2000000L), stat.getRange().getEnd());
		assertTrue(display.getViewport().getView() instanceof StatisticsPanel);

		data.setQuery(FlowsaMAUserData.TOPELEMENTS, "Srcip");
		data.setQuery(FlowsaMAUserData.TOPORDERBY, "Bytes");
		data.setQuery(FlowsaMAUserData.TOPNUMBER, "1");
		TopData top = (TopData) query("Top");
		// Columns are found by name, so the assertions do not depend on column order.
		List<String> header = Arrays.asList(top.getHeader());
		assertEquals(1, top.getData().length);
		assertEquals("192.0.2.1", top.getData()[0][header.indexOf("topStatistic")]);
		assertEquals("14000", top.getData()[0][header.indexOf("bytes")]);
		assertTrue(display.getViewport().getView() instanceof ResultTable);
	}

	/** Stepping back and forward through the last results. */
	@Test
	public void history() {
		ResultPanel.ShowPreviousResult previous = new ResultPanel.ShowPreviousResult(data);
		ResultPanel.ShowNextResult next = new ResultPanel.ShowNextResult(data);
		// Twelve queries are pushed in turn, so q11 is current.
		Query[] queries = new Query[12];
		for (int i = 0; i < queries.length; i++) {
			queries[i] = new Query(new Question("q" + i), i);
			data.pushQuery(queries[i]);
		}
		// Previous is available because older queries exist; Next is not because nothing is newer.
		assertTrue(previous.isEnabled());
		assertFalse(next.isEnabled());
		// With ten kept, q0 and q1 have dropped out; nine steps back from q11 reach q2, the
		// oldest, so Previous turns off.
		for (int i = 0; i < 9; i++) {
			previous.actionPerformed(null);
		}
		// ten are kept
		assertSame(queries[2], data.getCurrentQuery());
		assertFalse(previous.isEnabled());
		next.actionPerformed(null);
		assertSame(queries[3], data.getCurrentQuery());
		assertTrue(previous.isEnabled());
		// Pushing a query while stepped back drops the forward history, so Next turns off.
		data.pushQuery(queries[0]);
		assertFalse(next.isEnabled());
	}

	/** An error answer goes to the warning dialog; an unreachable archive to the status bar. */
	@Test
	public void errorAnswerAndUnreachableArchive() throws Exception {
		// The warning dialog runs on the event thread. Headless, it throws HeadlessException, and
		// this handler catches it as an uncaught exception.
		final Throwable[] dialog = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, x) -> dialog[0] = x);
		try {
			// A raw filter makes this archive send an error answer.
			data.setQuery(FlowsaMAUserData.RAWFILTER, "proto tcp");
			data.setQuery(FlowsaMAUserData.QUERYTYPE, "Raw");
			tab.getDataRequestAction().run(null);
			// The error answer is not added to the history.
			assertFalse(data.hasPreviousQuery() || data.hasNextQuery());
			if (GraphicsEnvironment.isHeadless()) {
				// An empty task waits until the events queued before it, including the dialog,
				// have run.
				EventQueue.invokeAndWait(() -> { });
				assertTrue(String.valueOf(dialog[0]), dialog[0] instanceof HeadlessException);
			}
		} finally {
			// The handler is global for the JVM, so it is restored even if an assertion fails.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}

		final Exception[] shown = new Exception[1];
		// Records the exception the status bar handles while keeping the bar's own handling.
		StatusBar bar = new StatusBar(tab) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void handleException(Exception x, Icon icon) {
				super.handleException(x, icon);
				shown[0] = x;
			}
		};
		// The bar hears the request's property changes, the same way the status list does.
		tab.getRequest().addPropertyChangeListener(bar);
		((ShowEndpointsAction) tab.createEndpointsAction(tab.getEventTypes(), tab.getEndpointList())).apply(new boolean[] { false, true });
		// This run goes to the closed port chosen in setUp.
		tab.getDataRequestAction().run(null);
		// The connection failure arrives as an AxisFault, and its text, including
		// ConnectException, is stored as the document response.
		assertTrue(String.valueOf(shown[0]), shown[0] instanceof AxisFault);
		assertTrue(data.getResponse(AbstractUserData.DOCUMENT_RESPONSE).contains("ConnectException"));
		assertEquals("Error", tab.getEndpointList().get(1).getStatus());
	}

	/** The statistics panel shows each counter beside its own label. */
	@Test
	public void statisticsBesideTheirLabels() {
		Statistics stat = new Statistics();
		stat.setPacketsTcp("41");
		stat.setPacketsUdp("42");
		stat.setPacketsIcmp("43");
		stat.setPacketsOther("44");
		StatisticsPanel panel = new StatisticsPanel();
		panel.setStatistics(stat);
		// Without a size and a layout, every component stays at 0,0 and no pairing would hold.
		panel.setSize(panel.getPreferredSize());
		panel.doLayout();
		List<String> rows = new ArrayList<String>();
		// Pairs each label with each text field whose vertical span contains the label's vertical
		// middle. For example, a label at y 10 with height 20 has its middle at 20, which falls
		// inside a field spanning 8 to 32.
		for (Component label : panel.getComponents()) {
			for (Component field : panel.getComponents()) {
				if (label instanceof JLabel && field instanceof JTextField && label.getY() + label.getHeight() / 2 > field.getY()
						&& label.getY() + label.getHeight() / 2 < field.getY() + field.getHeight()) {
					rows.add(((JLabel) label).getText() + "=" + ((JTextField) field).getText());
				}
			}
		}
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Packets TCP=41", "Packets UDP=42", "Packets ICMP=43", "Packets other=44")));
	}

	/** Resetting the raw fields empties the chosen list, and each field stays listed once. */
	@Test
	public void resetRawFieldsEmptiesTheChosenFields() {
		RawSpecificsPanel panel = new RawSpecificsPanel(data);
		// NULL_DATA resets the chosen fields, and the next line then chooses Bytes again.
		data.setQuery(FlowsaMAUserData.RAWFIELDS, AbstractUserData.NULL_DATA);
		data.setQuery(FlowsaMAUserData.RAWFIELDS, "Bytes ");
		List<JList<?>> lists = new ArrayList<JList<?>>();
		collectLists(panel, lists);
		// The lists are taken in depth-first component order: the first holds 17 fields and the
		// second only Bytes, so Bytes is not listed twice among the chosen.
		assertEquals(17, lists.get(0).getModel().getSize());
		assertEquals(1, lists.get(1).getModel().getSize());
		assertEquals("Bytes ", data.getQuery(FlowsaMAUserData.RAWFIELDS));
	}

	/**
	 * Depth-first in component order; a JList is collected and not searched inside.
	 */
	private static void collectLists(Container c, List<JList<?>> lists) {
		for (Component child : c.getComponents()) {
			if (child instanceof JList) {
				lists.add((JList<?>) child);
			} else if (child instanceof Container) {
				collectLists((Container) child, lists);
			}
		}
	}
}
