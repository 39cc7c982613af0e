/*
 * Tests the link status tab without a window, against two LinkServices HTTP servers that each read
 * their data from a temporary text file. The main server provides nodes, ports, links, a path and
 * status records, and its link bc names the second server as its statusMA. Both model endpoints
 * point at the main server. The tests run the model's actions synchronously with a null argument
 * and then read the model's topology, its graph and its details panel. statusColoursLinks runs the
 * topology action before the status action.
 */
package org.branono.perfsonarui.linkstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;

import org.branono.perfsonarui.links.LinksJobsTest;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.ui.MainFrame;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.vertexedgegraph.Vertex;
import org.branono.perfsonarui.vertexedgegraph.VertexEdgeGraph;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import links.standin.LinkServices;

/**
 * The link status tab's jobs, headless, against two link services stand-ins on free loopback
 * ports: the topology and status archive, and the archive of one link's own.
 */
public class LinkStatusJobsTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, and write() puts both
	 * data files in it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * services answers the two endpoints of the model, while own is reached only through the
	 * statusMA URL of link bc.
	 */
	private LinkServices services, own;
	private LinkStatusModel model;

	@Before
	public void setUp() throws Exception {
		// own has to start first because its port is embedded in the statusMA of bc, which is
		// written into the services file below.
		own = new LinkServices(write("own.txt", "status link=bc timeValue=1 stateOper=down stateAdmin=maintenance"));
		// Port 0 lets start pick a port, and the number it returns is the one used in the URL.
		int ownPort = own.start(0);
		// bx uses port x:1, which no port line declares, and path p refers to xy, which is not a
		// link, so the topology test expects both to be dropped. Node c has no coordinates. ab has
		// two status records, and the test expects the one with timeValue 1 (up). bc is up here
		// but down at own.
		services = new LinkServices(write("services.txt", "node id=a name=A latitude=10 longitude=20",
				"node id=b name=B latitude=30 longitude=40", "node id=c name=C", "port id=a:1 node=a",
				"port id=b:1 node=b", "port id=b:2 node=b", "port id=c:1 node=c",
				"link id=ab name=AB portA=a:1 portB=b:1",
				"link id=bc name=BC portA=b:2 portB=c:1 statusMA=http://localhost:" + ownPort + "/own",
				"link id=bx name=BX portA=b:2 portB=x:1", "path id=p linkRef=ab linkRef=xy",
				"status link=ab timeValue=1 stateOper=up stateAdmin=normaloperation",
				"status link=bc timeValue=1 stateOper=up stateAdmin=normaloperation",
				"status link=ab timeValue=99999999999 stateOper=down stateAdmin=maintenance"));
		// Both endpoints share this URL and are told apart by their remaining fields.
		String url = "http://localhost:" + services.start(0) + "/services/MA";
		model = new LinkStatusModel();
		// The tests treat action "0" as the topology job and "1" as the status job, which matches
		// the order in which the endpoints are added here.
		model.getEndpointList().add(new MAEndpoint("Topology," + url + ",topology,\"\",Topology"));
		model.getEndpointList().add(new MAEndpoint("Status," + url + ",status,\"\",Link.Status"));
		// A fixed size gives topologyDrawsNodesAndLinks the bounds of 600 by 300 that it checks
		// the placed nodes against.
		model.getGraph().setSize(600, 300);
	}

	/**
	 * Each string becomes one line of the file, written as UTF-8 by Files.write. The returned file
	 * is what LinkServices is built from.
	 */
	private File write(String name, String... lines) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	/**
	 * JUnit runs this even after a failed test, so both servers are stopped every time.
	 */
	@After
	public void tearDown() {
		services.stop();
		own.stop();
	}

	/**
	 * Actions are keyed by their index as a string. An entry of another type fails here with a
	 * ClassCastException.
	 */
	private BranonoRequestAction action(int i) {
		return (BranonoRequestAction) model.getActions().get(String.valueOf(i));
	}

	/** The tab as the window shows it, with its legend. */
	@Test
	public void windowShowsLinkStatusTab() {
		// toString gives the tab's title.
		assertEquals("Link Status", model.toString());
		List<String> buttons = new ArrayList<String>();
		Container panel = MainFrame.createTabPanel(model, null);
		LinksJobsTest.collectButtons(panel, buttons);
		// The list is compared in order, so the buttons must be collected in this order with
		// nothing else among them.
		assertEquals(Arrays.asList("Topology", "Status", "Options", "Endpoints"), buttons);
		// containsAll ignores order and any other labels. The legend texts keep their leading " -
		// ".
		assertTrue(labels(panel).containsAll(Arrays.asList(" - up", " - down", " - unknown")));
	}

	/**
	 * Walks the component tree depth first. A JLabel is itself a Container, so it is tested first
	 * and its children are never walked. Blank texts are stored as "", and other texts are kept
	 * untrimmed, so "  BC" keeps its two spaces.
	 */
	private static List<String> labels(Container c) {
		List<String> texts = new ArrayList<String>();
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel) {
				texts.add(((JLabel) child).getText().trim().isEmpty() ? "" : ((JLabel) child).getText());
			} else if (child instanceof Container) {
				texts.addAll(labels((Container) child));
			}
		}
		return texts;
	}

	/** The topology, its links between known ports, its nodes placed on the map. */
	@Test
	public void topologyDrawsNodesAndLinks() {
		// The topology is read right after run returns.
		action(0).run(null);
		Topology topology = model.getTopology();
		// Node c counts even without coordinates. There are two links, ab and bc, since bx is
		// dropped.
		assertEquals(3, topology.getNodes().size());
		assertEquals(2, topology.getLinks().size());
		assertNull(topology.getLinkFromId("bx"));
		// Path p keeps only ab, because its reference to xy matches no link.
		assertEquals(Arrays.asList(topology.getLinkFromId("ab")), topology.getPathFromId("p").getLinks());
		VertexEdgeGraph<Node, Link> graph = model.getGraph();
		Vertex<Node, Link> a = graph.getVertex(topology.getNodeFromId("a")), b = graph.getVertex(topology.getNodeFromId("b"));
		assertEquals("B", b.getData().toString());
		// B, at latitude 30 and longitude 40, should lie right of A (10, 20) and above it, because
		// screen y shrinks as latitude grows.
		assertTrue(b.getX() > a.getX() && b.getY() < a.getY());
		// Both placed nodes must fall inside the 600 by 300 area set in setUp.
		assertTrue(a.getX() > 0 && b.getX() < 600 && b.getY() > 0 && a.getY() < 300);
		// Before any status is loaded, the edge of ab is gray.
		assertEquals(Color.gray, graph.getEdge(topology.getLinkFromId("ab")).getColor());
	}

	/** Link states, from a link's own archive first; a click shows a link's details. */
	@Test
	public void statusColoursLinks() {
		action(0).run(null);
		action(1).run(null);
		Topology topology = model.getTopology();
		Link ab = topology.getLinkFromId("ab"), bc = topology.getLinkFromId("bc");
		assertEquals("up", ab.getStatus().getStateOper());
		// Fields of the status record stay available as string properties.
		assertEquals("1", ab.getStatus().getProperty("timeValue"));
		assertEquals(model.getStatusColorMap().get("up"), model.getGraph().getEdge(ab).getColor());
		assertEquals("maintenance", bc.getStatus().getStateAdmin());
		// bc takes the down state from own, so its edge is red even though the main server reports
		// it as up.
		assertEquals(Color.red, model.getGraph().getEdge(bc).getColor());
		// A synthetic single click with button 1 at (1, 1) on the edge of bc fills the details
		// panel.
		model.getGraph().getEdge(bc).notifyMouseClicked(new MouseEvent(model.getGraph(), MouseEvent.MOUSE_CLICKED, 0, 0,
				1, 1, 1, false, MouseEvent.BUTTON1));
		List<String> details = labels(model.getNetworkElementDetailsPanel());
		// The failure message shows the whole list. "b:2 at B" is bc's portA followed by the name
		// of that port's node.
		assertTrue(details.toString(), details.containsAll(Arrays.asList("  BC", "  down", "  b:2 at B")));
	}
}
