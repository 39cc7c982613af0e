package org.branono.perfsonarui;

import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IUserData;
import org.w3c.dom.Document;

/**
 * Keeps the answer's nmwg message, as XML text, in the user data under DOCUMENT_RESPONSE. When a
 * call fails, the value stays what it was (NULL_DATA when there was none).
 */
public class UserDataResponseListener extends AbstractBranonoResponse {

	protected IUserData userData;

	public UserDataResponseListener(IUserData userData) {
		this.userData = userData;
	}

	public void process(IBranonoRequest request, IUserData uData, Document doc) throws Exception {
		// Writes to the user data given at construction, not uData. Every answer therefore lands
		// in the same object, and the last one wins.
		userData.setResponse(AbstractUserData.DOCUMENT_RESPONSE, AbstractMARequest.document2string(doc));
	}
}
