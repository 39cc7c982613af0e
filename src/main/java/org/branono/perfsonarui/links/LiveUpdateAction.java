/*
 * Keeps link utilization current until the action is interrupted. It takes each graph edge whose
 * interface already has an endpoint and properties from an earlier search and gives it its own
 * update state. Every 500 ms it calls update on all of them with graph updates suppressed. Each
 * update either starts a new utilization request once its period has passed, or collects a reply
 * that has finished, so no pass ever blocks on the network.
 */
package org.branono.perfsonarui.links;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.jfree.data.xy.XYDataset;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.vertexedgegraph.Edge;
import org.branono.perfsonarui.vertexedgegraph.VertexEdgeGraph;

public class LiveUpdateAction extends BranonoRequestAction {
	protected LinksModel model;
	public LiveUpdateAction(LinksModel model, IBranonoRequest request){
		super(request, new AbstractUserData(), "Live update", null, "Execute query");
		this.model = model;
	}
	public Object run(ActionEvent e){
		request.fireStatusMessage("Performing live update");
		VertexEdgeGraph<Router, Interface> graph = model.getGraph();
		LinkedList<LinkUpdateState> updateList = new LinkedList<LinkUpdateState>();
		
		Iterator<Edge<Router, Interface>> iter = graph.getEdges().iterator();
		while(iter.hasNext()){
			Interface lint = iter.next().getData();
			// Only links matched to an archive interface during a search can be requested, so the
			// others are left out.
			if(lint.getEndpoint() != null && lint.getProperties() != null)
				updateList.add(new LinkUpdateState(lint));
		}
		
		while(! isInterrupted()){
			graph.setSuppressUpdate(true);
			Iterator<LinkUpdateState> updateIter = updateList.iterator();
			while(updateIter.hasNext()){
				updateIter.next().update();
			}
			graph.setSuppressUpdate(false);
			try{
				// Any exception from sleep is dropped; the loop condition alone decides whether to
				// stop.
				Thread.currentThread().sleep(500);
			} catch(Exception ex){
				// ignore this
			}
		}
		
		request.fireStatusMessage("Live update ended");
		return null;
	}
	public void done(Object e){
		
	}
	/**
	 * Two-state machine per link. A null thread means idle, and a non-null thread means a request
	 * is in flight.
	 */
	private class LinkUpdateState {
		private Interface lint;
		private MAEndpoint endpoint;
		private long lastUpdate; // in milliseconds
		private long updatePeriod; // in milliseconds
		private RequestMaker requestMaker;
		private Thread thread;
		public LinkUpdateState(Interface lint){
			this.lint = lint;
			endpoint = lint.getEndpoint();
			// A last update of 0 makes the first pass start a request at once. After that, a new
			// request starts 10 s after the previous one has finished.
			lastUpdate = 0;
			updatePeriod = 10000;
			requestMaker = RequestMaker.createInstance(endpoint);
			thread = null;
		}
		public void update(){
			if(thread == null){
				// If the previous reply was collected at t = 100000 ms, the next request starts on
				// the first pass after t = 110000 ms.
				if(lastUpdate + updatePeriod <  System.currentTimeMillis()){
					ArrayList<Map<String, String>> container = new ArrayList<Map<String, String>>();
					container.add(lint.getProperties());
					thread = requestMaker.startAsyncUtilizationRequest(container, (System.currentTimeMillis() / 1000 - 3600) + "", (System.currentTimeMillis() / 1000) + "", "AVERAGE", "10");
				}
			} else {
				// The reply is read only once its thread has ended, so this check never waits.
				if(! thread.isAlive()){
					XYDataset data = requestMaker.retrieveAsyncUtilizationRequest(thread);
					int series = data.indexOf(lint.getProperties().get("ifAddress") + " " + lint.getProperties().get("direction"));
					if(series != -1 && data.getItemCount(series) != 0)
						lint.setUtilization(data.getYValue(series, data.getItemCount(series) - 1));
					// The time is taken at completion, so the period is counted from the end of
					// the previous request, not from its start.
					lastUpdate = System.currentTimeMillis();
					thread = null;
				}
			}
		}
	}
}
