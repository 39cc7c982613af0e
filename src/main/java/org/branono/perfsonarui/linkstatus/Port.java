package org.branono.perfsonarui.linkstatus;

/**
 * A port of a node, where a link ends.
 */
public class Port extends NetworkElement {

	private Node node;

	public Port(String id, Node node) {
		super(id);
		// The node is where the link's edge is drawn to. It must be set for the link to be shown.
		this.node = node;
	}

	public Node getNode() {
		return node;
	}
}
