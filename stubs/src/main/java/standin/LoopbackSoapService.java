/*
 * The common part of the stand-ins in stubs/ that answer SOAP requests over HTTP on loopback (the
 * FlowSA and Hades archives, the IMF real-time service, the Looking Glass measurement point, the
 * link services and the authentication service); it stands in for nothing itself. It starts and
 * stops the HTTP server, answers a request by parsing it, asking the stand-in for the answer (or
 * the error answer) and writing that as text/xml, builds SOAP envelopes, nmwg messages and SOAP
 * faults, and reads the stand-ins' data files.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in's HTTP server on loopback; any path on its port is the service.
 */
public abstract class LoopbackSoapService implements HttpHandler {

	protected static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	protected static final String NMWG = "http://ggf.org/ns/nmwg/base/2.0/";
	protected static final String RESULT = "http://ggf.org/ns/nmwg/result/2.0/";

	private final boolean indent;
	private final int errorStatus;
	private HttpServer server;

	/**
	 * @param indent whether the answers are written indented
	 * @param errorStatus the HTTP status of the error answers
	 */
	protected LoopbackSoapService(boolean indent, int errorStatus) {
		this.indent = indent;
		this.errorStatus = errorStatus;
	}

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

	/**
	 * The answer to the request (parsed namespace-aware); an exception gets the error answer.
	 */
	protected abstract Document answer(Document request) throws Exception;

	/**
	 * The answer to a request that could not be parsed or answered: here a SOAP fault with the
	 * exception's message.
	 */
	protected Document error(Exception x) {
		return fault(String.valueOf(x.getMessage()));
	}

	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Document answer;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			answer = answer(factory.newDocumentBuilder().parse(exchange.getRequestBody()));
		} catch (Exception x) {
			status = errorStatus;
			answer = error(x);
		}
		reply(exchange, status, "text/xml; charset=utf-8", serialise(answer));
	}

	/**
	 * @return the answer as it is sent
	 */
	protected byte[] serialise(Document answer) throws IOException {
		return xml(answer, indent, true).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * @param indent whether to indent by two spaces
	 * @param declaration whether to begin with an XML declaration
	 */
	protected static String xml(Node node, boolean indent, boolean declaration) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			if (!declaration) {
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			}
			if (indent) {
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (Exception x) {
			throw new IOException(x);
		}
	}

	protected static void reply(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * @return the body of a new SOAP envelope
	 */
	protected static Element body() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc;
		try {
			doc = factory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException x) {
			throw new IllegalStateException(x);
		}
		Element envelope = (Element) doc.appendChild(doc.createElementNS(SOAP, "soapenv:Envelope"));
		return (Element) envelope.appendChild(doc.createElementNS(SOAP, "soapenv:Body"));
	}

	/**
	 * @param namespaces prefix and namespace, for each namespace the message declares
	 * @return a new SOAP envelope's nmwg message of the type, id response1
	 */
	protected static Element nmwgMessage(String type, String... namespaces) {
		Element body = body();
		Element message = (Element) body.appendChild(body.getOwnerDocument().createElementNS(NMWG, "nmwg:message"));
		for (int i = 0; i < namespaces.length; i += 2) {
			message.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + namespaces[i], namespaces[i + 1]);
		}
		message.setAttribute("type", type);
		message.setAttribute("id", "response1");
		return message;
	}

	/**
	 * @return a SOAP envelope with a Client fault of the text
	 */
	protected static Document fault(String text) {
		Element body = body();
		Element fault = (Element) body.appendChild(body.getOwnerDocument().createElementNS(SOAP, "soapenv:Fault"));
		fault.appendChild(body.getOwnerDocument().createElement("faultcode")).setTextContent("soapenv:Client");
		fault.appendChild(body.getOwnerDocument().createElement("faultstring")).setTextContent(text);
		return body.getOwnerDocument();
	}

	/**
	 * @return the file's lines (UTF-8), but for empty ones and those starting with '#'
	 */
	protected static List<String> lines(File data) throws IOException {
		List<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	/**
	 * The records of a CSV file: a header line of field names, then one record a line (values
	 * trimmed); a time field of 0 or less counts seconds back from now.
	 * 
	 * @param time the time field, or null
	 */
	protected static List<Map<String, String>> csv(File data, String time) throws IOException {
		long now = System.currentTimeMillis() / 1000;
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		String[] header = null;
		for (String line : lines(data)) {
			String[] values = line.split(",", -1);
			if (header == null) {
				header = values;
				continue;
			}
			Map<String, String> record = new HashMap<String, String>();
			for (int i = 0; i < header.length; i++) {
				record.put(header[i].trim(), values[i].trim());
			}
			if (time != null) {
				long t = Long.parseLong(record.get(time));
				record.put(time, String.valueOf(t > 0 ? t : now + t));
			}
			records.add(record);
		}
		return records;
	}
}
