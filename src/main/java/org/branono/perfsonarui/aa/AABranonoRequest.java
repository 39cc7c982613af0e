package org.branono.perfsonarui.aa;

import org.branono.perfsonarui.AbstractMARequest;

/**
 * Base of the requests to services that may sit behind the eduGAIN authentication and
 * authorization infrastructure. The switch and the metadata service's URL are kept by the tab's
 * SmartMARequest (see its isAAEnabled and getMDS).
 */
public abstract class AABranonoRequest extends AbstractMARequest {

	/**
	 * Adds no state of its own; the AA switch and metadata service URL are read from
	 * SmartMARequest.
	 */
	public AABranonoRequest() {
	}
}
