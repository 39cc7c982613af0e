package org.branono.client.base.requests.authService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An nmwg message of type AuthNEERequest: one metadata element and the data element that refers
 * to it. It carries nothing else; the signature over it tells who asks.
 * 
 * <pre>
 * &lt;nmwg:message xmlns:nmwg="http://ggf.org/ns/nmwg/base/2.0/" id="..." type="AuthNEERequest"&gt;
 *   &lt;nmwg:metadata id="meta1"/&gt;
 *   &lt;nmwg:data id="data1" metadataIdRef="meta1"/&gt;
 * &lt;/nmwg:message&gt;
 * </pre>
 */
public class AuthNEERequest {

	public static final String NMWG = "http://ggf.org/ns/nmwg/base/2.0/";

	private final String id;

	public AuthNEERequest(String id) {
		this.id = id;
	}

	/**
	 * Writes the message into doc as its document element.
	 * 
	 * @param doc an empty, namespace-aware document
	 * @return doc
	 */
	public Document getDOM(Document doc) {
		// doc must not have a document element yet, since a DOM document allows only one.
		Element message = (Element) doc.appendChild(doc.createElementNS(NMWG, "nmwg:message"));
		// createElementNS records the namespace but adds no xmlns attribute, so the prefix
		// declaration is set explicitly.
		message.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:nmwg", NMWG);
		// These attributes carry no namespace.
		message.setAttribute("id", id);
		message.setAttribute("type", "AuthNEERequest");
		Element metadata = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:metadata"));
		metadata.setAttribute("id", "meta1");
		Element data = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:data"));
		data.setAttribute("id", "data1");
		// This must equal the metadata element's id, "meta1".
		data.setAttribute("metadataIdRef", "meta1");
		return doc;
	}
}
