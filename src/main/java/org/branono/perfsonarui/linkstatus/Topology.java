package org.branono.perfsonarui.linkstatus;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Holds a topology.
 */
public class Topology {

	private HashSet<Node> nodes = new HashSet<Node>();

	private HashSet<Port> ports = new HashSet<Port>();

	private HashSet<Link> links = new HashSet<Link>();

	private HashSet<Path> paths = new HashSet<Path>();

	private Map<String, Node> idToNodeMap = new HashMap<String, Node>();

	private Map<String, Port> idToPortMap = new HashMap<String, Port>();

	private Map<String, Link> idToLinkMap = new HashMap<String, Link>();
	
	private Map<String, Path> idToPathMap = new HashMap<String, Path>();

	public Topology() {
	}

	public void addNode(Node node) {
		// Only a newly added element is indexed, so adding an equal element again keeps the
		// original id mapping.
		if (this.nodes.add(node)) {
			this.idToNodeMap.put(node.getId(), node);
		}
	}

	public void removeNode(Node node) {
		this.nodes.remove(node);
		// Removes by id even when the node was not in the set, which can drop a different node
		// that has the same id.
		this.idToNodeMap.remove(node.getId());
	}

	/**
	 * Gets the nodes in this topology
	 * 
	 * @return Collection<Node> of the nodes in this topology
	 */
	@SuppressWarnings("unchecked")
	public Collection<Node> getNodes() {
		// A shallow copy: callers may change the returned collection without affecting the
		// topology, but the elements themselves are shared.
		return (Collection<Node>) this.nodes.clone();
	}

	/**
	 * Gets a node with the given ID
	 * 
	 * @param id
	 *            identifier of the node
	 * @return Node with the given ID, or null if no such node exists
	 */
	public Node getNodeFromId(String id) {
		return this.idToNodeMap.get(id);
	}

	public void addPort(Port port) {
		if (this.ports.add(port)) {
			this.idToPortMap.put(port.getId(), port);
		}
	}

	public void removePort(Port port) {
		this.ports.remove(port);
		this.idToPortMap.remove(port.getId());
	}

	/**
	 * Gets the ports in this topology
	 * 
	 * @return Collection<Port> of the ports in this topology
	 */
	@SuppressWarnings("unchecked")
	public Collection<Port> getPorts() {
		return (Collection<Port>) this.ports.clone();
	}

	/**
	 * Gets a port with the given ID
	 * 
	 * @param id
	 *            identifier of the port
	 * @return Port with the given ID, or null if no such port exists
	 */
	public Port getPortFromId(String id) {
		return this.idToPortMap.get(id);
	}

	public void addLink(Link link) {
		if (this.links.add(link)) {
			this.idToLinkMap.put(link.getId(), link);
		}
	}

	public void removeLink(Link link) {
		this.links.remove(link);
		this.idToLinkMap.remove(link.getId());
	}

	/**
	 * Gets the links in this topology
	 * 
	 * @return Collection<Link> of the links in this topology
	 */
	@SuppressWarnings("unchecked")
	public Collection<Link> getLinks() {
		return (Collection<Link>) this.links.clone();
	}

	/**
	 * The link with the given ID
	 * 
	 * @param id
	 *            identifier of the link
	 * @return Link with the given ID, or null if no such link exists
	 */
	public Link getLinkFromId(String id) {
		return this.idToLinkMap.get(id);
	}

	public void addPath(Path path) {
		// Unlike the other add methods this always overwrites the id mapping, even when an equal
		// path is already present.
		this.paths.add(path);
		this.idToPathMap.put(path.getId(), path);
	}

	public void removePath(Path path) {
		this.paths.remove(path);
		this.idToPathMap.remove(path.getId());
	}

	/**
	 * Gets the paths in this topology.
	 * 
	 * @return Collection<Path> of the paths in this topology.
	 */
	@SuppressWarnings("unchecked")
	public Collection<Path> getPaths() {
		return (Collection<Path>) this.paths.clone();
	}

	/**
	 * Gets the path with the given ID
	 * 
	 * @param id
	 *            identifier of the path
	 * @return Path with the given ID, or null if no such path exists
	 */
	public Path getPathFromId(String id) {
		return this.idToPathMap.get(id);
	}
}
