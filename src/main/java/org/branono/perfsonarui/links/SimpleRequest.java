package org.branono.perfsonarui.links;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.branono.perfsonarui.AbstractMARequest;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.plugins.IBranonoResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Sends the nmwg message written out in the user data's query document
 * (AbstractUserData.DOCUMENT_QUERY) as it is, to the active endpoint or, when none is set, to the
 * user data's first endpoint. The message type is the one the text names; the messageType
 * argument is not used. The answer's nmwg message goes to the listener (a
 * UserDataResponseListener keeps it under DOCUMENT_RESPONSE).
 */
public class SimpleRequest extends AbstractMARequest {

	public SimpleRequest() {
	}

	@Override
	public void makeRequest(IUserData userData, String messageType, IBranonoResponse listener, boolean async) {
		// The active endpoint stays set between calls, so only the first call without one takes
		// the user data's first endpoint. Later calls reuse it.
		if (active_endpoint == null) {
			setActive_endpoint(userData.getEndpoints().get(0));
		}
		super.makeRequest(userData, messageType, listener, async);
	}

	@Override
	public Document createRequest(IUserData userData, String messageType) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace-aware parsing keeps the prefixed nmwg elements tied to their namespace URIs.
		// Without it the parsed elements would carry no namespace.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(
				new InputSource(new StringReader(userData.getQuery(AbstractUserData.DOCUMENT_QUERY))));
	}

	/**
	 * The message of the list's first user data.
	 */
	@Override
	public Document createRequest(MAEndpoint endpoint, MetaDataList metaDataList, String messageType) throws Exception {
		// Only the first user data's message is sent. The endpoint argument plays no part.
		return createRequest(metaDataList.get(0), messageType);
	}

	@Override
	public void process(IUserData userData, Document doc, IBranonoResponse listener) throws Exception {
		// The response document reaches the listener as it is, without any checks.
		listener.process(this, userData, doc);
	}

	@Override
	public String getMessageNamespace() {
		return NMWG2;
	}

	@Override
	public String[] getNamespaces() {
		return new String[] { NMWG2 };
	}

	/**
	 * @return null: the type is in the message text
	 */
	@Override
	public String getRequestType() {
		return null;
	}
}
