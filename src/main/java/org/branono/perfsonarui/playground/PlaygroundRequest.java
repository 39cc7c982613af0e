package org.branono.perfsonarui.playground;

import org.branono.perfsonarui.links.SimpleRequest;

/**
 * The request that a tab's SmartMARequest makes for each endpoint when the tab writes its nmwg
 * messages out itself: the text of the user data's query document goes as it is to the endpoint
 * that the SmartMARequest makes active.
 */
public class PlaygroundRequest extends SimpleRequest {

	/**
	 * Has no state or behaviour beyond SimpleRequest's.
	 */
	public PlaygroundRequest() {
	}
}
