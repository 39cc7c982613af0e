/*
 * Builds the model behind a tab that queries a flow measurement archive. It implements the
 * BranonoModel factory methods that supply the endpoint list, user data, request objects, actions
 * and Swing panels. On construction the endpoint list is put into single-endpoint mode, and the
 * first enabled endpoint becomes the endpoint in the user data; if none is enabled, the first
 * endpoint is enabled and used instead. Later endpoint changes go through setEndpoint, which also
 * resets the routers setting. The options panel, result panel and details pane are all given the
 * object returned by getUserData.
 */
package org.branono.perfsonarui.flowsa;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.branono.perfsonarui.IBranonoSchema;
import org.branono.perfsonarui.BranonoSchema;
import org.branono.perfsonarui.SmartMARequest;
import org.branono.perfsonarui.flowsa.components.OptionsPanel;
import org.branono.perfsonarui.flowsa.components.ResultPanel;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MAEndpointList;
import org.branono.perfsonarui.ui.BranonoModel;
import org.branono.perfsonarui.ui.PluginMainPanel;
import org.branono.perfsonarui.ui.actions.PSUIAction;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.ui.actions.SelectOneEndpointAction;
import org.branono.perfsonarui.ui.actions.SetOptionsAction;
import org.branono.perfsonarui.ui.actions.ShowEndpointsAction;
import org.branono.perfsonarui.ui.panels.UserDataDetailsPane;

public class FlowsaMATab extends BranonoModel {
	
	/**
	 * The field initializer runs after the superclass constructor returns and before the
	 * constructor body, so createOptionsPanel sees whatever user data the superclass has set up by
	 * then.
	 */
	private final OptionsPanel optionsPanel = createOptionsPanel();
	
    public FlowsaMATab() {
        this(null);
    }
    
    /* *******************************************************************
     *                          Constructor
     * *****************************************************************/

    /**
     * Creates a new FlowSA tab. This sets the endpoint data from the
     * maEndpoints provided
     */
    public FlowsaMATab(MAEndpointList maEndpoints) {
    	// After this call, the inherited endpointList field is read to pick the starting endpoint.
    	super(maEndpoints);
        MAEndpoint currentEndPoint = initialiseEndPoints(this.endpointList);
        logger.debug("currentEndpoint = " + currentEndPoint);
        // Stores the chosen endpoint in the user data, which may be null if initialiseEndPoints
        // found none.
        this.getUserData().setEndpoint(currentEndPoint);
    }
    
    /* *******************************************************************
     *                          Implemented abstract methods
     * *****************************************************************/

	@Override
	public MAEndpointList createEndpoints() {
		// Reads the endpoint file from the process working directory, filtered by the request
		// schemas from getSupportedRequests.
		MAEndpointList list = new MAEndpointList(new File("MA.conf"), getSupportedRequests());
        // Used only when the file yields no endpoints, so an empty or missing configuration still
        // leaves three choices. Each fallback is a comma-separated description that MAEndpoint
        // parses.
        if(list.size() == 0) {
            list.add(new MAEndpoint("local,http://localhost:8080/flowsa-ma-0.9.1/services/FlowsaMeasurementArchiveService,\"\",flowsa,flowsa"));
            list.add(new MAEndpoint("Remote,http://ma.remote.example:8080/flowsa-ma/services/FlowsaMeasurementArchiveService,\"\",flowsa,flowsa"));
            list.add(new MAEndpoint("Remote development,http://ma.remote.example:8080/flowsa-ma-0.9.1/services/FlowsaMeasurementArchiveService,\"\",flowsa,flowsa"));
        }
        return list;
	}

	@Override
	public FlowsaMAUserData createUserData() {
		return new FlowsaMAUserData();
	}
	
	@Override
	public PSUIAction createOptionsAction() {
		return new SetOptionsAction(this);
	}
	
	@Override
	public PSUIAction createEndpointsAction(Set<String> eventTypes, MAEndpointList endpointList) {
        SelectOneEndpointAction action = new SelectOneEndpointAction(eventTypes, endpointList);
        // use the first enabled endpoint of the new selection
        action.addListener(new ShowEndpointsAction.Listener() {
			
			@Override
			public void selectionChanged(Collection<MAEndpoint> selectedCollection) {
				// Takes the first enabled endpoint in the collection's iteration order. If none is
				// enabled, the current endpoint is kept.
				Iterator<MAEndpoint> selected = selectedCollection.iterator();
                while(selected.hasNext()) {
                    MAEndpoint endpoint = selected.next();
                    if (endpoint.isEnabled()) {
                        setEndpoint(endpoint);
                        break;
                    }
                }
			}
		});
        return action;
	}

	@Override
	public PluginMainPanel createMainComponent(Component parent) {
		return new ResultPanel(parent, this, getUserData());
	}

	@Override
	public JComponent[] createDetailsComponent(Component parent) {
		// Both columns of each row hold the same user-data key constant, and the row order sets
		// the order of the settings shown.
		String[][] s = {
                { FlowsaMAUserData.QUERYTYPE, FlowsaMAUserData.QUERYTYPE },
                { FlowsaMAUserData.ROUTERS, FlowsaMAUserData.ROUTERS },
                { FlowsaMAUserData.STARTMOMENT, FlowsaMAUserData.STARTMOMENT }, 
                { FlowsaMAUserData.ENDMOMENT, FlowsaMAUserData.ENDMOMENT },
                { FlowsaMAUserData.RAWFILTER, FlowsaMAUserData.RAWFILTER }, 
                { FlowsaMAUserData.RAWAGGREGATION, FlowsaMAUserData.RAWAGGREGATION }, 
                { FlowsaMAUserData.RAWFIELDS, FlowsaMAUserData.RAWFIELDS }, 
                { FlowsaMAUserData.TOPELEMENTS, FlowsaMAUserData.TOPELEMENTS },
                { FlowsaMAUserData.TOPORDERBY, FlowsaMAUserData.TOPORDERBY }, 
                { FlowsaMAUserData.TOPNUMBER, FlowsaMAUserData.TOPNUMBER }, 
                { FlowsaMAUserData.TOPTRANSGROUP, FlowsaMAUserData.TOPTRANSGROUP },
                { FlowsaMAUserData.TOPFILTER, FlowsaMAUserData.TOPFILTER },
                { FlowsaMAUserData.TOPAGGREGATION, FlowsaMAUserData.TOPAGGREGATION } };
        UserDataDetailsPane userDataPanel = new UserDataDetailsPane("Settings",
                getUserData(), s, true, false);
        return new JComponent[] { userDataPanel };
	}

	@Override
	public JComponent[] createOptionsComponent(Component parent) {
		// Each call returns the same panel instance, created once when the tab is built.
		return new JComponent[] {optionsPanel};
	}

	@Override
	public int getOrder() {
		return 100;
	}

	@Override
	public List<IBranonoSchema> getSupportedRequests() {
		// A new list is built on each call; createEndpoints passes it in when loading the file.
		List<IBranonoSchema> supportedRequests = new ArrayList<IBranonoSchema>();
        supportedRequests.add(BranonoSchema.getInstance("flowsa"));
		return supportedRequests;
	}

	@Override
	public FlowsaMAUserData getUserData() {
		// The cast holds only while userData is the object made by createUserData; any other type
		// would throw ClassCastException here.
		return (FlowsaMAUserData) userData;
	}
	
	@Override
	public String toString() {
		return "FlowSA";
	}
	
	@Override
	public synchronized SmartMARequest getRequest() {
		return super.getRequest();
	}
	
	/* *******************************************************************
     *                          Abstract methods implementation
     * *****************************************************************/

	@Override
	public void clear() {
		dataList.clear();
        searchList.clear();
        searchText.clear();
        // Resetting to defaults also moves the start and end moments to the minute before this
        // call.
        getUserData().setDefaults();
	}

	@Override
	public BranonoRequestAction createDataRequestAction() {
		// The response processor is bound to the current user data object. It fills results into
		// that object rather than into a copy.
		FlowsaMAResponse processor = new FlowsaMAResponse(getUserData());
		return new AbstractSetupDataRequestAction(request, processor, userData, FlowsaMAUserData.QUERYTYPE, null, "Execute query") {
			
            private static final long serialVersionUID = 1L;

            // Left empty, so completion of a query triggers nothing beyond what the superclass
            // action does.
            @Override
            public void done(Object arg1) {
            }
			
		};
	}
	
	/* *******************************************************************
     *                          protected methods
     * *****************************************************************/

	/**
	 * set the endpoint. Also resets the routers info.
	 * @param endpoint the new endpoint
	 */
	protected void setEndpoint(MAEndpoint endpoint) {
		// The routers value is cleared before the endpoint switches, so a value fetched for the
		// old endpoint is never kept alongside the new one.
		getUserData().setQuery(FlowsaMAUserData.ROUTERS, "N/A");
		getUserData().setEndpoint(endpoint);
	}
	
	@Override
	protected SmartMARequest createSmartRequest() {
		return new SmartMARequest() {

			@Override
			public IBranonoRequest createMARequest(MAEndpoint endpoint) {
				// The endpoint argument is ignored; every endpoint gets a fresh request object of
				// the same type.
				return new FlowsaMARequest();
			}
			
		};
	}

	@Override
	protected BranonoRequestAction createMetadataRequestAction() {
		// This tab provides no metadata request action, so callers receive null.
		return null;
	}
	
	protected OptionsPanel createOptionsPanel() {
		return new OptionsPanel(getUserData());
	}

	private MAEndpoint initialiseEndPoints(MAEndpointList endpoints){
        // Restricts selection to a single endpoint, matching the single-endpoint action used in
        // createEndpointsAction.
        endpoints.setMultipleEndpoints(false);
        // Status text is cleared only up to the first enabled endpoint, because the loop returns
        // there. For example, with [A disabled, B enabled, C enabled], A and B are cleared, B is
        // returned and C keeps its status.
        for(int i=0;i<endpoints.size();i++){
            endpoints.get(i).setStatusExplanation("");
            endpoints.get(i).setStatus("");
            if(endpoints.get(i).isEnabled()){
                return endpoints.get(i);
            }
        }
        // If no endpoint is enabled, then enable the first
        MAEndpoint firstEndpoint = endpoints.get(0);
        // Null is returned only when get(0) yields null.
        if(firstEndpoint!=null){
            firstEndpoint.setEnabled(true);
            return firstEndpoint;
        }
        return null;
	}

	@Override
	public Set<String> getEventTypes() {
		Set<String> result = new HashSet<String>();
		result.add("http://ggf.org/ns/nmwg/tools/flow/raw/2.0/");
		result.add("http://ggf.org/ns/nmwg/tools/flow/stat/2.0/");
		result.add("http://ggf.org/ns/nmwg/tools/flow/top/2.0/");
		// The three event types are placed in a new set, and an unmodifiable copy of it is
		// returned on each call.
		return org.branono.perfsonarui.util.Collections.umodifiableCopy(result);
	}
	
	

}
