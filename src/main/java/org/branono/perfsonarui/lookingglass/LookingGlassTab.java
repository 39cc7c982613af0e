/*
 * Plugs the looking-glass tool into the host application as a tab model. It supplies the metadata
 * and data request actions, a request factory, the supported "lg" schema, and an options action
 * and panel. createMainComponent builds the LookingGlassMainPanel and keeps it, and both
 * getMainPanel and getWebservicesModel read that kept reference.
 */
package org.branono.perfsonarui.lookingglass;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.branono.perfsonarui.IBranonoSchema;
import org.branono.perfsonarui.PSException;
import org.branono.perfsonarui.BranonoSchema;
import org.branono.perfsonarui.SmartMARequest;
import org.branono.perfsonarui.lookingglass.model.WebservicesModel;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.ITimeValueResponse;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.ui.BranonoModel;
import org.branono.perfsonarui.ui.PluginMainPanel;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.ui.actions.PSUIAction;

/**
 * Looking Glass test tab.
 */
public class LookingGlassTab extends BranonoModel {
    
    /**
     * Set only by createMainComponent; until then getMainPanel returns null and
     * getWebservicesModel throws NullPointerException.
     */
    private LookingGlassMainPanel panel;


    
    /**
     * Creates the metadata request action.
     */
    protected BranonoRequestAction createMetadataRequestAction()
    {
	// Also stored in the inherited metadataRequestAction field. MetadataKeyRequestAction is the
	// type the main panel casts its key "0" action to.
	metadataRequestAction = new MetadataKeyRequestAction(request, userData, dataList, endpointList , "Meta data request");
	return metadataRequestAction;
    }
    
    /** 
     * Returns the request factory for this tab.
     */
    protected SmartMARequest createSmartRequest(){

	return new SmartMARequest() {
	    // The endpoint is not used: every call returns a new LGRequest.
	    public IBranonoRequest createMARequest(MAEndpoint endpoint) throws PSException
	    {
		LGRequest ma= new LGRequest();
		return ma;
	    }
	};
    }

    /** 
     * Returns the MA's that can be used by this tab.
     */
    public List<IBranonoSchema> getSupportedRequests() {
	List<IBranonoSchema> list = new ArrayList<IBranonoSchema>();
	list.add(new BranonoSchema("lg"));
	return list;
    }
        
    public PluginMainPanel createMainComponent(Component parent)
    {	
	this.panel = new LookingGlassMainPanel(parent, this);
	return this.panel;
    }
    
    public LookingGlassMainPanel getMainPanel()
    {
	return panel;
    }

    public WebservicesModel getWebservicesModel()
    {
	return panel.getWebservicesModel();
    }

    /**
     * The action that sends the chosen command to the listed devices.
     */
    public BranonoRequestAction createDataRequestAction()
    {
	return new LGSetupDataRequestAction(request, userData, dataList, endpointList);
    }

    public PSUIAction createOptionsAction()
    {
	return new LGOptionsAction(this);
    }

    public JComponent[] createOptionsComponent(Component parent)
    {
	return new JComponent[] { new LGRequestOptionsPanel(this) };
    }

    public int getOrder()
    {
	return 90;
    }
    
    @Override
    public String toString()
    {
	return "Looking Glass";
    }
    
    /**
     * Overrides only to delegate to the inherited listener.
     */
    @Override
    public ITimeValueResponse createTimeValueResponseListener(){
	return super.createTimeValueResponseListener();
    }
    
    
}
