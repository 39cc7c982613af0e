/*
 * Fetches a topology from the model's endpoints and rebuilds the model's graph from it, with one
 * vertex per node and one edge per link. It then places each vertex on a map background by
 * projecting the node's latitude and longitude. run does all of this with graph updates suppressed
 * until the new topology is stored in the model. If the action was interrupted during the request,
 * run returns early and leaves the model untouched. Each vertex and edge gets a mouse listener
 * that shows details on a single click, offers renaming on a double click and hides the element on
 * a right click.
 */
package org.branono.perfsonarui.linkstatus;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JOptionPane;

import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.mapprojection.MapProjection;
import org.branono.perfsonarui.mapprojection.RobinsonProjection;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.vertexedgegraph.Edge;
import org.branono.perfsonarui.vertexedgegraph.Vertex;
import org.branono.perfsonarui.vertexedgegraph.VertexDragListener;
import org.branono.perfsonarui.vertexedgegraph.VertexEdgeGraph;

/**
 * Action which makes topology requests and updates the associated topology in the
 * app model.
 */
public class TopologyAction extends BranonoRequestAction {
	/**
	 * Shared by all instances; only bermuda draws from it.
	 */
	private static Random rnd = new Random();

	private LinkStatusModel model;

	public TopologyAction(LinkStatusModel model, IBranonoRequest request) {
		super(request, new AbstractUserData(), "Topology", null,
				"Execute query");

		this.model = model;
	}

	public Object run(ActionEvent event) {

		TopologyRequest topologyRequest = new TopologyRequest(this.model.getEndpointList());
		Topology topology = topologyRequest.requestTopology();
		// Checked after the request returns, so an interrupted run leaves the previous graph and
		// topology in the model as they were.
		if (this.isInterrupted()) {
			return null;
		}

		ArrayList<Node> nodes = new ArrayList<Node>(topology.getNodes());
		ArrayList<Link> links = new ArrayList<Link>(topology.getLinks());

		VertexEdgeGraph<Node, Link> graph = this.model.getGraph();

		// Remove Previous.
		this.model.clear();
		// Stays suppressed while the graph is emptied and rebuilt, and is re-enabled only after
		// model.setTopology at the end.
		graph.setSuppressUpdate(true);
		
		// Add Nodes
		for (int i = 0; i < nodes.size(); i++) {
			Node node = nodes.get(i);
			Vertex<Node, Link> vertex = 
				new Vertex<Node, Link>(graph, node, 0, 0, 6, Color.black);
			// The drag listener and the renamer register themselves on the vertex in their
			// constructors, so no reference to them is kept here.
			new VertexDragListener<Node,Link>(vertex);
			new NodeRenamer(model, graph, vertex);
			graph.addVertex(vertex);
		}

		// Add Links
		for (int i = 0; i < links.size(); i++) {
			Link link = links.get(i);
			Edge<Node, Link> edge = new Edge<Node, Link>(graph, link, link.getPortA().getNode(),
					link.getPortB().getNode(), true, 3, model.getStatusColorMap().get("unknown"));
			new EdgeRenamer(model, graph, edge);
			graph.addEdge(edge);
		}

		int count = nodes.size();

		double[] latitudes = new double[count];
		double[] longitudes = new double[count];
		for (int i = 0; i < count; i++) {
			try {
				latitudes[i] = Double.parseDouble(nodes.get(i).getProperty("latitude"));
				longitudes[i] = Double.parseDouble(nodes.get(i).getProperty("longitude"));
			}
			catch (Exception e) {
				// If either value fails to parse, both are replaced by the same random point, even
				// when the latitude alone had parsed.
				Point2D point = bermuda();
				latitudes[i] = point.getX();
				longitudes[i] = point.getY();
			}
		}

		MapProjection projection = new RobinsonProjection(model.getMapImage(), 10,
						(double) graph.getHeight() / (double) graph.getWidth());

		for (int i = 0; i < count; i++) {
			projection.addPoint(latitudes[i], longitudes[i]);
		}

		Point2D[] points = new Point2D[count];
		for (int i = 0; i < count; i++) {
			points[i] = projection.getPoint(latitudes[i],	longitudes[i]);
		}

		// Projected coordinates are multiplied by the graph's width and height and truncated to
		// int; a point of 0.25, 0.5 on an 800 by 400 graph lands at 200, 200.
		for (int i = 0; i < count; i++) {
			graph.getVertex(nodes.get(i))
					.setX((int) (points[i].getX() * graph.getWidth()));
			graph.getVertex(nodes.get(i)).setY(
					(int) (points[i].getY() * graph.getHeight()));
		}

		graph.setStretchBackgroundImage(true);
		graph.setBackgroundImage(projection.getImage());

		model.setTopology(topology);
		graph.setSuppressUpdate(false);

		return null;
	}

	public void done(Object result) {
	}

	// Picks a random point inside the triangle spanned by pointA, pointB and pointC.
	private Point2D bermuda() {
		Point2D pointA = new Point2D.Double(32.20000, -64.450000);
		Point2D pointB = new Point2D.Double(18.50000, -66.900000);
		Point2D pointC = new Point2D.Double(25.48000, -80.180000);

		Point2D point = null;
		// Rejection sampling: the starting point 0,0 fails the first test, so at least one draw is
		// made. Each draw is uniform over X 18.5 to 32.2 and Y -80.18 to -64.45, the bounding box
		// of the three corners, and drawing repeats until the point passes all three edge-side
		// tests.
		for (point = new Point2D.Double(0, 0); 
		     ((pointA.getX() - point.getX()) * (pointB.getY() - point.getY()) < 
		      (pointB.getX() - point.getX()) * (pointA.getY() - point.getY()))
				|| ((pointB.getX() - point.getX()) * (pointC.getY() - point.getY()) < 
				    (pointC.getX() - point.getX()) * (pointB.getY() - point.getY())) 
				    || ((pointC.getX() - point.getX()) * (pointA.getY() - point.getY()) < 
				    (pointA.getX() - point.getX()) * (pointC.getY() - point.getY()));
				point = new Point2D.Double(18.50000 + rnd.nextDouble()* 13.700000000000003, -80.18000+ rnd.nextDouble()* 15.730000000000004)) {
		}
		return point;
	}

	/**
	 * On a left double click AWT first delivers a click with count 1, so the details panel is
	 * updated before the rename dialog opens.
	 */
	private static class EdgeRenamer implements MouseListener, ActionListener {
		
		private LinkStatusModel model;
		private VertexEdgeGraph<Node, Link> graph;
		private Edge<Node, Link> edge;
		
		public EdgeRenamer(LinkStatusModel model, VertexEdgeGraph<Node, Link> graph, Edge<Node, Link> edge) {
			this.model = model;
			this.graph = graph;
			this.edge = edge;
			
			edge.addMouseListener(this);
		}
		
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1) {
				model.getNetworkElementDetailsPanel().setNetworkElement(edge.getData());
			}
			if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
				String newName = JOptionPane.showInputDialog(null, "Would you like to re-name this link?", edge.getData().getName());
				// A null result means the dialog was cancelled, so the name stays unchanged.
				if (newName != null) {
					edge.getData().setName(newName);
					graph.updateImage();
				}	
			}
			if (e.getButton() == MouseEvent.BUTTON3) {
				this.edge.setVisible(false);
			}
		}

		public void mouseEntered(MouseEvent e) {}

		public void mouseExited(MouseEvent e) {}

		public void mousePressed(MouseEvent e) {}

		public void mouseReleased(MouseEvent e) {}

		public void actionPerformed(ActionEvent e) {}
	}
	
	/**
	 * Behaves like EdgeRenamer for a node's vertex, but does not implement ActionListener.
	 */
	private static class NodeRenamer implements MouseListener {
		
		private LinkStatusModel model;
		private VertexEdgeGraph<Node, Link> graph;
		private Vertex<Node, Link> vertex;
		
		public NodeRenamer(LinkStatusModel model, VertexEdgeGraph<Node, Link> graph, Vertex<Node, Link> vertex) {
			this.model = model;
			this.graph = graph;
			this.vertex = vertex;
			
			vertex.addMouseListener(this);
		}
		
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1) {
				model.getNetworkElementDetailsPanel().setNetworkElement(vertex.getData());
			}
			if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
				String newName = JOptionPane.showInputDialog(null, "Would you like to re-name this node?", vertex.getData().getName());
				if (newName != null) {
					vertex.getData().setName(newName);
					graph.updateImage();
				}	
			}
			if (e.getButton() == MouseEvent.BUTTON3) {
				this.vertex.setVisible(false);
			}
		}

		public void mouseEntered(MouseEvent e) {}

		public void mouseExited(MouseEvent e) {}

		public void mousePressed(MouseEvent e) {}

		public void mouseReleased(MouseEvent e) {}
		
	}
}
