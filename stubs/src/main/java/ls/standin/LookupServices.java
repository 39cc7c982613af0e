/*
 * Stands in for the lookup services that the lookup-service client (org.branono.ri.lsclient) asks,
 * servers that no registry serves: a global lookup service and home lookup services, each under a
 * path of one loopback port, nmwg over SOAP. Every one of them answers discovery requests (which of
 * them are authoritative for the domains, addresses, event types and service types asked) and
 * query requests (the services registered at it that match, with their measurement metadata), from
 * one data file; a query without a match answers error.ls.query.empty_results, and what it can't
 * serve gets an nmwg error message.
 */
package ls.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;

import standin.LoopbackSoapService;

/**
 * Usage: LookupServices [port [data file]] (defaults: 8099, stubs/lookup-services.txt). The data
 * file has one record a line, its kind and then <code>key=value</code> fields (lists
 * comma-separated); '#' starts a comment line. The kinds:
 * <ul>
 * <li><code>ls path= domains= addresses=</code>: a lookup service at the path, authoritative for
 * the domains and addresses (an address may be an IPv4 prefix <code>a.b.c.d/n</code>) and for the
 * event types and service types of the services registered at it;
 * <li><code>service ls= name= type= accessPoint= domains= addresses= eventTypes=</code>: a service
 * registered at the lookup service of the path, and what it measures.
 * </ul>
 * A request is an LSQueryRequest whose metadata has a subject (nmtb:domain, nmtb:address,
 * nmwg:eventType and psservice:serviceType elements; each kind asked must match one of its
 * elements, an nmtb:domain or nmtb:address one of either) and, as its own eventType, the discovery
 * or the query eventType.
 */
public class LookupServices extends LoopbackSoapService {

	static final String PS = "http://ggf.org/ns/nmwg/tools/org/branono/service/1.0/";
	static final String NMTB = "http://ogf.org/schema/network/topology/base/20070828/";
	static final String DISCOVERY = "http://ogf.org/ns/nmwg/tools/org/branono/service/lookup/discovery/summary/2.0";
	static final String QUERY = "http://ogf.org/ns/nmwg/tools/org/branono/service/lookup/query/2.0";
	static final String[] KINDS = { "domains", "addresses", "eventTypes", "types" };

	/** the lookup services by path, each its lists: its own and its services' */
	private final Map<String, Map<String, List<String>>> lookupServices = new LinkedHashMap<String, Map<String, List<String>>>();
	/** the services, each its fields as lists */
	private final List<Map<String, List<String>>> services = new ArrayList<Map<String, List<String>>>();
	/** the path of the request being answered */
	private final ThreadLocal<String> path = new ThreadLocal<String>();
	private int port;

	public LookupServices(File data) throws IOException {
		super(true, 200);
		for (String line : lines(data)) {
			String[] words = line.trim().split("\\s+");
			Map<String, List<String>> record = new HashMap<String, List<String>>();
			for (String kind : KINDS) {
				record.put(kind, new ArrayList<String>());
			}
			for (int i = 1; i < words.length; i++) {
				String[] field = words[i].split("=", 2);
				List<String> values = new ArrayList<String>(Arrays.asList(field.length > 1 ? field[1].split(",") : new String[0]));
				record.put(field[0].equals("type") ? "types" : field[0], values);
			}
			if (words[0].equals("ls") && record.containsKey("path")) {
				lookupServices.put(record.get("path").get(0), record);
			} else if (words[0].equals("service") && record.containsKey("ls") && lookupServices.containsKey(record.get("ls").get(0))) {
				services.add(record);
				Map<String, List<String>> ls = lookupServices.get(record.get("ls").get(0));
				ls.get("eventTypes").addAll(record.get("eventTypes"));
				ls.get("types").addAll(record.get("types"));
			} else {
				throw new IOException("not an ls line, or a service line of a known ls: " + line);
			}
		}
	}

	public int start(int port) throws IOException {
		this.port = super.start(port);
		return this.port;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		File data = new File(args.length > 1 ? args[1] : "stubs/lookup-services.txt");
		LookupServices ls = new LookupServices(data);
		port = ls.start(port);
		System.out.println("Lookup-service stand-in: " + ls.services.size() + " services from " + data + ", lookup services:");
		for (String path : ls.lookupServices.keySet()) {
			System.out.println("  http://localhost:" + port + path);
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		path.set(exchange.getRequestURI().getPath());
		super.handle(exchange);
	}

	/**
	 * The answer to the LSQueryRequest in the request's SOAP body.
	 */
	protected Document answer(Document request) throws Exception {
		if (!lookupServices.containsKey(path.get())) {
			throw new Exception("no lookup service at " + path.get());
		}
		Element message = (Element) request.getElementsByTagNameNS(NMWG, "message").item(0);
		if (message == null || !message.getAttribute("type").equals("LSQueryRequest")) {
			throw new Exception("not an LSQueryRequest");
		}
		Element metadata = (Element) message.getElementsByTagNameNS(NMWG, "metadata").item(0);
		Map<String, List<String>> asked = new HashMap<String, List<String>>();
		for (String kind : KINDS) {
			asked.put(kind, new ArrayList<String>());
		}
		String eventType = null;
		for (Node n = metadata == null ? null : metadata.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getLocalName().equals("subject")) {
				subject((Element) n, asked);
			} else if (n instanceof Element && n.getLocalName().equals("eventType")) {
				eventType = n.getTextContent().trim();
			}
		}
		List<Element> found = new ArrayList<Element>();
		Document doc = body().getOwnerDocument();
		if (DISCOVERY.equals(eventType)) {
			for (Map.Entry<String, Map<String, List<String>>> ls : lookupServices.entrySet()) {
				if (matches(ls.getValue(), asked)) {
					found.add(element(doc, PS, "psservice:datum", "http://localhost:" + port + ls.getKey()));
				}
			}
		} else if (QUERY.equals(eventType)) {
			for (Map<String, List<String>> service : services) {
				if (service.get("ls").get(0).equals(path.get()) && matches(service, asked)) {
					found.add(metadata(doc, "meta" + (found.size() + 2), service));
				}
			}
		} else {
			throw new Exception("eventType not supported: " + eventType);
		}
		Element data = message(found.isEmpty() ? "error.ls.query.empty_results" : DISCOVERY.equals(eventType) ? DISCOVERY
				: "success.ls.query");
		for (Element e : found) {
			data.appendChild(data.getOwnerDocument().importNode(e, true));
		}
		return data.getOwnerDocument();
	}

	/**
	 * Adds the subject's domains, addresses, event types and service types to those asked.
	 */
	private static void subject(Element subject, Map<String, List<String>> asked) throws Exception {
		for (Node n = subject.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			String name = "{" + n.getNamespaceURI() + "}" + n.getLocalName();
			if (name.equals("{" + NMTB + "}domain") && ((Element) n).getElementsByTagNameNS(NMTB, "name").getLength() > 0) {
				asked.get("domains").add(((Element) n).getElementsByTagNameNS(NMTB, "name").item(0).getTextContent().trim());
			} else if (name.equals("{" + NMTB + "}address")) {
				asked.get("addresses").add(n.getTextContent().trim());
			} else if (name.equals("{" + NMWG + "}eventType")) {
				asked.get("eventTypes").add(n.getTextContent().trim());
			} else if (name.equals("{" + PS + "}serviceType")) {
				asked.get("types").add(n.getTextContent().trim());
			} else {
				throw new Exception("subject element not supported: " + name);
			}
		}
	}

	/**
	 * Whether the record has one of the domains or addresses asked (when any are), one of the event
	 * types asked (when any are) and one of the service types asked (when any are).
	 */
	private static boolean matches(Map<String, List<String>> record, Map<String, List<String>> asked) {
		boolean elementsAsked = !asked.get("domains").isEmpty() || !asked.get("addresses").isEmpty();
		return (!elementsAsked || any(record.get("domains"), asked.get("domains")) || any(record.get("addresses"), asked.get("addresses")))
				&& (asked.get("eventTypes").isEmpty() || any(record.get("eventTypes"), asked.get("eventTypes")))
				&& (asked.get("types").isEmpty() || any(record.get("types"), asked.get("types")));
	}

	/**
	 * Whether one of the values covers one asked: the same (ignoring case), or an IPv4 prefix
	 * a.b.c.d/n that holds the IPv4 address asked.
	 */
	private static boolean any(List<String> values, List<String> asked) {
		for (String value : values) {
			for (String a : asked) {
				int slash = value.indexOf('/');
				if (value.equalsIgnoreCase(a)) {
					return true;
				} else if (slash > 0 && ipv4(a) >= 0 && ipv4(value.substring(0, slash)) >= 0) {
					int bits = Integer.parseInt(value.substring(slash + 1));
					long mask = (0xffffffffL << (32 - bits)) & 0xffffffffL;
					if ((ipv4(value.substring(0, slash)) & mask) == (ipv4(a) & mask)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return the IPv4 address as a number, -1 when it is none
	 */
	private static long ipv4(String address) {
		String[] parts = address.split("\\.", -1);
		long value = 0;
		if (parts.length != 4) {
			return -1;
		}
		for (String part : parts) {
			if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
				return -1;
			}
			value = value * 256 + Integer.parseInt(part);
		}
		return value;
	}

	/**
	 * The measurement metadata of a service: a metadata whose subject holds the psservice:service
	 * and its domains and addresses, and its event types.
	 */
	private static Element metadata(Document doc, String id, Map<String, List<String>> service) {
		Element metadata = doc.createElementNS(NMWG, "nmwg:metadata");
		metadata.setAttribute("id", id);
		Element subject = (Element) metadata.appendChild(doc.createElementNS(NMWG, "nmwg:subject"));
		Element s = (Element) subject.appendChild(doc.createElementNS(PS, "psservice:service"));
		s.appendChild(element(doc, PS, "psservice:serviceName", String.join(",", service.get("name"))));
		s.appendChild(element(doc, PS, "psservice:serviceType", String.join(",", service.get("types"))));
		s.appendChild(element(doc, PS, "psservice:accessPoint", String.join(",", service.get("accessPoint"))));
		for (String domain : service.get("domains")) {
			Element d = (Element) subject.appendChild(doc.createElementNS(NMTB, "nmtb:domain"));
			((Element) d.appendChild(element(doc, NMTB, "nmtb:name", domain))).setAttribute("type", "dns");
		}
		for (String address : service.get("addresses")) {
			((Element) subject.appendChild(element(doc, NMTB, "nmtb:address", address))).setAttribute("type", ipv4(address) >= 0 ? "ipv4" : "ipv6");
		}
		for (String eventType : service.get("eventTypes")) {
			metadata.appendChild(element(doc, NMWG, "nmwg:eventType", eventType));
		}
		return metadata;
	}

	private static Element element(Document doc, String namespace, String name, String text) {
		Element e = doc.createElementNS(namespace, name);
		e.setTextContent(text);
		return e;
	}

	/**
	 * A SOAP envelope with an LSQueryResponse: metadata meta1 of the eventType, and its data.
	 * 
	 * @return the data element
	 */
	private static Element message(String eventType) {
		Element message = nmwgMessage("LSQueryResponse", "nmwg", NMWG, "psservice", PS, "nmtb", NMTB, "nmwgr", RESULT);
		Document doc = message.getOwnerDocument();
		Element metadata = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:metadata"));
		metadata.setAttribute("id", "meta1");
		metadata.appendChild(element(doc, NMWG, "nmwg:eventType", eventType));
		Element data = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:data"));
		data.setAttribute("id", "data1");
		data.setAttribute("metadataIdRef", "meta1");
		return data;
	}

	protected Document error(Exception x) {
		Element data = message("error.ls.query.ls_error");
		data.appendChild(element(data.getOwnerDocument(), RESULT, "nmwgr:datum", String.valueOf(x.getMessage())));
		return data.getOwnerDocument();
	}
}
