/*
 * Turns traceroute output into a graph of routers and links, then fills each link with its latest
 * utilization from the enabled measurement archives. It parses the hop addresses and lays one
 * vertex per hop on a horizontal line, joining each neighbouring pair with two directed edges. It
 * then starts a metadata key request on each enabled endpoint concurrently and waits for them in
 * start order. Each returned interface that matches a link by address and direction starts a
 * utilization request, and the last value of each reply is stored on its link. Graph updates are
 * suppressed while it builds and are turned back on at completion or on interruption.
 */
package org.branono.perfsonarui.links;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.jfree.data.xy.XYDataset;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.MAEndpointList;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.vertexedgegraph.Edge;
import org.branono.perfsonarui.vertexedgegraph.Vertex;
import org.branono.perfsonarui.vertexedgegraph.VertexDragListener;
import org.branono.perfsonarui.vertexedgegraph.VertexEdgeGraph;

public class LinksSearchAction extends BranonoRequestAction {
	protected LinksModel model;
	public LinksSearchAction(LinksModel model, IBranonoRequest request){
		super(request, new AbstractUserData(), "Search", null, "Execute query");
		this.model = model;
	}
	protected LinksSearchAction(LinksModel model, IBranonoRequest request, String name){
		super(request, new AbstractUserData(), name, null, "Execute query");
		this.model = model;
	}
	public Object run(ActionEvent e){
		VertexEdgeGraph<Router, Interface> graph = model.getGraph();
		// The previous result is removed first so the new search starts from an empty graph.
		graph.clear();
		graph.setBackgroundImage(model.getMapImage());
		graph.setSuppressUpdate(true);
		
		request.fireStatusMessage("Parsing traceroute data");
		String[] ips = TracerouteParser.parseIPs(model.getTracerouteText());
		int count = ips.length;
		// With fewer than two addresses there is no link to draw; the check also keeps the divisor
		// count - 1 on the next lines from being zero.
		if(count <= 1)
			return null; // NOTE user dependent error, change when better solution is found
		request.fireStatusMessage("Creating vertices");
		Map<String, Router> routers = new HashMap<String, Router>();
		for(int i = 0; i < count; i++){
			Router router = new Router(model, ips[i]);
			// Vertices are spread evenly in integer steps between x = 50 and x = width - 50, at
			// half the height. With width 500 and 5 hops, i = 0 gives 50, i = 2 gives 50 + 400*2/4
			// = 250, and i = 4 gives 450.
			Vertex<Router, Interface> vertex = new Vertex<Router, Interface>(graph, router, 50 + (graph.getWidth() - 100) * i / (count - 1),  graph.getHeight() / 2,  4, Color.black);
			router.setVertex(vertex);
			// Routers are keyed by address. An address that appears twice replaces the earlier map
			// entry, so later edges attach to the later vertex.
			routers.put(ips[i], router);
			if(i == 0)
				vertex.setText("Source");
			else if(i + 1 == count)
				vertex.setText("Destination");
			else
				vertex.setText("R" + i);
			graph.addVertex(vertex);
			new VertexDragListener<Router, Interface>(vertex); // make vertex moveable
		}
		request.fireStatusMessage("Creating edges / Initiating reverse DNS");
		Map<String, Interface> lintMap = new HashMap<String, Interface>();
		// Each hop pair gets an out edge from hop i+1 back to hop i and an in edge from hop i to
		// hop i+1. Both interfaces carry the address of hop i+1, and the source therefore has no
		// interface of its own.
		for(int i = 0; i + 1 < count; i++){
			Interface lintout = new Interface(model, ips[i + 1]);
			Interface lintin = new Interface(model, ips[i + 1]);
			Edge<Router, Interface> edgeout = new Edge<Router, Interface>(graph, lintout, routers.get(ips[i + 1]), routers.get(ips[i]), true, 2, Color.black, "", true);
			Edge<Router, Interface> edgein = new Edge<Router, Interface>(graph, lintin, routers.get(ips[i]), routers.get(ips[i + 1]), true, 2, Color.black, "", true);
			lintout.setEdge(edgeout);
			lintin.setEdge(edgein);
			graph.addEdge(edgeout);
			graph.addEdge(edgein);
			// Keys take the form "<address> out" and "<address> in" to match the ifAddress plus
			// direction lookup made once the metadata replies arrive.
			lintMap.put(ips[i + 1] + " out", lintout);
			lintMap.put(ips[i + 1] + " in", lintin);
		}
		
		request.fireStatusMessage("Issuing metadata key requests");		
		MAEndpointList endpoints = model.getEndpointList();
		LinkedList<Thread> metadataThreads = new LinkedList<Thread>();
		LinkedList<RequestMaker> metadataRequestMakers = new LinkedList<RequestMaker>();
		// All enabled endpoints are queried concurrently. The thread list and the maker list are
		// filled in the same order, so they can later be walked in step.
		for(int i = 0; i < endpoints.size(); i++){
			if(endpoints.get(i).isEnabled()){
				RequestMaker requestMaker = RequestMaker.createInstance(endpoints.get(i));
				metadataThreads.add(requestMaker.startAsyncMetadataKeyRequest());
				metadataRequestMakers.add(requestMaker);
			}
		}
		if(isInterrupted()){
			graph.clear();
			graph.setSuppressUpdate(false);
			return null;
		}
		
		int total = metadataThreads.size();
		int cur = 1;
		LinkedList<Thread> setupDataThreads = new LinkedList<Thread>();
		LinkedList<RequestMaker> setupDataRequestMakers = new LinkedList<RequestMaker>();
		LinkedList<Interface> lints = new LinkedList<Interface>();
		Iterator<Thread> threadIter = metadataThreads.iterator();
		Iterator<RequestMaker> makerIter = metadataRequestMakers.iterator();
		// The threads are joined in 100 ms slices so that an interruption is seen promptly instead
		// of after a long join. Exceptions from join are dropped and the result is read anyway.
		while(threadIter.hasNext() && makerIter.hasNext()){
			request.fireStatusMessage("Collecting interface data " + cur++ + "/" + total);
			Thread metadataThread = threadIter.next();
			RequestMaker requestMaker = makerIter.next();
			try{
				while(metadataThread.isAlive()){
					metadataThread.join(100);
					if(isInterrupted()){
						graph.clear();
						graph.setSuppressUpdate(false);
						return null;
					}
				}
			} catch(Exception ex){ } // ignore this
			ArrayList<Map<String, String>> interfaces = requestMaker.retrieveAsyncMetadataKeyRequest(metadataThread);
			for(int j = 0; j < interfaces.size(); j++){
				Map<String, String> propMap = interfaces.get(j);
				// Interfaces that match no traceroute link are skipped. A missing ifAddress or
				// direction becomes the text null in the key, so it finds nothing.
				Interface lint = lintMap.get(propMap.get("ifAddress") + " " + propMap.get("direction"));
				if(lint != null){
					lint.setProperties(propMap);
					lint.setEndpoint(requestMaker.getEndpoint());
					// Each request carries a one-element list, so every utilization reply belongs
					// to exactly one link.
					ArrayList<Map<String, String>> container = new ArrayList<Map<String, String>>();
					container.add(propMap);
					// The window runs from one hour before now to now, in Unix seconds. For
					// example, now = 1000000 gives start 996400.
					Thread setupDataThread = requestMaker.startAsyncUtilizationRequest(container, (System.currentTimeMillis() / 1000 - 3600) + "", (System.currentTimeMillis() / 1000) + "", "AVERAGE", "10");

					// These three lists stay aligned index by index; the next phase depends on
					// that to pair each reply with its link.
					setupDataThreads.add(setupDataThread);
					setupDataRequestMakers.add(requestMaker);
					lints.add(lint);
				}
			}
		}		
		total = setupDataThreads.size();
		cur = 1;
		threadIter = setupDataThreads.iterator();
		makerIter = setupDataRequestMakers.iterator();
		Iterator<Interface> lintIter = lints.iterator();
		while(threadIter.hasNext() && makerIter.hasNext() && lintIter.hasNext()){
			request.fireStatusMessage("Retrieving utilization data " + cur++ + "/" + total);
			Thread setupDataThread = threadIter.next();
			RequestMaker requestMaker = makerIter.next();
			Interface lint = lintIter.next();
			try{
				while(setupDataThread.isAlive()){
					setupDataThread.join(100);
					if(isInterrupted()){
						graph.clear();
						graph.setSuppressUpdate(false);
						return null;
					}
				}
			} catch(Exception ex){ } // ignore this
			XYDataset data = requestMaker.retrieveAsyncUtilizationRequest(setupDataThread);
			// The series is looked up under the same address-and-direction key. If it is missing
			// or empty, the link keeps its earlier utilization; otherwise the link takes the Y
			// value of the last item.
			int series = data.indexOf(lint.getProperties().get("ifAddress") + " " + lint.getProperties().get("direction"));
			if(series != -1 && data.getItemCount(series) != 0)
				lint.setUtilization(data.getYValue(series, data.getItemCount(series) - 1));
		}
		
		request.fireStatusMessage("Completed");
		graph.setSuppressUpdate(false);
		return null;
	}
	/**
	 * Nothing to do once the run ends.
	 */
	public void done(Object e){}
}
