package org.branono.perfsonarui.ui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.branono.perfsonarui.IBranonoSchema;
import org.branono.perfsonarui.SmartMARequest;
import org.branono.perfsonarui.plugins.IBranonoTab;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpointList;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.ui.actions.PSActionMap;
import org.branono.perfsonarui.ui.actions.PSUIAction;

/**
 * The model of a plug-in tab: its endpoints, user data, lists, request and actions. The
 * constructor makes them through the create methods, in this order: endpoints (unless given),
 * user data, lists, request, then the metadata action and the data action, which are put into
 * the action map in that order. The window asks for the panels and the other actions later.
 */
public abstract class BranonoModel implements IBranonoTab {

	protected static Logger logger = Logger.getLogger(BranonoModel.class);

	protected IUserData userData;
	protected MAEndpointList endpointList;
	protected MetaDataList dataList;
	/** the entries found by a search */
	protected MetaDataList searchList;
	/** the words searched for */
	protected List<String> searchText = new ArrayList<String>();
	protected SmartMARequest request;
	protected PSActionMap actions = new PSActionMap();
	protected BranonoRequestAction metadataRequestAction;
	protected BranonoRequestAction dataRequestAction;

	public BranonoModel() {
		this(null);
	}

	/**
	 * @param endpointList the endpoints, or null to have them made by createEndpoints
	 */
	public BranonoModel(MAEndpointList endpointList) {
		this.endpointList = endpointList != null ? endpointList : createEndpoints();
		userData = createUserData();
		dataList = new MetaDataList(null);
		searchList = new MetaDataList(null);
		request = createSmartRequest();
		metadataRequestAction = createMetadataRequestAction();
		if (metadataRequestAction != null) {
			actions.put(metadataRequestAction);
		}
		dataRequestAction = createDataRequestAction();
		if (dataRequestAction != null) {
			actions.put(dataRequestAction);
		}
	}

	public abstract MAEndpointList createEndpoints();

	public abstract IUserData createUserData();

	protected abstract SmartMARequest createSmartRequest();

	protected abstract BranonoRequestAction createMetadataRequestAction();

	public abstract BranonoRequestAction createDataRequestAction();

	public abstract PSUIAction createOptionsAction();

	public abstract PSUIAction createEndpointsAction(Set<String> eventTypes, MAEndpointList endpointList);

	public abstract PluginMainPanel createMainComponent(Component parent);

	public abstract JComponent[] createDetailsComponent(Component parent);

	public abstract JComponent[] createOptionsComponent(Component parent);

	/**
	 * @return the tab's place in the window, lowest first
	 */
	public abstract int getOrder();

	/**
	 * @return the schemas of the endpoints this tab can ask
	 */
	public abstract List<IBranonoSchema> getSupportedRequests();

	/**
	 * @return the event types of the tab's requests
	 */
	public abstract Set<String> getEventTypes();

	public abstract void clear();

	public IUserData getUserData() {
		return userData;
	}

	public MAEndpointList getEndpointList() {
		return endpointList;
	}

	public MetaDataList getDataList() {
		return dataList;
	}

	public SmartMARequest getRequest() {
		return request;
	}

	public PSActionMap getActions() {
		return actions;
	}

	public BranonoRequestAction getDataRequestAction() {
		return dataRequestAction;
	}

	/**
	 * @return the bundle named after the tab's class, or null when there is none
	 */
	public ResourceBundle getResourceBundle() {
		try {
			return ResourceBundle.getBundle(getClass().getName());
		} catch (MissingResourceException x) {
			return null;
		}
	}
}
