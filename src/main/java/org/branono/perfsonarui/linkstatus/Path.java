package org.branono.perfsonarui.linkstatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A path through a topology: its links in order.
 */
public class Path extends NetworkElement {

	private List<Link> links = new ArrayList<Link>();

	public Path(String id) {
		super(id);
	}

	public void addLink(Link link) {
		links.add(link);
	}

	public List<Link> getLinks() {
		// The list itself is returned, so adding to it changes the path.
		return links;
	}
}
