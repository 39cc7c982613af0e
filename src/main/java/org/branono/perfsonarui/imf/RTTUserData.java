/*
 * Holds the source and destination names that RTTRequest reads to build its two directional
 * queries, together with a list of two measurement-archive endpoints built from the same
 * descriptor string.
 */
package org.branono.perfsonarui.imf;

import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MAEndpointList;

public class RTTUserData extends AbstractUserData {

	private static final long serialVersionUID = 6650070627813545094L;
	
	protected String sourceName;
	protected String destinationName;	
	
	public RTTUserData(){
		// The default constructor replaces the endpoint list with one whose add also registers the
		// list as an observer of the endpoint and then notifies the list's own observers with that
		// endpoint.
		endpoints=new MAEndpointList(){
			/**
			 * Adds an endpoint to the list.
			 * Also appends the endpoint to observers.
			 * @param endpoint the endpoint to be appended
			 */
			@Override
			public void add(MAEndpoint endpoint){
				list.add(endpoint);
				endpoint.addObserver(this);
				// The changed flag is set first so that the notification which follows is
				// delivered.
				setChanged();
				notifyObservers(endpoint);
			}
		};
		MAEndpoint serviceEndpointF = new MAEndpoint("GEANT,http://hades-ma.example:8090/services/MA/HADES/GEANT,ippm,,ippm_aggregated,ippm_aggregated");	
		MAEndpoint serviceEndpointB = new MAEndpoint("GEANT,http://hades-ma.example:8090/services/MA/HADES/GEANT,ippm,,ippm_aggregated,ippm_aggregated");	

		endpoints.add(serviceEndpointF);
		endpoints.add(serviceEndpointB);
	}
	
	/**
	 * This constructor does not assign endpoints, so the two adds go to whatever list the
	 * superclass provides.
	 */
	public RTTUserData(String src, String dst) {
		this.sourceName=src;
		this.destinationName=dst;
		MAEndpoint serviceEndpointF = new MAEndpoint("GEANT,http://hades-ma.example:8090/services/MA/HADES/GEANT,ippm,,ippm_aggregated,ippm_aggregated");	
		MAEndpoint serviceEndpointB = new MAEndpoint("GEANT,http://hades-ma.example:8090/services/MA/HADES/GEANT,ippm,,ippm_aggregated,ippm_aggregated");

		endpoints.add(serviceEndpointF);
		endpoints.add(serviceEndpointB);
		
	}

	/**
	 * @return the sourceName
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * @param src the sourceName to set
	 */
	public void setSourceName(String src) {
		this.sourceName = src;

	}

	/**
	 * @return the destinationName
	 */
	public String getDestinationName() {
		return destinationName;
	}

	/**
	 * @param dst the destinationName to set
	 */
	public void setDestinationName(String dst) {
		this.destinationName = dst;
	}

}
