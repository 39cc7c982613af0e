/*
 * Stands in for the branoNo authentication service, a SOAP server that no registry serves, to
 * which UbCSaslTest sends its AuthNEERequest. Over HTTP on loopback it checks the request's
 * WS-Security signature with WSS4J, against the certificate that the request carries, and answers
 * an AuthNEEResponse naming the certificate's subject; a request it can't take gets a SOAP fault.
 */
package org.branono.standin;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.apache.ws.security.SOAPConstants;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.util.WSSecurityUtil;
import org.branono.base.auxiliary.components.authn.DynamicCrypto;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import standin.LoopbackSoapService;

/**
 * Usage: AuthService [port] (default 8085). Any path on the port is the service.
 */
public class AuthService extends LoopbackSoapService {

	public AuthService() {
		super(false, 500);
	}

	public static void main(String[] args) throws IOException {
		int port = new AuthService().start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
		System.out.println("Authentication service stand-in listening on http://localhost:" + port + "/");
	}

	/**
	 * Checks the signature in the request's security header (the one for the actor it names) and
	 * answers the AuthNEERequest in its body.
	 */
	protected Document answer(Document request) throws Exception {
		Element security = (Element) request.getElementsByTagNameNS(WSConstants.WSSE_NS, WSConstants.WSSE_LN).item(0);
		if (security == null) {
			throw new Exception("the request has no WS-Security header");
		}
		SOAPConstants soap = WSSecurityUtil.getSOAPConstants(request.getDocumentElement());
		String actor = security.getAttributeNS(soap.getEnvelopeURI(), soap.getRoleAttributeQName().getLocalPart());
		X509Certificate signer = null;
		for (Object result : new WSSecurityEngine().processSecurityHeader(request, actor.isEmpty() ? null : actor, null,
				new DynamicCrypto())) {
			if (((WSSecurityEngineResult) result).getAction() == WSConstants.SIGN) {
				signer = ((WSSecurityEngineResult) result).getCertificate();
			}
		}
		if (signer == null) {
			throw new Exception("the request is not signed");
		}
		Element message = (Element) request.getElementsByTagNameNS(NMWG, "message").item(0);
		if (message == null || !message.getAttribute("type").equals("AuthNEERequest")) {
			throw new Exception("the request is not an AuthNEERequest");
		}
		Element data = response(message.getAttribute("id"));
		data.appendChild(data.getOwnerDocument().createElementNS(RESULT, "nmwgr:datum"))
				.setTextContent(signer.getSubjectX500Principal().getName());
		return data.getOwnerDocument();
	}

	/**
	 * @return the data element of a new AuthNEEResponse, in a SOAP envelope
	 */
	private static Element response(String requestId) {
		Element message = nmwgMessage("AuthNEEResponse", "nmwg", NMWG, "nmwgr", RESULT);
		Document doc = message.getOwnerDocument();
		message.setAttribute("messageIdRef", requestId);
		Element metadata = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:metadata"));
		metadata.setAttribute("id", "meta1");
		Element data = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:data"));
		data.setAttribute("id", "data1");
		data.setAttribute("metadataIdRef", "meta1");
		return data;
	}
}
