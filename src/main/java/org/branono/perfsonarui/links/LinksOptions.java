/*
 * Settings panel with five check boxes. Two of them switch the static RequestMaker options for
 * caching metadata key requests and for sending requests asynchronously. The other three switch
 * the graph's display of edges and vertices and the model's router position interpolation. Each
 * box starts from the current value of its setting, and one shared listener writes every change
 * straight back to that setting.
 */
package org.branono.perfsonarui.links;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class LinksOptions extends JPanel {
	private LinksModel model;
	private JCheckBox checkCaching;
	private JCheckBox checkAsyncRequests;
	private JCheckBox checkDisplayEdges;
	private JCheckBox checkDisplayVertices;
	private JCheckBox checkInterpolateRouterPositions;
	public LinksOptions(LinksModel model){
		super();
		this.model = model;
		// Five rows and one column give each check box its own row.
		this.setLayout(new GridLayout(5, 1));
		// Initial states are read from RequestMaker's static getters, so the panel shows the
		// values in force at the time it is built.
		checkCaching = new JCheckBox("Allow metadata key request caching", RequestMaker.getCacheRequests()); 
		checkAsyncRequests = new JCheckBox("Allow requests to be sent asynchronously to the same MA", RequestMaker.getAsyncRequests());
		checkDisplayEdges = new JCheckBox("Display links", model.getGraph().getDisplayEdges());
		checkDisplayVertices = new JCheckBox("Display routers", model.getGraph().getDisplayVertices());
		checkInterpolateRouterPositions = new JCheckBox("Interpolate router positions", model.getInterpolateRouterPositions());
		// A single listener instance serves all five boxes and tells them apart by the identity of
		// the event's item.
		LinksOptionsListener listener = new LinksOptionsListener();
		checkCaching.addItemListener(listener);
		checkAsyncRequests.addItemListener(listener);
		checkDisplayEdges.addItemListener(listener);
		checkDisplayVertices.addItemListener(listener);
		checkInterpolateRouterPositions.addItemListener(listener);
		this.add(checkCaching);
		this.add(checkAsyncRequests);
		this.add(checkDisplayEdges);
		this.add(checkDisplayVertices);
		this.add(checkInterpolateRouterPositions);
	}
	/**
	 * Fixed label for the panel.
	 */
	public String toString(){
		return "Links Options";
	}
	
	private class LinksOptionsListener implements ItemListener {
		/**
		 * SELECTED writes true and DESELECTED writes false. Events from any component other than
		 * the five boxes change nothing.
		 */
		public void itemStateChanged(ItemEvent e) {
			if(e.getItem() == checkCaching){
				if(e.getStateChange() == ItemEvent.DESELECTED)
					RequestMaker.setCacheRequests(false);
				if(e.getStateChange() == ItemEvent.SELECTED)
					RequestMaker.setCacheRequests(true);
			} else if(e.getItem() == checkAsyncRequests){
				if(e.getStateChange() == ItemEvent.DESELECTED)
					RequestMaker.setAsyncRequests(false);
				if(e.getStateChange() == ItemEvent.SELECTED)
					RequestMaker.setAsyncRequests(true);
			} else if(e.getItem() == checkDisplayEdges){
				if(e.getStateChange() == ItemEvent.DESELECTED)
					model.getGraph().setDisplayEdges(false);
				if(e.getStateChange() == ItemEvent.SELECTED)
					model.getGraph().setDisplayEdges(true);
			} else if(e.getItem() == checkDisplayVertices){
				if(e.getStateChange() == ItemEvent.DESELECTED)
					model.getGraph().setDisplayVertices(false);
				if(e.getStateChange() == ItemEvent.SELECTED)
					model.getGraph().setDisplayVertices(true);
			} else if(e.getItem() == checkInterpolateRouterPositions){
				if(e.getStateChange() == ItemEvent.DESELECTED)
					model.setInterpolateRouterPositions(false);
				if(e.getStateChange() == ItemEvent.SELECTED)
					model.setInterpolateRouterPositions(true);
			}
		}
	}
}
