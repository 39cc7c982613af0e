package org.branono.perfsonarui.plugins;

import java.util.ResourceBundle;

import org.branono.perfsonarui.SmartMARequest;
import org.branono.perfsonarui.ui.actions.PSActionMap;

/**
 * A plug-in tab of the client.
 */
public interface IBranonoTab {

	IUserData getUserData();

	MAEndpointList getEndpointList();

	/**
	 * The request that asks this tab's endpoints.
	 */
	SmartMARequest getRequest();

	PSActionMap getActions();

	/**
	 * @return the tab's texts, or null when it has none
	 */
	ResourceBundle getResourceBundle();
}
