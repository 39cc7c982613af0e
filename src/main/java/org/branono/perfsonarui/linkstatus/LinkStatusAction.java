/*
 * Runs one status round: StatusRequest asks the archives about every link, each answer is stored
 * on its Link, the matching graph edges are recoloured, and a message reports how many links
 * answered.
 */
package org.branono.perfsonarui.linkstatus;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Map;

import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.vertexedgegraph.Edge;
import org.branono.perfsonarui.vertexedgegraph.VertexEdgeGraph;

/**
 * Asks for the status of every link of the topology and colours each link by its operational
 * state; states without a colour, and links no archive answered for, get the "unknown" colour.
 */
public class LinkStatusAction extends BranonoRequestAction {

	private LinkStatusModel model;

	public LinkStatusAction(LinkStatusModel model, IBranonoRequest request) {
		super(request, new AbstractUserData(), "Status", null, "Execute query");
		this.model = model;
	}

	public Object run(ActionEvent event) {
		Topology topology = model.getTopology();
		// Without a topology there are no links to ask about, so nothing is requested.
		if (topology == null) {
			request.fireStatusMessage("No topology yet: ask for the topology first");
			return null;
		}
		request.fireStatusMessage("Requesting link states");
		Collection<Link> links = topology.getLinks();
		Map<Link, Status> states = new StatusRequest(model.getEndpointList(), links, model.getStatusEndpointMap())
				.requestLinkStates();
		// An interrupted round stores no states and recolours nothing.
		if (isInterrupted()) {
			return null;
		}
		Map<String, Color> colors = model.getStatusColorMap();
		VertexEdgeGraph<Node, Link> graph = model.getGraph();
		// Updates stay suppressed until every edge has its colour.
		graph.setSuppressUpdate(true);
		for (Link link : links) {
			Status status = states.get(link);
			link.setStatus(status);
			// A link with no answer gets null, which clears any earlier status; a state missing
			// from the map, such as "maintenance", falls back to the unknown colour.
			Color color = status == null ? null : colors.get(status.getStateOper());
			Edge<Node, Link> edge = graph.getEdge(link);
			if (edge != null) {
				edge.setColor(color != null ? color : colors.get("unknown"));
			}
		}
		graph.setSuppressUpdate(false);
		request.fireStatusMessage("Received the status of " + states.size() + " of " + links.size() + " links");
		return null;
	}

	public void done(Object result) {
	}
}
