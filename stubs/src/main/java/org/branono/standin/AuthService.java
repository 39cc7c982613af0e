/*
 * Stands in for the branoNo authentication service, a SOAP server that no registry serves, to
 * which UbCSaslTest sends its AuthNEERequest. Over HTTP on loopback it checks the request's
 * WS-Security signature with WSS4J, against the certificate that the request carries, and answers
 * an AuthNEEResponse naming the certificate's subject; a request it can't take gets a SOAP fault.
 */
package org.branono.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ws.security.SOAPConstants;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.util.WSSecurityUtil;
import org.branono.base.auxiliary.components.authn.DynamicCrypto;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: AuthService [port] (default 8085). Any path on the port is the service.
 */
public class AuthService implements HttpHandler {

	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String NMWG = "http://ggf.org/ns/nmwg/base/2.0/";
	static final String RESULT = "http://ggf.org/ns/nmwg/result/2.0/";

	private HttpServer server;

	/**
	 * @param port the loopback port, 0 for a free one
	 * @return the port listened on
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = new AuthService().start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
		System.out.println("Authentication service stand-in listening on http://localhost:" + port + "/");
	}

	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Document answer;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			answer = answer(factory.newDocumentBuilder().parse(exchange.getRequestBody()));
		} catch (Exception x) {
			status = 500;
			answer = fault(String.valueOf(x.getMessage()));
		}
		StringWriter w = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(w));
		} catch (Exception x) {
			throw new IOException(x);
		}
		byte[] bytes = w.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Checks the signature in the request's security header (the one for the actor it names) and
	 * answers the AuthNEERequest in its body.
	 */
	Document answer(Document request) throws Exception {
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
	 * @return the body of a new SOAP envelope
	 */
	private static Element body() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().newDocument();
		Element envelope = (Element) doc.appendChild(doc.createElementNS(SOAP, "soapenv:Envelope"));
		return (Element) envelope.appendChild(doc.createElementNS(SOAP, "soapenv:Body"));
	}

	/**
	 * @return the data element of a new AuthNEEResponse, in a SOAP envelope
	 */
	private static Element response(String requestId) throws Exception {
		Element body = body();
		Document doc = body.getOwnerDocument();
		Element message = (Element) body.appendChild(doc.createElementNS(NMWG, "nmwg:message"));
		message.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:nmwg", NMWG);
		message.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:nmwgr", RESULT);
		message.setAttribute("type", "AuthNEEResponse");
		message.setAttribute("id", "response1");
		message.setAttribute("messageIdRef", requestId);
		Element metadata = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:metadata"));
		metadata.setAttribute("id", "meta1");
		Element data = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:data"));
		data.setAttribute("id", "data1");
		data.setAttribute("metadataIdRef", "meta1");
		return data;
	}

	private static Document fault(String text) {
		try {
			Element body = body();
			Element fault = (Element) body.appendChild(body.getOwnerDocument().createElementNS(SOAP, "soapenv:Fault"));
			fault.appendChild(body.getOwnerDocument().createElement("faultcode")).setTextContent("soapenv:Client");
			fault.appendChild(body.getOwnerDocument().createElement("faultstring")).setTextContent(text);
			return body.getOwnerDocument();
		} catch (Exception x) {
			throw new IllegalStateException(x);
		}
	}
}
