/*
 * Runs the Links tab's jobs in JUnit. setUp writes interface, utilization and geo-IP lines to a
 * temporary file, serves them from LinkServices on a port the system picks, and adds that address
 * as the model's only archive before building the main component. search feeds a one-hop
 * traceroute and runs action 1; other tests run action 2 for geospatial placing and action 3 for
 * live update, then inspect the graph's edges and vertices, the details panels or the status
 * messages. tearDown stops the services.
 */
package org.branono.perfsonarui.links;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.branono.perfsonarui.TracerouteShell;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.ui.MainFrame;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.vertexedgegraph.Edge;
import org.branono.perfsonarui.vertexedgegraph.Vertex;
import org.branono.perfsonarui.vertexedgegraph.VertexEdgeGraph;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;

import links.standin.LinkServices;

/**
 * The Links tab's jobs, headless, against the link services stand-in on a free loopback port. The
 * only hop is 127.0.0.1, which every host names without asking a name server.
 */
public class LinksJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LinkServices services;
	private int port;
	private LinksModel model;
	private final List<String> status = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		File data = folder.newFile("services.txt");
		// The in link has capacity 80000000 bits per second, 10 MB/s, so 2500000 bytes per second
		// is 25 %. The out link has interface data but no utilization line.
		Files.write(data.toPath(), Arrays.asList("# capacity 10 MB/s, utilization 2.5 MB/s: 25 %",
				"interface ifAddress=127.0.0.1 direction=in capacity=80000000 hostName=localhost",
				"interface ifAddress=127.0.0.1 direction=out capacity=80000000 hostName=localhost",
				"utilization ifAddress=127.0.0.1 direction=in step=10 values=2500000,nan",
				"geoip address=127.0.0.1 latitude=52.37 longitude=4.90"));
		services = new LinkServices(data);
		port = services.start(0);
		model = new LinksModel();
		// The endpoint is added before createMainComponent so the built tab uses it.
		model.getEndpointList().add(new MAEndpoint("Archive,http://localhost:" + port
				+ "/services/MA,http://schemas.branono.net/2.0,\"\",utilization"));
		model.createMainComponent(null);
		// Live update fires status changes from another thread while a test polls the list; a
		// CopyOnWriteArrayList lets add and contains run at the same time without
		// ConcurrentModificationException.
		model.getRequest().addPropertyChangeListener(e -> status.add(String.valueOf(e.getNewValue())));
	}

	@After
	public void tearDown() {
		services.stop();
	}

	/**
	 * Actions are keyed by number strings; these tests use 1 for search, 2 for geospatial placing
	 * and 3 for live update.
	 */
	private BranonoRequestAction action(int i) {
		return (BranonoRequestAction) model.getActions().get(String.valueOf(i));
	}

	private void search() {
		model.setTracerouteText("traceroute to 127.0.0.1 (127.0.0.1), 30 hops max, 60 byte packets\n"
				+ " 1  localhost (127.0.0.1)  0.051 ms  0.012 ms  0.010 ms\n");
		action(1).run(null);
	}

	/**
	 * Returns the first edge whose direction property matches and fails the test if there is none.
	 */
	private Interface link(String direction) {
		for (Edge<Router, Interface> edge : model.getGraph().getEdges()) {
			if (direction.equals(edge.getData().getProp("direction"))) {
				return edge.getData();
			}
		}
		throw new AssertionError("no " + direction + " link");
	}

	/** The tab as the window shows it. */
	@Test
	public void windowShowsLinksTab() {
		assertEquals("Links", model.toString());
		List<String> buttons = new ArrayList<String>();
		collectButtons(MainFrame.createTabPanel(model, null), buttons);
		// The whole list is compared, so the buttons and their order must match exactly.
		assertEquals(Arrays.asList("Run traceroute and search", "Search", "Geospatial placing", "Live update", "Options",
				"Endpoints"), buttons);
	}

	/** Lays out the component and everything in it, and paints it, as a shown window would. */
	private static void layOutAndPaint(JComponent c) {
		layOut(c);
		// BufferedImage needs a width and height above zero, so the component must be sized before
		// this is called.
		c.paint(new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
	}

	private static void layOut(Container c) {
		// The parent is laid out before its children so that each child has its size when its own
		// layout runs.
		c.doLayout();
		for (Component child : c.getComponents()) {
			if (child instanceof Container) {
				layOut((Container) child);
			}
		}
	}

	public static void collectButtons(Container c, List<String> names) {
		for (Component child : c.getComponents()) {
			// Buttons without an action are searched like any other container.
			if (child instanceof AbstractButton && ((AbstractButton) child).getAction() != null) {
				names.add(String.valueOf(((AbstractButton) child).getAction().getValue("Name")));
			} else if (child instanceof Container) {
				collectButtons((Container) child, names);
			}
		}
	}

	/** A traceroute's hops, from text and from the local traceroute. */
	@Test
	public void tracerouteGivesTheHops() {
		String text = "traceroute to www.links.test (127.0.0.6), 30 hops max, 60 byte packets\n"
				+ " 1  ams-core.links.test (127.0.0.2)  0.412 ms  0.398 ms  0.377 ms\n 2  * * *\n"
				+ " 3  * 127.0.0.4  72.305 ms  72.290 ms\n 4  www.links.test (127.0.0.6)  141.530 ms *\n";
		String[] ips = TracerouteParser.parseIPs(text);
		assertArrayEquals(new String[] { "127.0.0.2", "127.0.0.4", "127.0.0.6" }, Arrays.copyOfRange(ips, 1, ips.length));
		TracerouteShell shell = new TracerouteShell();
		shell.setIp("127.0.0.1");
		String output = shell.run();
		// When traceroute can't be started, run returns the exception text, and the rest of the
		// test is skipped rather than failed.
		Assume.assumeFalse("traceroute is not installed", output.startsWith("java.io.IOException"));
		ips = TracerouteParser.parseIPs(output);
		assertEquals(output, "127.0.0.1", ips[ips.length - 1]);
	}

	/** Search colours the links by the archive's last utilization; hovering shows it. */
	@Test
	public void searchColoursLinksByUtilization() {
		JComponent window = MainFrame.createTabPanel(model, null);
		window.setSize(800, 600);
		// The window is laid out and painted before the search, as it would be once shown.
		layOutAndPaint(window);
		search();
		assertEquals("Completed", status.get(status.size() - 1));
		Interface in = link("in");
		// Worked: 2500000 / (80000000 / 8) = 0.25.
		assertEquals(2500000, in.getUtilization(), 0);
		assertEquals(0.25, in.getPercentUtilization(), 1e-9);
		assertNotEquals(Color.gray, in.getEdge().getColor());
		// metadata, but no data
		assertEquals(-1, link("out").getUtilization(), 0);
		assertEquals(Color.gray, link("out").getEdge().getColor());
		// A null event is enough to show the edge's details.
		in.getEdge().notifyMouseEntered(null);
		assertEquals("in", model.getInterfaceDetailsPanel().getDirection());
		assertEquals(0.25, model.getInterfaceDetailsPanel().getPercentUtilization(), 1e-9);
		// wide enough to show the details in full
		layOutAndPaint(window);
		// The second layout happens after the details panel has been filled.
		assertTrue(model.getInterfaceDetailsPanel().getWidth() >= model.getInterfaceDetailsPanel().getMinimumSize().width);
		Vertex<Router, Interface> hop = in.getEdge().getB();
		hop.notifyMouseEntered(null);
		// The router panel's fourth component holds the host address after two spaces.
		assertEquals("  " + hop.getData().getHostAddress(), ((JLabel) model.getRouterDetailsPanel().getComponent(3)).getText());
	}

	/** The search's graph: a drag that is released outside the graph throws nothing. */
	@Test
	public void releaseOutsideTheGraph() {
		search();
		VertexEdgeGraph<Router, Interface> graph = model.getGraph();
		graph.setSize(400, 200);
		graph.updateImage();
		// The release is at 450,-20, beyond the 400 by 200 graph on both axes.
		graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_RELEASED, 0, 0, 450, -20, 1, false,
				MouseEvent.BUTTON1));
	}

	/** Geospatial placing by the geo-IP page, the source one degree beyond, on the map. */
	@Test
	public void geospatialPlacingPutsRoutersOnTheMap() throws Exception {
		SimpleResolver resolver = new SimpleResolver("127.0.0.1");
		resolver.setPort(port);
		Lookup.setDefaultResolver(resolver);
		// The geo-IP address is read from this system property and ends in "IP=", so the queried
		// address is appended.
		System.setProperty("links.geoip.url", "http://localhost:" + port + "/geoip?IP=");
		search();
		model.getGraph().setSize(400, 200);
		action(2).run(null);
		List<Vertex<Router, Interface>> vertices = new ArrayList<Vertex<Router, Interface>>(model.getGraph().getVertices());
		Router source = vertices.get(0).getData(), hop = vertices.get(1).getData();
		assertEquals("Geo IP Tool", hop.getPlacementMethod());
		assertEquals(52.37, hop.getLatitude(), 1e-9);
		assertEquals(4.90, hop.getLongitude(), 1e-9);
		assertEquals("Extrapolated", source.getPlacementMethod());
		// The source has no geo-IP line and is put one degree beyond the hop: 4.90 + 1 = 5.90.
		// With equal latitude both share a y, and the smaller longitude lies to the left.
		assertEquals(5.90, source.getLongitude(), 1e-9);
		assertEquals(vertices.get(1).getY(), vertices.get(0).getY());
		assertTrue(vertices.get(1).getX() < vertices.get(0).getX());
		assertTrue(vertices.get(0).getX() < 400 && vertices.get(1).getX() > 0);
	}

	/** Geospatial placing before any search: nothing to place, and the graph draws again. */
	@Test
	public void geospatialPlacingOfAnEmptyGraph() {
		action(2).run(null);
		// Even with nothing to place, the graph's update suppression is lifted again.
		assertFalse(model.getGraph().getSuppressUpdate());
	}

	/** Live update fetches the utilization again until it is stopped. */
	@Test(timeout = 30000)
	public void liveUpdateRefreshesUtilization() throws Exception {
		search();
		Interface in = link("in");
		// -1 marks the value as stale so the loop below can see when live update writes a fresh
		// one; the test timeout bounds both waits.
		in.setUtilization(-1);
		action(3).actionPerformed(null);
		while (in.getUtilization() < 0) {
			Thread.sleep(50);
		}
		// The second call on the same action stops the live update started above.
		action(3).actionPerformed(null);
		while (!status.contains("Live update ended")) {
			Thread.sleep(50);
		}
		assertEquals(2500000, in.getUtilization(), 0);
	}

	/** The options. */
	@Test
	public void optionsSetTheTab() {
		List<AbstractButton> boxes = new ArrayList<AbstractButton>();
		for (Component c : ((Container) model.createOptionsComponent(null)[0]).getComponents()) {
			// The option boxes are used by position: 0 caching requests, 2 showing edges, 4
			// interpolating router positions.
			boxes.add((AbstractButton) c);
		}
		boxes.get(0).doClick();
		assertFalse(RequestMaker.getCacheRequests());
		// The cache setting is read through a static getter, so clicking twice returns it to its
		// first value for later tests.
		boxes.get(0).doClick();
		assertTrue(RequestMaker.getCacheRequests());
		boxes.get(2).doClick();
		assertFalse(model.getGraph().getDisplayEdges());
		boxes.get(4).doClick();
		assertTrue(model.getInterpolateRouterPositions());
	}
}
