package org.branono.perfsonarui.ui;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.IBranonoSchema;
import org.branono.perfsonarui.SmartMARequest;
import org.branono.perfsonarui.plugins.IBranonoTab;
import org.branono.perfsonarui.plugins.ITimeValueResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.IUserDataComparator;
import org.branono.perfsonarui.plugins.MAEndpointList;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.ui.actions.PSActionMap;
import org.branono.perfsonarui.ui.actions.PSUIAction;
import org.branono.perfsonarui.ui.actions.SetOptionsAction;
import org.branono.perfsonarui.ui.actions.ShowEndpointsAction;

/**
 * The model of a plug-in tab: its endpoints, user data, lists, request and actions. The
 * constructor makes them through the create methods, in this order: endpoints (unless given),
 * user data, lists, request, then the metadata action and the data action, which are put into
 * the action map in that order. The window asks for the panels and the other actions later.
 * Without overrides, the endpoints are the MA.conf entries of the supported schemas, the user
 * data is an AbstractUserData, and the options and endpoints actions show the option panels and
 * the endpoints.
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

	/**
	 * No endpoints are given, so createEndpoints reads them.
	 */
	public BranonoModel() {
		this((MAEndpointList) null);
	}

	/**
	 * @param endpointList the endpoints, or null to have them made by createEndpoints
	 */
	public BranonoModel(MAEndpointList endpointList) {
		// These create methods run inside this constructor, before a subclass's field initializers
		// and constructor body, so overrides must not rely on the subclass's own fields.
		this.endpointList = endpointList != null ? endpointList : createEndpoints();
		userData = createUserData();
		// Each list gets the result of its own createComparator call.
		dataList = new MetaDataList(createComparator());
		searchList = new MetaDataList(createComparator());
		// Made after the user data and the lists, so createSmartRequest may use them.
		request = createSmartRequest();
		// The metadata action gets key "0" and the data action "1". A null action takes no key, so
		// a data action alone gets "0".
		metadataRequestAction = createMetadataRequestAction();
		if (metadataRequestAction != null) {
			actions.put(metadataRequestAction);
		}
		dataRequestAction = createDataRequestAction();
		if (dataRequestAction != null) {
			actions.put(dataRequestAction);
		}
	}

	/**
	 * @param mode how the tab works; "normal" is the only mode
	 */
	public BranonoModel(String mode) {
		// mode is not used; this is the same as the no-argument constructor.
		this((MAEndpointList) null);
	}

	/**
	 * @return the entries of MA.conf in the working folder whose schema the tab supports
	 */
	public MAEndpointList createEndpoints() {
		// MA.conf is resolved against the working folder at the time of the call.
		return new MAEndpointList(new File("MA.conf"), getSupportedRequests());
	}

	public IUserData createUserData() {
		return new AbstractUserData();
	}

	/**
	 * @return the order of the data list, or null to keep the order of adding
	 */
	protected IUserDataComparator createComparator() {
		return null;
	}

	protected abstract SmartMARequest createSmartRequest();

	protected abstract BranonoRequestAction createMetadataRequestAction();

	/**
	 * @return the action that asks for the data, or null when the tab has none
	 */
	public BranonoRequestAction createDataRequestAction() {
		return null;
	}

	public PSUIAction createOptionsAction() {
		return new SetOptionsAction(this);
	}

	public PSUIAction createEndpointsAction(Set<String> eventTypes, MAEndpointList endpointList) {
		return new ShowEndpointsAction(eventTypes, endpointList);
	}

	public abstract PluginMainPanel createMainComponent(Component parent);

	/**
	 * @return the panels beside the main component, or null when there are none
	 */
	public JComponent[] createDetailsComponent(Component parent) {
		return null;
	}

	/**
	 * @return the panels of the options dialog, or null when there are none
	 */
	public JComponent[] createOptionsComponent(Component parent) {
		return null;
	}

	/**
	 * @return the holder of the time/value series of answers, or null when the tab keeps none
	 */
	public ITimeValueResponse createTimeValueResponseListener() {
		return null;
	}

	/**
	 * @return the tab's place in the window, lowest first
	 */
	public abstract int getOrder();

	/**
	 * @return the schemas of the endpoints this tab can ask
	 */
	public abstract List<IBranonoSchema> getSupportedRequests();

	/**
	 * @return the event types of the tab's requests; none here
	 */
	public Set<String> getEventTypes() {
		// This set is immutable; callers must not add to it.
		return Collections.emptySet();
	}

	/**
	 * Empties the lists and the user data.
	 */
	public void clear() {
		dataList.clear();
		searchList.clear();
		searchText.clear();
		// Only AbstractUserData can be emptied here; other user data is left as it is.
		if (userData instanceof AbstractUserData) {
			((AbstractUserData) userData).clear();
		}
	}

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
			// Looked up by the subclass's full name, so each tab has its own bundle.
			return ResourceBundle.getBundle(getClass().getName());
		} catch (MissingResourceException x) {
			return null;
		}
	}
}
