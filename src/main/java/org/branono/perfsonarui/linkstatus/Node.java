package org.branono.perfsonarui.linkstatus;

/**
 * A node of a topology; its properties "latitude" and "longitude" (degrees) place it on the map.
 */
public class Node extends NetworkElement {

	/**
	 * A node without a numeric latitude and longitude is placed at a random point by
	 * TopologyAction.
	 */
	public Node(String id) {
		super(id);
	}
}
