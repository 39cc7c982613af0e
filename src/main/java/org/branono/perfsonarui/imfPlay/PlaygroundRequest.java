package org.branono.perfsonarui.imfPlay;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPEnvelope;

import org.apache.axis.Message;
import org.branono.perfsonarui.AbstractMARequest;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.plugins.IBranonoResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Sends the playground's query text, a whole SOAP envelope written by the user, as it is to the
 * endpoint; the nmwg message of the answer goes to the listener.
 */
public class PlaygroundRequest extends AbstractMARequest {

	protected String envelope;

	public PlaygroundRequest(MAEndpoint endpoint) {
		setActive_endpoint(endpoint);
	}

	/**
	 * @return the envelope of the user data's query text; the message type is the one in the text
	 */
	@Override
	public Document createRequest(IUserData userData, String messageType) throws Exception {
		// The text is kept because prepareEnvelope sends it unchanged; changes made to the
		// returned document are never sent.
		envelope = userData.getQuery(AbstractUserData.DOCUMENT_QUERY);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// The parsed document is namespace-aware. A query text that is not well-formed XML throws
		// here.
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(envelope)));
	}

	@Override
	protected SOAPEnvelope prepareEnvelope(Document doc) throws Exception {
		// doc is ignored and the envelope is rebuilt from the stored text.
		// createRequest(IUserData, String) must run first, or envelope is still null.
		return new Message(envelope).getSOAPEnvelope();
	}

	@Override
	public Document createRequest(MAEndpoint endpoint, MetaDataList metaDataList, String messageType) throws Exception {
		// The playground builds no requests from metadata lists, so this form always throws.
		throw new Exception("Unknown message type! " + messageType);
	}

	@Override
	public void process(IUserData userData, Document doc, IBranonoResponse listener) throws Exception {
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

	@Override
	public String getRequestType() {
		return PlaygroundPredefined.IMF_SCHEMA;
	}
}
