package org.branono.perfsonarui.linkstatus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.branono.perfsonarui.BranonoSchema;
import org.branono.perfsonarui.IBranonoSchema;
import org.branono.perfsonarui.PSException;
import org.branono.perfsonarui.SmartMARequest;
import org.branono.perfsonarui.links.SimpleRequest;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.ui.BranonoModel;
import org.branono.perfsonarui.ui.PluginMainPanel;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.vertexedgegraph.VertexEdgeGraph;

/**
 * The link status tab: the topology from the services of schema "topology" drawn on the world map
 * (map.jpg in the working folder), its links coloured by the state that the archives of schema
 * "status" (or a link's own archive) report.
 */
public class LinkStatusModel extends BranonoModel {

	private VertexEdgeGraph<Node, Link> graph;

	private Image mapImage;

	// colours by operational state, in the legend's order
	private Map<String, Color> statusColorMap;

	private NetworkElementDetailsPanel networkElementDetailsPanel;

	private Topology topology;

	// the links whose status is kept by an archive of their own
	private Map<Link, MAEndpoint> statusEndpointMap = new HashMap<Link, MAEndpoint>();

	public LinkStatusModel() {
		// Insertion order is the legend's order. "unknown" must stay in the map, because links
		// without a status take its colour.
		statusColorMap = new LinkedHashMap<String, Color>();
		statusColorMap.put("up", new Color(0, 170, 0));
		statusColorMap.put("degraded", Color.orange);
		statusColorMap.put("down", Color.red);
		statusColorMap.put("unknown", Color.gray);
		try {
			// The path is relative to the working folder. A missing or unreadable file leaves
			// mapImage null.
			mapImage = ImageIO.read(new File("map.jpg"));
		} catch (Exception e) {
			// no map: the graph has a white background
		}
		// The graph is built after the image is read, so it gets the map, or null when there is
		// none.
		graph = new VertexEdgeGraph<Node, Link>(mapImage, true);
		networkElementDetailsPanel = new NetworkElementDetailsPanel();
	}

	public PluginMainPanel createMainComponent(Component parent) {
		return new PluginMainPanel(parent, this) {
			protected void addWidgets() {
				add(graph, BorderLayout.CENTER);
			}
		};
	}

	public VertexEdgeGraph<Node, Link> getGraph() {
		return graph;
	}

	public Image getMapImage() {
		return mapImage;
	}

	public Map<String, Color> getStatusColorMap() {
		return statusColorMap;
	}

	public NetworkElementDetailsPanel getNetworkElementDetailsPanel() {
		return networkElementDetailsPanel;
	}

	public Topology getTopology() {
		return topology;
	}

	/**
	 * Takes the topology, and the archive of each link that names one (property "statusMA").
	 */
	public void setTopology(Topology topology) {
		this.topology = topology;
		// The archive map is rebuilt for each topology, so links of an earlier topology keep no
		// archive.
		statusEndpointMap.clear();
		for (Link link : topology.getLinks()) {
			if (link.getProperty("statusMA") != null) {
				// Each link gets its own MAEndpoint even when several links name the same URL.
				// StatusRequest groups them by URL again.
				statusEndpointMap.put(link, new MAEndpoint(link.getProperty("statusMA")));
			}
		}
	}

	public Map<Link, MAEndpoint> getStatusEndpointMap() {
		return statusEndpointMap;
	}

	/**
	 * Drops the topology and the graph.
	 */
	public void clear() {
		super.clear();
		topology = null;
		// Cleared together with the topology. Clearing the graph drops the edges and vertices of
		// the old topology.
		statusEndpointMap.clear();
		graph.clear();
	}

	/**
	 * Registers the topology action; the status action is returned.
	 */
	public BranonoRequestAction createDataRequestAction() {
		BranonoRequestAction topologyAction = new TopologyAction(this, request);
		// Only the topology action is registered in actions. The status action is returned to the
		// caller instead.
		actions.put(topologyAction);
		topologyAction.setActions(actions);
		BranonoRequestAction statusAction = new LinkStatusAction(this, request);
		statusAction.setActions(actions);
		return statusAction;
	}

	protected SmartMARequest createSmartRequest() {
		return new SmartMARequest() {
			public IBranonoRequest createMARequest(MAEndpoint endpoint) throws PSException {
				// Every endpoint, whatever its schema, is served by a SimpleRequest, which sends
				// the message text exactly as written.
				return new SimpleRequest();
			}
		};
	}

	protected BranonoRequestAction createMetadataRequestAction() {
		// This tab has no metadata request action.
		return null;
	}

	public List<IBranonoSchema> getSupportedRequests() {
		return Arrays.asList((IBranonoSchema) BranonoSchema.getInstance("status"), BranonoSchema.getInstance("topology"));
	}

	/**
	 * The details of the element clicked, and the legend at the top of its column (the legend's
	 * rows keep their height).
	 */
	public JComponent[] createDetailsComponent(Component parent) {
		JPanel legend = new JPanel(new BorderLayout());
		legend.add(new StatusColorLegendPanel(this), BorderLayout.NORTH);
		return new JComponent[] { networkElementDetailsPanel, legend };
	}

	public String toString() {
		return "Link Status";
	}

	public int getOrder() {
		return 314159;
	}
}
