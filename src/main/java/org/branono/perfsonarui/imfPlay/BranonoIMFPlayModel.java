/*
 * Plug-in model for the IMF playground: it starts with a fixed playground endpoint, registers
 * itself with the PlaygroundPredefined singleton, and wires its actions and requests to the shared
 * userData, request and endpointList. The schema currently selected in PlaygroundPredefined
 * decides which requests the endpoint list read from MA.conf supports. Every endpoint is queried
 * through a new PlaygroundRequest.
 */
package org.branono.perfsonarui.imfPlay;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.IBranonoSchema;
import org.branono.perfsonarui.BranonoSchema;
import org.branono.perfsonarui.SmartMARequest;
import org.branono.perfsonarui.aa.ICredentialsListener;
import org.branono.perfsonarui.aa.SwingCredentialListener;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.ITimeValueResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.IUserDataComparator;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MAEndpointList;
import org.branono.perfsonarui.ui.BranonoModel;
import org.branono.perfsonarui.ui.actions.PSUIAction;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.ui.actions.SelectOneEndpointAction;
import org.branono.perfsonarui.ui.actions.ShowEndpointsAction;

public class BranonoIMFPlayModel extends BranonoModel {

	public BranonoIMFPlayModel(){
		super("normal");
		 //just init for playground
		MAEndpoint p = new MAEndpoint("http://playground.example:9989/branoNo_PS/services/IMFRealTime");
		userData.setEndpoint(p);
		// This runs after the endpoint is set, so the registered model already carries it.
		PlaygroundPredefined.getInstance().setPlugin(this);
	}
	
	@Override
	public IUserData createUserData() {
		return new AbstractUserData();
	}


	@Override
	protected IUserDataComparator createComparator() {
		return null;
	}

	@Override
	public BranonoRequestAction createDataRequestAction() {
		return new PlaygroundRequestAction(request, userData, endpointList, "Query", null, "Execute query");
	}

	@Override
	public PSUIAction createEndpointsAction(Set<String> eventTypes, MAEndpointList endpointList) {
		SelectOneEndpointAction action = new SelectOneEndpointAction(eventTypes,endpointList);
        action.addListener(new ShowEndpointsAction.Listener() {
			@Override
			public void selectionChanged(Collection<MAEndpoint> selected) {
				// The first enabled endpoint in the selection's iteration order becomes the query
				// endpoint and the loop stops; if none is enabled, the previous endpoint stays.
				for(MAEndpoint point : selected){
							if (point.isEnabled() && point.isEnabled()){
								userData.setEndpoint(point);
								return;
							}
				}	
			}
        });
        return action;	
	}

	@Override
	public ITimeValueResponse createTimeValueResponseListener() {
		return null;
	}

	@Override
	public MAEndpointList createEndpoints() {
		try{
			// MA.conf is resolved against the working directory and filtered by
			// getSupportedRequests, which returns null when no schema is selected.
			MAEndpointList list= new MAEndpointList(new File("MA.conf"),getSupportedRequests());
			list.setMultipleEndpoints(false);
			return list;
		}catch(Exception x){
			return new MAEndpointList(false);
		}
	}

	@Override
	protected SmartMARequest createSmartRequest() {
		// An existing request is reused, so repeated calls return the same instance.
		if(request!=null) return request;
		return new SmartMARequest(){
			// Each request object holds one credential listener, which is returned on every call.
			protected SwingCredentialListener l = new SwingCredentialListener();
			@Override
			public IBranonoRequest createMARequest(MAEndpoint endpoint) {
				// Each endpoint gets its own new PlaygroundRequest.
				return new PlaygroundRequest(endpoint);
			}
			@Override
			public ICredentialsListener getCredentialsListener() {
				return l;
			}
		};
		
	}

	@Override
	protected BranonoRequestAction createMetadataRequestAction() {
		return null;
	}

	@Override
	public IMFPlaygroundPanel createMainComponent(Component parentComponent) {
		return new IMFPlaygroundPanel(parentComponent,this);
	}
	
	@Override
	public String toString() {
		return "IMF";
	}

	
	@Override
	public int getOrder(){
		return 1000000;
	}


	@Override
	public Set<String> getEventTypes() {
		return Collections.emptySet();
	}
	
	@Override
	public List<IBranonoSchema> getSupportedRequests(){
		String selected = PlaygroundPredefined.getInstance().getCurrentSchema();
		// With no selection the method returns null rather than an empty list.
		if (selected==null) return null;
		ArrayList<IBranonoSchema> supported=new ArrayList<IBranonoSchema>();
		// With a selection the list holds exactly one schema.
		supported.add(BranonoSchema.getInstance(selected));
		return supported;
	}
	

	
	
	public void activateSpecific(){
		final String selected = PlaygroundPredefined.getInstance().getCurrentSchema();
	}
	
}
