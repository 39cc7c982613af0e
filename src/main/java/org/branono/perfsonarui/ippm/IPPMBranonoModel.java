/*
 * Holds what the IPPM charts share: the archives, the time/value sink and the user data given to
 * the constructor, plus an empty action map. Its SmartMARequest makes a fresh IPPMRequest for each
 * enabled endpoint.
 */
package org.branono.perfsonarui.ippm;

import java.util.ResourceBundle;

import org.branono.perfsonarui.SmartMARequest;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IBranonoTab;
import org.branono.perfsonarui.plugins.ITimeValueResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MAEndpointList;
import org.branono.perfsonarui.ui.actions.PSActionMap;

/**
 * The model behind the IPPM charts: the Hades archives, the measurement asked for and the
 * time/value pairs of its answers.
 */
public class IPPMBranonoModel implements IBranonoTab {

	protected MAEndpointList endpoints;
	protected ITimeValueResponse timeValues;
	protected IPPMUserData userData;
	protected PSActionMap actions = new PSActionMap();
	protected SmartMARequest request = new SmartMARequest() {
		@Override
		public IBranonoRequest createMARequest(MAEndpoint endpoint) {
			// Timeout 0 means no limit. SmartMARequest sets its own timeout on the request only
			// when that timeout is above 0.
			return new IPPMRequest(0);
		}
	};

	public IPPMBranonoModel(MAEndpointList endpoints, ITimeValueResponse timeValues, IPPMUserData userData) {
		this.endpoints = endpoints;
		this.timeValues = timeValues;
		this.userData = userData;
	}

	public IUserData getUserData() {
		return userData;
	}

	public MAEndpointList getEndpointList() {
		return endpoints;
	}

	public SmartMARequest getRequest() {
		return request;
	}

	public PSActionMap getActions() {
		return actions;
	}

	public ResourceBundle getResourceBundle() {
		return null;
	}
}
