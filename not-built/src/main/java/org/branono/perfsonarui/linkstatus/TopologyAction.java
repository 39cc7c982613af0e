/*
 * Fetches the topology from the model's endpoints and redraws it as a graph over a map image, with
 * one vertex per node and one edge per link. Node positions come from each node's latitude and
 * longitude properties, placed through a Robinson projection. A random point inside a fixed
 * triangle is used instead when a coordinate is missing or unparsable. Graph updates are
 * suppressed while vertices, edges and positions change, and the model receives the new topology
 * before updates are re-enabled. Mouse listeners on each vertex and edge show details, rename the
 * element or hide it.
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

public class TopologyAction extends BranonoRequestAction {

	private LinkStatusModel model;
	private static Random rnd = new Random();
	
	public TopologyAction(LinkStatusModel model, IBranonoRequest request) {
		super(request, new AbstractUserData(), "Topology", null, "Execute query");
		this.model = model;
	}
	
	public Object run(ActionEvent event) {
		// request topology
		TopologyRequest topologyRequest = new TopologyRequest(model.getEndpointList());
		Topology topology = topologyRequest.requestTopology();
		
		// If isInterrupted reports true after the request, the current graph is left as it was,
		// because clearing happens only after this check.
		if (isInterrupted())
			return null;
		
		ArrayList<Node> nodes = new ArrayList<Node>(topology.getNodes());
		ArrayList<Link> links = new ArrayList<Link>(topology.getLinks());
		
		// redisplay picture
		VertexEdgeGraph<Node, Link> graph = model.getGraph();
		model.clear();
		graph.setSuppressUpdate(true);
		
		for (int i = 0; i < nodes.size(); i++) {
			Node node = (Node) nodes.get(i);
			
			Vertex<Node, Link> vertex = new Vertex<Node, Link>(graph, node, 0, 0, 6, Color.black);
			new VertexDragListener<Node, Link>(vertex);
			new NodeRenamer(model, graph, vertex);
			
			graph.addVertex(vertex);
		}
		
		for (int i = 0; i < links.size(); i++) {
			Link link = (Link) links.get(i);
			
			// Edges start in the "unknown" status color and join the nodes owning the link's two
			// ports, whose vertices were added in the loop above.
			Edge<Node, Link> edge = new Edge<Node, Link>(graph, link, link.getPortA().getNode(), link.getPortB().getNode(), true, 3, model.getStatusColorMap().get("unknown"));
			new EdgeRenamer(model, graph, edge);
			
			graph.addEdge(edge);
		}
		
		// do map
		int count = nodes.size();
		double[] latitudes = new double[count];
		double[] longitudes = new double[count];
		// latitudes and longitudes share their index with nodes, and the later loops rely on this
		// to place each vertex.
		for (int i=0; i<count; i++) {
			try {
				latitudes[i] = Double.parseDouble(nodes.get(i).getProperty("latitude"));
				longitudes[i] = Double.parseDouble(nodes.get(i).getProperty("longitude"));
			}
			catch (Exception e) {
				Point2D point = bermuda();
				latitudes[i] = point.getX();
				longitudes[i] = point.getY();
			}
		}
		// The last argument is the graph's height-to-width ratio, for example 300/600 = 0.5; the
		// cast to double keeps the division from being integer division.
		MapProjection projection = new RobinsonProjection(model.getMapImage(), 10, (1*graph.getHeight()/ (double) graph.getWidth()));
		
		// All points are added before any is read back, so the projection has the full set before
		// positions are computed.
		for (int i=0; i<count; i++) {
			projection.addPoint(latitudes[i], longitudes[i]);
		}
		Point2D[] points = new Point2D[count];
		for (int i=0; i<count; i++) {
			points[i] = projection.getPoint(latitudes[i], longitudes[i]);
		}
		for (int i=0; i<count; i++) {
			// Projected coordinates are multiplied by the graph's width and height and truncated
			// to int pixels.
			graph.getVertex(nodes.get(i)).setX((int) (points[i].getX()*graph.getWidth()));
			graph.getVertex(nodes.get(i)).setY((int) (points[i].getY()*graph.getHeight()));
		}

		graph.setStretchBackgroundImage(true);
		graph.setBackgroundImage(projection.getImage());
		// update model with changes
		model.setTopology(topology);
		
		graph.setSuppressUpdate(false);
		return null;
	}
	
	public void done(Object result) {
		
	}
	
	/**
	 * Uses rejection sampling: it draws points uniformly in the box spanned by the triangle's X
	 * and Y ranges until one passes all three edge-side tests, that is, lies inside triangle A, B,
	 * C. X starts at (0, 0), which fails the first test, so at least one point is always drawn.
	 */
	private Point2D bermuda() {
		Point2D A = new Point2D.Double(32.2, -64.45);
		Point2D B = new Point2D.Double(18.5, -66.9);
		Point2D C = new Point2D.Double(25.48, -80.18);
		
		Point2D X = new Point2D.Double(0,0);
		while (((A.getX() - X.getX())*(B.getY() - X.getY()) < (B.getX() - X.getX())*(A.getY() - X.getY()) ||
				(B.getX() - X.getX())*(C.getY() - X.getY()) < (C.getX() - X.getX())*(B.getY() - X.getY()) ||
				(C.getX() - X.getX())*(A.getY() - X.getY()) < (A.getX() - X.getX())*(C.getY() - X.getY()))) {
			double x = 18.5 + rnd.nextDouble()*(32.2 - 18.5);
			double y = -80.18 + rnd.nextDouble()*(-64.45 - -80.18);
			X = new Point2D.Double(x,y);
		}
		return X;
	}
	
	/**
	 * Registers itself on the vertex in its constructor, so creating it is enough. A single left
	 * click shows the node in the details panel, and a double left click offers a rename dialog
	 * where Cancel returns null and changes nothing. A right click hides the vertex. Swing reports
	 * a click count of 1 before 2, so a double click also shows the details first.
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
				String result = JOptionPane.showInputDialog(null, "Would you like to re-name this node?", vertex.getData().getName());
				if (result != null) {
					vertex.getData().setName(result);
					graph.updateImage();
				}
			}
			if (e.getButton() == MouseEvent.BUTTON3) {
				vertex.setVisible(false);
			}
		}
		
		public void mousePressed(MouseEvent e) {
			
		}
		
		public void mouseReleased(MouseEvent e) {
			
		}
		
		public void mouseEntered(MouseEvent e) {
			
		}
		
		public void mouseExited(MouseEvent e) {
			
		}
	}
	
	/**
	 * Behaves like NodeRenamer, but for an edge and its Link; actionPerformed does nothing.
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
				String result = JOptionPane.showInputDialog(null, "Would you like to re-name this link?", edge.getData().getName());
				if (result != null) {
					edge.getData().setName(result);
					graph.updateImage();
				}
			}
			if (e.getButton() == MouseEvent.BUTTON3) {
				edge.setVisible(false);
			}
		}
		
		public void mousePressed(MouseEvent e) {
			
		}
		
		public void mouseReleased(MouseEvent e) {
			
		}
		
		public void mouseEntered(MouseEvent e) {
			
		}
		
		public void mouseExited(MouseEvent e) {
			
		}
		
		public void actionPerformed(ActionEvent e) {}
	}
}
