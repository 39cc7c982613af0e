/*
 * Holds the nodes, ports, links and paths of a network topology, each kind kept in a set for
 * enumeration plus an id-keyed map for lookup. The add and remove methods keep each set and its
 * map in step. The getters hand out shallow copies of the sets, so changing a returned collection
 * does not change the topology.
 */
package org.branono.perfsonarui.linkstatus;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Topology {
	private HashSet<Node> nodes;
	private HashSet<Port> ports;
	private HashSet<Link> links;
	private HashSet<Path> paths;
	private Map<String, Node> idToNodeMap;
	private Map<String, Port> idToPortMap;
	private Map<String, Link> idToLinkMap;
	private Map<String, Path> idToPathMap;
	
	public Topology() {
		nodes = new HashSet<Node>();
		ports = new HashSet<Port>();
		links = new HashSet<Link>();
		paths = new HashSet<Path>();
		idToNodeMap = new HashMap<String, Node>();
		idToPortMap = new HashMap<String, Port>();
		idToLinkMap = new HashMap<String, Link>();
		idToPathMap = new HashMap<String, Path>();		
	}
	
	/**
	 * The map is updated only when the set did not already contain an equal node, so re-adding a
	 * duplicate leaves the existing id entry untouched.
	 */
	public void addNode(Node node) {
		if (nodes.add(node)) {
			idToNodeMap.put(node.getId(), node);
		}
	}
	
	public void removeNode(Node node) {
		nodes.remove(node);
		idToNodeMap.remove(node.getId());
	}
	
	public Collection<Node> getNodes() {
		// HashSet.clone is shallow: the returned set is new, but its Node objects are the ones
		// held here.
		return (Collection<Node>) nodes.clone();
	}
	
	public Node getNodeFromId(String id) {
		return idToNodeMap.get(id);
	}
	
	public void addPort(Port port) {
		if (ports.add(port)) {
			idToPortMap.put(port.getId(), port);
		}
	}
	
	public void removePort(Port port) {
		ports.remove(port);
		idToPortMap.remove(port.getId());
	}
	
	public Collection<Port> getPorts() {
		return (Collection<Port>) ports.clone();
	}
	
	public Port getPortFromId(String id) {
		return idToPortMap.get(id);
	}
	
	public void addLink(Link link) {
		if (links.add(link)) {
			idToLinkMap.put(link.getId(), link);
		}
	}
	
	public void removeLink(Link link) {
		links.remove(link);
		idToLinkMap.remove(link.getId());
	}
	
	public Collection<Link> getLinks() {
		return (Collection<Link>) links.clone();
	}
	
	public Link getLinkFromId(String id) {
		return idToLinkMap.get(id);
	}
	
	public void addPath(Path path) {
		// The map entry is written even when the set already held an equal path, so the id then
		// maps to the new object while the set keeps the old one.
		paths.add(path);
		idToPathMap.put(path.getId(), path);
	}
	
	public void removePath(Path path) {
		paths.remove(path);
		idToPathMap.remove(path.getId());
	}
	
	public Collection<Path> getPaths() {
		return (Collection<Path>) paths.clone();
	}
	
	public Path getPathFromId(String id) {
		return idToPathMap.get(id);
	}
}
