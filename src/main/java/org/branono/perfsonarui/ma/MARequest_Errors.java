package org.branono.perfsonarui.ma;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.branono.perfsonarui.AbstractMARequest;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.MetadataListResponseListener;
import org.branono.perfsonarui.plugins.IBranonoResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Requests to a measurement archive for the errors of interfaces (characteristic errors): the
 * interfaces it has (MetadataKeyRequest; MetadataRetrieveRequest asks for all of them) and their
 * errors in a period (SetupDataRequest), for one interface (a UserData) or for each of a list.
 */
public class MARequest_Errors extends AbstractMARequest {

	/**
	 * Namespace URIs end in a slash; event types are written as these URIs without it.
	 */
	public static final String ERRORS = "http://ggf.org/ns/nmwg/characteristic/errors/2.0/";
	public static final String TOPOLOGY = "http://ggf.org/ns/nmwg/topology/2.0/";
	public static final String SELECT = "http://ggf.org/ns/nmwg/ops/select/2.0/";

	/** the prefixes of getNamespaces(), in the same order */
	protected static final String[] PREFIXES = { "nmwg", "nmwgt", "errors", "select" };

	public MARequest_Errors() {
	}

	/**
	 * @return the number that makes the message's id
	 */
	public long getId() {
		// The current time in milliseconds, so two requests made in the same millisecond get the
		// same id.
		return System.currentTimeMillis();
	}

	@Override
	public String getRequestType() {
		return ERRORS;
	}

	@Override
	public String getMessageNamespace() {
		return NMWG2;
	}

	@Override
	public String[] getNamespaces() {
		// Must stay in the order of PREFIXES, because createMessage pairs the two arrays by index.
		return new String[] { NMWG2, TOPOLOGY, ERRORS, SELECT };
	}

	@Override
	public Document createRequest(IUserData uData, String messageType) throws Exception {
		if ("MetadataKeyRequest".equals(messageType) || "MetadataRetrieveRequest".equals(messageType)) {
			boolean all = "MetadataRetrieveRequest".equals(messageType);
			// Both message types are sent as MetadataKeyRequest. The retrieve form uses its own
			// ids and leaves out the address and name.
			Element message = createMessage(Long.toString(getId()), "MetadataKeyRequest");
			Document doc = message.getOwnerDocument();
			String metaId = all ? "meta1" : "meta1_1";
			Element iface = appendSubject(message, metaId, all ? "iusub1" : "subject1_1");
			if (!all) {
				appendField(iface, "ifAddress", uData, UserData.INDEX_IFADDRESS);
				appendField(iface, "ifName", uData, UserData.INDEX_IFNAME);
			}
			Element data = (Element) message.appendChild(doc.createElementNS(NMWG2, "nmwg:data"));
			data.setAttribute("id", "data_1");
			// The data element points at the metadata by id, so it must repeat metaId.
			data.setAttribute("metadataIdRef", metaId);
			return doc;
		} else if ("SetupDataRequest".equals(messageType)) {
			Element message = createMessage("message" + getId(), messageType);
			// Here the key is the user data's own id, and numbering starts at 0.
			appendSetupData(message, uData, ((AbstractUserData) uData).getId(), 0);
			return message.getOwnerDocument();
		}
		throw new Exception("Unknown message type! " + messageType);
	}

	/**
	 * The errors of every interface of the list in one SetupDataRequest; an interface's ids end in
	 * its place in the list and its direction.
	 */
	@Override
	public Document createRequest(MAEndpoint endpoint, MetaDataList metaDataList, String messageType) throws Exception {
		if (!"SetupDataRequest".equals(messageType)) {
			throw new Exception("Unknown message type! " + messageType);
		}
		Element message = createMessage("message" + getId(), messageType);
		int n = 0;
		for (int i = 0; i < metaDataList.size(); i++) {
			IUserData uData = metaDataList.get(i);
			// The key joins the list position and the direction, so 2 and "in" give "2in" and ids
			// like "meta_2in" stay unique. n carries on so that subject ids do not repeat across
			// interfaces.
			n = appendSetupData(message, uData, i + direction(uData), n);
		}
		return message.getOwnerDocument();
	}

	/**
	 * The interface's metadata, its select metadata (period, consolidation function, resolution)
	 * and its data element; element ids are numbered on from n.
	 * 
	 * @return the last number used
	 */
	protected int appendSetupData(Element message, IUserData uData, String key, int n) {
		Document doc = message.getOwnerDocument();
		// Numbering for the first interface is subject_1, subject1_2 and param_3, and the method
		// returns 2. The next interface starts at subject_3.
		Element iface = appendSubject(message, "meta_" + key, "subject_" + (++n));
		appendField(iface, "ifName", uData, UserData.INDEX_IFNAME);
		appendField(iface, "ifAddress", uData, UserData.INDEX_IFADDRESS);
		appendText(iface, TOPOLOGY, "nmwgt:direction", direction(uData));

		Element select = (Element) message.appendChild(doc.createElementNS(NMWG2, "nmwg:metadata"));
		select.setAttribute("id", "m_param_" + key);
		Element subject = (Element) select.appendChild(doc.createElementNS(SELECT, "select:subject"));
		subject.setAttribute("id", "subject1_" + (++n));
		subject.setAttribute("metadataIdRef", "meta_" + key);
		appendText(select, NMWG2, "nmwg:eventType", SELECT.substring(0, SELECT.length() - 1));
		Element parameters = (Element) select.appendChild(doc.createElementNS(SELECT, "select:parameters"));
		// n is not advanced here, so param_3 and the next subject_3 share a number under different
		// prefixes.
		parameters.setAttribute("id", "param_" + (n + 1));
		String[][] values = { { "startTime", AbstractUserData.START_TIME }, { "endTime", AbstractUserData.END_TIME },
				{ "consolidationFunction", UserData.names[UserData.INDEX_CONSOLIDATION] },
				{ "resolution", UserData.names[UserData.INDEX_RESOLUTION] } };
		for (String[] v : values) {
			appendText(parameters, NMWG2, "nmwg:parameter", uData.getQuery(v[1])).setAttribute("name", v[0]);
		}

		Element data = (Element) message.appendChild(doc.createElementNS(NMWG2, "nmwg:data"));
		data.setAttribute("id", "data_" + key);
		data.setAttribute("metadataIdRef", "m_param_" + key);
		return n;
	}

	/**
	 * Errors are asked for the incoming side unless the interface's direction is out.
	 */
	protected static String direction(IUserData uData) {
		// Only a UserData set to OUT gives "out". Any other IUserData, and the UNKNOWN direction,
		// give "in".
		return uData instanceof UserData && ((UserData) uData).isOutput() ? UserData.DIRECTION.OUT.toString()
				: UserData.DIRECTION.IN.toString();
	}

	protected Element createMessage(String id, String type) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().newDocument();
		Element message = (Element) doc.appendChild(doc.createElementNS(NMWG2, "nmwg:message"));
		message.setAttribute("id", id);
		message.setAttribute("type", type);
		String[] namespaces = getNamespaces();
		for (int i = 0; i < namespaces.length; i++) {
			// Declares each prefix on the root element, pairing getNamespaces() with PREFIXES by
			// position.
			message.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + PREFIXES[i], namespaces[i]);
		}
		return message;
	}

	/**
	 * A metadata element with an errors subject and the errors event type.
	 * 
	 * @return the subject's empty interface element
	 */
	protected Element appendSubject(Element message, String metaId, String subjectId) {
		Document doc = message.getOwnerDocument();
		Element metadata = (Element) message.appendChild(doc.createElementNS(NMWG2, "nmwg:metadata"));
		metadata.setAttribute("id", metaId);
		Element subject = (Element) metadata.appendChild(doc.createElementNS(ERRORS, "errors:subject"));
		subject.setAttribute("id", subjectId);
		Element iface = (Element) subject.appendChild(doc.createElementNS(TOPOLOGY, "nmwgt:interface"));
		appendText(metadata, NMWG2, "nmwg:eventType", ERRORS.substring(0, ERRORS.length() - 1));
		return iface;
	}

	/**
	 * The query value of the index as an element of the interface, unless it has none; an address
	 * gets its IP version as type.
	 */
	protected static void appendField(Element iface, String name, IUserData uData, int index) {
		String value = uData.getQuery(UserData.names[index]);
		if (!AbstractUserData.NULL_DATA.equals(value)) {
			Element e = appendText(iface, TOPOLOGY, "nmwgt:" + name, value);
			if (index == UserData.INDEX_IFADDRESS) {
				// The type attribute is the IP version query, such as "ipv4".
				e.setAttribute("type", uData.getQuery(UserData.names[UserData.INDEX_IPVERSION]));
			}
		}
	}

	protected static Element appendText(Element parent, String namespace, String name, String text) {
		Element e = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(namespace, name));
		e.setTextContent(text);
		return e;
	}

	@Override
	public void process(IUserData uData, Document doc, IBranonoResponse listener) throws Exception {
		// Any answer type other than MetadataKeyResponse is treated as data. The casts require a
		// MetadataListResponseListener for key answers and a UserData in both cases.
		if ("MetadataKeyResponse".equals(doc.getDocumentElement().getAttribute("type"))) {
			processMetadataKeyRequest(doc, (MetadataListResponseListener) listener, (UserData) uData);
		} else {
			presentDataFromResponse(doc, listener, (UserData) uData);
		}
	}

	/**
	 * Each interface of the answer to a MetadataKeyRequest becomes a UserData of the queried
	 * archive, with the interface's values as response and query, and goes to the listener.
	 */
	public void processMetadataKeyRequest(Document doc, MetadataListResponseListener listener, UserData queryData)
			throws Exception {
		// The wildcard matches interface elements of any namespace anywhere in the answer.
		NodeList interfaces = doc.getElementsByTagNameNS("*", "interface");
		for (int i = 0; i < interfaces.getLength(); i++) {
			UserData uData = new UserData();
			uData.setEndpoint(queryData.getFirstEndpoint());
			readInterface((Element) interfaces.item(i), uData);
			// Copying the response into the query lets the new entry be sent in a later request.
			uData.makeQueryFromResponse();
			listener.process(this, uData, doc);
		}
	}

	/**
	 * The interface of the answer's first data goes into the user data's response; then the
	 * listener gets the answer.
	 */
	public void presentDataFromResponse(Document doc, IBranonoResponse listener, UserData uData) throws Exception {
		// Only the first data element counts. With no data, or no interface found, the user data
		// is unchanged but the listener still gets the answer.
		Node data = doc.getElementsByTagNameNS(NMWG2, "data").item(0);
		Element iface = data == null ? null : findInterface(doc, ((Element) data).getAttribute("metadataIdRef"));
		if (iface != null) {
			readInterface(iface, uData);
		}
		listener.process(this, uData, doc);
	}

	/**
	 * Each element of the interface (ifAddress, hostName, ifName, direction, ...) is a response
	 * value under its name.
	 */
	protected static void readInterface(Element iface, UserData uData) {
		for (Node n = iface.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				// Local names ignore the prefix. A direction element also sets the UserData's
				// direction field through setResponse.
				uData.setResponse(n.getLocalName(), n.getTextContent().trim());
			}
		}
	}

	/**
	 * @return the interface of the metadata with the id, or of the metadata its subject refers to;
	 *         null when there is none
	 */
	static Element findInterface(Document doc, String metadataId) {
		NodeList metadata = doc.getElementsByTagNameNS(NMWG2, "metadata");
		for (int i = 0; i < metadata.getLength(); i++) {
			Element m = (Element) metadata.item(i);
			if (m.getAttribute("id").equals(metadataId)) {
				NodeList interfaces = m.getElementsByTagNameNS("*", "interface");
				// An interface inside the metadata wins. Otherwise the first subject's
				// metadataIdRef is followed, which leads from select metadata to the interface
				// metadata.
				if (interfaces.getLength() > 0) {
					return (Element) interfaces.item(0);
				}
				NodeList subjects = m.getElementsByTagNameNS("*", "subject");
				return subjects.getLength() == 0 ? null : findInterface(doc, ((Element) subjects.item(0)).getAttribute("metadataIdRef"));
			}
		}
		return null;
	}

	/**
	 * @return the text of the element's first child of the local name, NULL_DATA when there is none
	 */
	static String childText(Element parent, String localName) {
		// Descendants at any depth count, not only direct children.
		NodeList children = parent.getElementsByTagNameNS("*", localName);
		return children.getLength() == 0 ? AbstractUserData.NULL_DATA : children.item(0).getTextContent().trim();
	}
}
