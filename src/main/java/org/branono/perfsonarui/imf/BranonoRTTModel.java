package org.branono.perfsonarui.imf;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import org.branono.perfsonarui.AbstractBranonoResponse;
import org.branono.perfsonarui.BranonoSchema;
import org.branono.perfsonarui.IBranonoSchema;
import org.branono.perfsonarui.SmartMARequest;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MAEndpointList;
import org.branono.perfsonarui.ui.BranonoModel;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.w3c.dom.Document;

/**
 * The RTT tab: estimates the round trip time between two measurement points from the one-way
 * delays of the last hour that the Hades IPPM archive of RTTUserData has measured, asking it for
 * each direction (an RTTRequest per endpoint of the user data).
 */
public class BranonoRTTModel extends BranonoModel {

	protected IMFMainComponent mainComponent;

	public BranonoRTTModel() {
		super();
	}

	@Override
	public IUserData createUserData() {
		return new RTTUserData();
	}

	/**
	 * @return the archives of the user data, one for each direction
	 */
	@Override
	public MAEndpointList getEndpointList() {
		return userData.getEndpoints();
	}

	@Override
	protected SmartMARequest createSmartRequest() {
		return new SmartMARequest() {
			@Override
			public IBranonoRequest createMARequest(MAEndpoint endpoint) {
				// The endpoint is not used; each request gets a new RTTRequest built on
				// mainComponent, which stays null until createMainComponent has run.
				return new RTTRequest(mainComponent);
			}
		};
	}

	@Override
	protected BranonoRequestAction createMetadataRequestAction() {
		// This tab offers no metadata action.
		return null;
	}

	/**
	 * The "Estimate RTT" action: a new estimate for the names in the panel, the two directions one
	 * after the other.
	 */
	@Override
	public BranonoRequestAction createDataRequestAction() {
		return new BranonoRequestAction(request, userData, "Estimate RTT", null, "Execute query") {
			private static final long serialVersionUID = 1L;

			@Override
			public Object run(ActionEvent event) {
				// The shared delay store is cleared first, so delays from an earlier estimate
				// never mix with this one.
				RTTDelays.getInstance().clear();
				((RTTUserData) userData).setSourceName(mainComponent.getSourceName());
				((RTTUserData) userData).setDestinationName(mainComponent.getDestinationName());
				// The response callback does nothing, so no results are taken from this request
				// here.
				request.makeRequest(userData, "SetupDataRequest", new AbstractBranonoResponse() {
					public void process(IBranonoRequest request, IUserData uData, Document doc) {
					}
				}, false);
				return null;
			}

			@Override
			public void done(Object result) {
			}
		};
	}

	@Override
	public IMFMainComponent createMainComponent(Component parent) {
		// Kept in a field because the requests and the data action read from it later.
		mainComponent = new IMFMainComponent(parent, this);
		return mainComponent;
	}

	@Override
	public List<IBranonoSchema> getSupportedRequests() {
		return Collections.singletonList((IBranonoSchema) BranonoSchema.getInstance(RTTRequest.REQUEST_TYPE));
	}

	@Override
	public int getOrder() {
		return 1000001;
	}

	@Override
	public String toString() {
		return "RTT";
	}
}
