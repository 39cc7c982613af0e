package org.branono.perfsonarui.ippm;

import javax.xml.parsers.DocumentBuilderFactory;

import org.branono.perfsonarui.AbstractMARequest;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.plugins.IBranonoResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Requests to a Hades IPPM measurement archive: the measurements (pairs of measurement points)
 * it has in a period (MetadataKeyRequest), and the data of one measurement in a period
 * (SetupDataRequest, from the user data's src, dst, mid, startTime and endTime). In answers,
 * each measurement's endpoint pair and parameters become response values of a user data.
 */
public class IPPMRequest extends AbstractMARequest {

	public static final String HADES = "http://ggf.org/ns/nmwg/tools/hades/";
	public static final String TOPOLOGY = "http://ggf.org/ns/nmwg/topology/2.0/";
	public static final String SELECT = "http://ggf.org/ns/nmwg/ops/select/2.0/";

	/**
	 * The values a datum of a Hades answer holds, grouped as they are charted together: one-way
	 * delays (seconds), jitter (seconds), lost packets.
	 */
	public static String[][] measurements = { { "min_delay", "med_delay", "max_delay" }, { "ipdv_jitter" }, { "loss" } };

	/**
	 * @param timeout the milliseconds to wait for an answer, 0 for no limit
	 */
	public IPPMRequest(int timeout) {
		// timeout is the superclass's field.
		this.timeout = timeout;
	}

	@Override
	public String getRequestType() {
		return "ippm";
	}

	@Override
	public String getMessageNamespace() {
		return NMWG2;
	}

	@Override
	public String[] getNamespaces() {
		return new String[] { NMWG2, TOPOLOGY, HADES, SELECT };
	}

	@Override
	public Document createRequest(IUserData uData, String messageType) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().newDocument();
		// With the document as parent, the message becomes the document element.
		Element message = append(doc, NMWG2, "nmwg:message", null);
		message.setAttribute("type", messageType);
		Element meta1 = append(message, NMWG2, "nmwg:metadata", "meta1");
		Element meta2;
		// meta1 asks for every Hades endpoint pair, since the endPointPair is empty. meta2 selects
		// the period from meta1's result.
		if ("MetadataKeyRequest".equals(messageType)) {
			message.setAttribute("id", "id1");
			append(meta1, NMWG2, "nmwg:eventType", null).setTextContent(HADES);
			append(append(meta1, HADES, "hades:subject", "subject1"), TOPOLOGY, "nmwgt:endPointPair", null);
			meta2 = append(message, NMWG2, "nmwg:metadata", "meta2");
			// The ids "meta1", "meta2" and "data1" are cross-referenced by metadataIdRef, so they
			// must stay as set.
			meta2.setAttribute("metadataIdRef", "meta1");
			append(meta2, SELECT, "select:subject", "subject2");
			appendPeriod(append(meta2, SELECT, "select:parameters", "param1"), uData);
			append(meta2, NMWG2, "nmwg:eventType", null).setTextContent("http://ggf.org/ns/nmwg/ops/select/");
		} else if ("SetupDataRequest".equals(messageType)) {
			message.setAttribute("id", "id");
			Element pair = append(append(meta1, HADES, "hades:subject", "subject1"), TOPOLOGY, "nmwgt:endPointPair", null);
			for (String end : new String[] { "src", "dst" }) {
				Element e = append(pair, TOPOLOGY, "nmwgt:" + end, null);
				// Both ends are sent as interface names taken from the user data's src and dst
				// queries.
				e.setAttribute("type", "IFname");
				e.setAttribute("value", uData.getQuery(end));
			}
			Element parameters = append(meta1, HADES, "hades:parameters", "params1");
			// When mid is NULL_DATA, no mid parameter is sent and the request names only the pair.
			if (!AbstractUserData.NULL_DATA.equals(uData.getQuery("mid"))) {
				Element mid = append(parameters, NMWG2, "nmwg:parameter", null);
				mid.setAttribute("name", "mid");
				mid.setAttribute("value", uData.getQuery("mid"));
			}
			append(meta1, NMWG2, "nmwg:eventType", null).setTextContent(HADES);
			meta2 = append(message, NMWG2, "nmwg:metadata", "meta2");
			// Here the reference to meta1 sits on select:subject, not on meta2 itself as in
			// MetadataKeyRequest.
			append(meta2, SELECT, "select:subject", "subject2").setAttribute("metadataIdRef", "meta1");
			append(meta2, NMWG2, "nmwg:eventType", null).setTextContent("http://ggf.org/ns/nmwg/ops/select/");
			appendPeriod(append(meta2, SELECT, "select:parameters", "param2"), uData);
		} else {
			throw new Exception("Unknown message type! " + messageType);
		}
		// In both message types the data element points to meta2, the selection by period.
		append(message, NMWG2, "nmwg:data", "data1").setAttribute("metadataIdRef", "meta2");
		return doc;
	}

	/**
	 * Appends a new element, with the id unless it is null.
	 */
	protected static Element append(Node parent, String namespace, String name, String id) {
		// A Document has no owner document, so it is used directly when it is the parent.
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		// The prefix in name, e.g. "nmwg:metadata", becomes the element's qualified name.
		Element e = (Element) parent.appendChild(doc.createElementNS(namespace, name));
		if (id != null) {
			e.setAttribute("id", id);
		}
		return e;
	}

	protected static void appendPeriod(Element parameters, IUserData uData) {
		// startTime and endTime go into the text content, not into a value attribute.
		for (String name : new String[] { AbstractUserData.START_TIME, AbstractUserData.END_TIME }) {
			Element p = append(parameters, NMWG2, "nmwg:parameter", null);
			p.setAttribute("name", name);
			p.setTextContent(uData.getQuery(name));
		}
	}

	@Override
	public Document createRequest(MAEndpoint endpoint, MetaDataList metaDataList, String messageType) throws Exception {
		throw new Exception("Unknown message type! " + messageType);
	}

	/**
	 * An answer to a MetadataKeyRequest gives the listener a new IPPMUserData (of the user data's
	 * archive) for each measurement; an answer to a SetupDataRequest puts the metadata into the
	 * user data's response and gives the listener the user data.
	 */
	@Override
	public void process(IUserData uData, Document doc, IBranonoResponse listener) throws Exception {
		// The search covers the whole tree, so nested metadata elements are read too.
		NodeList metadata = doc.getElementsByTagNameNS(NMWG2, "metadata");
		// Any type other than MetadataKeyResponse, including an error answer, takes the
		// SetupDataRequest path.
		if ("MetadataKeyResponse".equals(doc.getDocumentElement().getAttribute("type"))) {
			for (int i = 0; i < metadata.getLength(); i++) {
				IPPMUserData measurement = new IPPMUserData();
				// Each new measurement takes the asking user data's first endpoint as its archive.
				measurement.setEndpoint(uData.getEndpoints().get(0));
				readMetadata((Element) metadata.item(i), measurement);
				listener.process(this, measurement, doc);
			}
		} else {
			// All metadata are read into one user data, so a later parameter of the same name
			// overwrites an earlier one.
			for (int i = 0; i < metadata.getLength(); i++) {
				readMetadata((Element) metadata.item(i), uData);
			}
			listener.process(this, uData, doc);
		}
	}

	/**
	 * The endpoint pair's names (src, dst) and every parameter (its value attribute, else its
	 * text) become response values.
	 */
	protected static void readMetadata(Element metadata, IUserData uData) {
		for (String end : new String[] { "src", "dst" }) {
			NodeList e = metadata.getElementsByTagNameNS(TOPOLOGY, end);
			// A missing end leaves any earlier value of that key unchanged.
			if (e.getLength() > 0) {
				uData.setResponse(end, ((Element) e.item(0)).getAttribute("value"));
			}
		}
		NodeList parameters = metadata.getElementsByTagNameNS(NMWG2, "parameter");
		for (int i = 0; i < parameters.getLength(); i++) {
			Element p = (Element) parameters.item(i);
			// The value attribute wins over the text; the text is trimmed of the whitespace around
			// it.
			uData.setResponse(p.getAttribute("name"), p.hasAttribute("value") ? p.getAttribute("value") : p.getTextContent().trim());
		}
	}
}
