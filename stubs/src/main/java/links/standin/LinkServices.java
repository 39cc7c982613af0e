/*
 * Stands in for the services that the client's Links and link status tabs ask, which no registry
 * serves: a measurement archive of interface utilization (nmwg MetadataKeyRequest and
 * SetupDataRequest with a select of startTime and endTime), of link states (eventType
 * Link.Status) and of the topology (eventType Topology), all SOAP over HTTP; the geo-IP web page
 * (/geoip?IP=<address>); and a DNS server with LOC records, on UDP. Everything comes from one data
 * file and is served on one loopback port number (HTTP on TCP, DNS on UDP).
 */
package links.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.LOCRecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import com.sun.net.httpserver.HttpExchange;

import standin.LoopbackSoapService;

/**
 * Usage: LinkServices [port [data file]] (defaults: 8095, stubs/link-services.txt). The data file
 * has one record a line, its kind and then <code>key=value</code> fields; '#' starts a comment
 * line. The kinds:
 * <ul>
 * <li><code>interface</code>: an interface the archive knows; its fields (ifAddress, direction,
 * capacity in bit/s, hostName, ...) are its metadata;
 * <li><code>utilization ifAddress= direction= step= values=v1,v2,...</code>: its utilization in
 * bytes/s, one value every step seconds; the values repeat, laid end to end from 1970, so any
 * period asked for has data;
 * <li><code>node</code>, <code>port id= node=</code>, <code>link</code>, <code>path</code>: the
 * topology; a field becomes a child element (a path lists its links in linkRef fields);
 * <li><code>status link= timeValue= stateOper= stateAdmin=</code>: a link's state from that time
 * on;
 * <li><code>geoip address= latitude= longitude=</code>: the geo-IP page's answers;
 * <li><code>loc name= latitude= longitude=</code>: the DNS LOC records.
 * </ul>
 */
public class LinkServices extends LoopbackSoapService {

	static final String NMWGT = "http://ggf.org/ns/nmwg/topology/2.0/";
	static final String NETUTIL = "http://ggf.org/ns/nmwg/characteristic/utilization/2.0/";
	static final String SELECT = "http://ggf.org/ns/nmwg/ops/select/2.0/";
	static final String NMTOPO = "http://ggf.org/ns/nmwg/topology/base/3.0/";

	/** the records by kind; a record is its fields in order, each {key, value} */
	private final Map<String, List<List<String[]>>> records = new HashMap<String, List<List<String[]>>>();
	private DatagramSocket dns;

	public LinkServices(File data) throws IOException {
		super(true, 200);
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] words = line.trim().split("\\s+");
				if (words[0].isEmpty() || words[0].startsWith("#")) {
					continue;
				}
				List<String[]> record = new ArrayList<String[]>();
				for (int i = 1; i < words.length; i++) {
					record.add(words[i].split("=", 2));
				}
				records.computeIfAbsent(words[0], k -> new ArrayList<List<String[]>>()).add(record);
			}
		}
	}

	/**
	 * @param port the loopback port (TCP for HTTP, UDP for DNS), 0 for a free one
	 * @return the port listened on
	 */
	public int start(int port) throws IOException {
		port = super.start(port);
		dns = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread dnsThread = new Thread(this::serveDns, "LOC records");
		dnsThread.setDaemon(true);
		dnsThread.start();
		return port;
	}

	public void stop() {
		super.stop();
		dns.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
		File data = new File(args.length > 1 ? args[1] : "stubs/link-services.txt");
		port = new LinkServices(data).start(port);
		System.out.println("Link services stand-in: data from " + data + "; archive http://localhost:" + port
				+ "/services/MA, geo-IP page http://localhost:" + port + "/geoip?IP=, DNS LOC records on UDP 127.0.0.1:" + port);
	}

	private List<List<String[]>> records(String kind) {
		return records.getOrDefault(kind, new ArrayList<List<String[]>>());
	}

	private static String get(List<String[]> record, String key) {
		for (String[] field : record) {
			if (field[0].equals(key)) {
				return field.length > 1 ? field[1] : "";
			}
		}
		return null;
	}

	private List<String[]> find(String kind, String... keyValues) {
		for (List<String[]> record : records(kind)) {
			boolean match = true;
			for (int i = 0; i < keyValues.length; i += 2) {
				match &= keyValues[i + 1] != null && keyValues[i + 1].equalsIgnoreCase(get(record, keyValues[i]));
			}
			if (match) {
				return record;
			}
		}
		return null;
	}

	public void handle(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().startsWith("/geoip")) {
			reply(exchange, 200, "text/html; charset=utf-8",
					geoIpPage(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
		} else {
			super.handle(exchange);
		}
	}

	protected Document error(Exception x) {
		Document answer = newMessage("ErrorResponse", null);
		error(answer.getDocumentElement(), "0", String.valueOf(x));
		return answer;
	}

	/**
	 * The answer to the request's nmwg message: each data element of the message is answered for
	 * its metadata's eventType.
	 */
	protected Document answer(Document soap) throws Exception {
		Element request = (Element) soap.getElementsByTagNameNS(NMWG, "message").item(0);
		String type = request.getAttribute("type");
		Document doc = newMessage(type.replace("Request", "Response"), request.getAttribute("id"));
		Element message = doc.getDocumentElement();
		Map<String, Element> metadata = new HashMap<String, Element>();
		for (Element m : children(request, "metadata")) {
			metadata.put(m.getAttribute("id"), m);
		}
		for (Element data : children(request, "data")) {
			Element meta = metadata.get(data.getAttribute("metadataIdRef"));
			String eventType = meta == null ? "" : text(meta, "eventType");
			Element subject = meta == null ? null : first(meta, "subject");
			String id = data.getAttribute("metadataIdRef");
			if (eventType.startsWith(NETUTIL.substring(0, NETUTIL.length() - 1)) && type.equals("MetadataKeyRequest")) {
				interfaces(message, subject);
			} else if (subject != null && metadata.containsKey(subject.getAttribute("metadataIdRef"))) {
				utilization(message, id, metadata.get(subject.getAttribute("metadataIdRef")), first(meta, "parameters"));
			} else if (eventType.equals("Link.Status")) {
				linkStatus(message, meta, first(subject, "link").getAttribute("id"));
			} else if (eventType.equals("Topology")) {
				topology(message, id);
			} else {
				error(message, id, "eventType not supported: " + eventType);
			}
		}
		return doc;
	}

	/** a metadata for each interface that has all the fields of the asked interface */
	private void interfaces(Element message, Element subject) {
		int n = 0;
		for (List<String[]> record : records("interface")) {
			boolean match = true;
			for (Element field : children(first(subject, "interface"), "*")) {
				match &= field.getTextContent().trim().equals(get(record, field.getLocalName()));
			}
			if (match) {
				metadata(message, "meta_" + (++n), record);
			}
		}
	}

	private Element metadata(Element message, String id, List<String[]> iface) {
		Element metadata = append(message, NMWG, "nmwg:metadata", null);
		metadata.setAttribute("id", id);
		Element anInterface = append(append(metadata, NETUTIL, "netutil:subject", null), NMWGT, "nmwgt:interface", null);
		for (String[] field : iface) {
			append(anInterface, NMWGT, "nmwgt:" + field[0], field[1]);
		}
		append(metadata, NMWG, "nmwg:eventType", NETUTIL.substring(0, NETUTIL.length() - 1));
		return metadata;
	}

	/** the samples of the asked interface in the period of the select parameters */
	private void utilization(Element message, String id, Element interfaceMetadata, Element parameters) {
		Map<String, String> values = new HashMap<String, String>();
		for (Element parameter : children(parameters, "parameter")) {
			values.put(parameter.getAttribute("name"), parameter.getTextContent().trim());
		}
		Element anInterface = first(first(interfaceMetadata, "subject"), "interface");
		String address = text(anInterface, "ifAddress"), direction = text(anInterface, "direction");
		List<String[]> iface = find("interface", "ifAddress", address, "direction", direction);
		List<String[]> series = find("utilization", "ifAddress", address, "direction", direction);
		if (iface == null || series == null || !values.containsKey("startTime") || !values.containsKey("endTime")) {
			error(message, id, "no utilization of " + address + " " + direction + " for " + values);
			return;
		}
		metadata(message, id, iface);
		Element data = data(message, id);
		long step = Long.parseLong(get(series, "step"));
		String[] samples = get(series, "values").split(",");
		long end = Long.parseLong(values.get("endTime"));
		for (long t = (Long.parseLong(values.get("startTime")) + step - 1) / step * step; t <= end; t += step) {
			Element datum = append(data, NMWG, "nmwg:datum", null);
			datum.setAttribute("timeValue", String.valueOf(t));
			datum.setAttribute("timeType", "unix");
			datum.setAttribute("value", samples[(int) (t / step % samples.length)]);
			datum.setAttribute("valueUnits", "Bps");
		}
	}

	/** the link's last state until now, as the datum's stateOper and stateAdmin */
	private void linkStatus(Element message, Element metadata, String link) {
		List<String[]> latest = null;
		long now = System.currentTimeMillis() / 1000;
		for (List<String[]> record : records("status")) {
			long time = Long.parseLong(get(record, "timeValue"));
			if (link.equals(get(record, "link")) && time <= now
					&& (latest == null || time > Long.parseLong(get(latest, "timeValue")))) {
				latest = record;
			}
		}
		String id = metadata.getAttribute("id");
		if (latest == null) {
			error(message, id, "no status of link " + link);
			return;
		}
		message.appendChild(message.getOwnerDocument().importNode(metadata, true));
		Element datum = append(data(message, id), NMWG, "nmwg:datum", null);
		datum.setAttribute("timeValue", get(latest, "timeValue"));
		datum.setAttribute("timeType", "unix");
		append(datum, NMWG, "nmwg:stateOper", get(latest, "stateOper"));
		append(datum, NMWG, "nmwg:stateAdmin", get(latest, "stateAdmin"));
	}

	private void topology(Element message, String id) {
		Element metadata = append(message, NMWG, "nmwg:metadata", null);
		metadata.setAttribute("id", id);
		append(metadata, NMWG, "nmwg:eventType", "Topology");
		Element data = data(message, id);
		for (String kind : new String[] { "node", "link", "path" }) {
			for (List<String[]> record : records(kind)) {
				Element element = topologyElement(data, kind, record);
				for (List<String[]> port : records("port")) {
					if (kind.equals("node") && get(record, "id").equals(get(port, "node"))) {
						topologyElement(element, "port", Arrays.asList(new String[][] { { "id", get(port, "id") } }));
					}
				}
			}
		}
	}

	private Element topologyElement(Element parent, String kind, List<String[]> record) {
		Element element = append(parent, NMTOPO, "nmtopo:" + kind, null);
		for (String[] field : record) {
			if (field[0].equals("id")) {
				element.setAttribute("id", field[1]);
			} else {
				append(element, NMTOPO, "nmtopo:" + field[0], field[1]);
			}
		}
		return element;
	}

	private String geoIpPage(String query) {
		String address = "";
		for (String parameter : String.valueOf(query).split("&")) {
			if (parameter.startsWith("IP=")) {
				address = URLDecoder.decode(parameter.substring(3), StandardCharsets.UTF_8);
			}
		}
		List<String[]> place = find("geoip", "address", address);
		StringBuilder page = new StringBuilder("<html><body>\n<h1>Geo IP: " + address + "</h1>\n");
		if (place == null) {
			return page.append("<p>Unknown address</p>\n</body></html>\n").toString();
		}
		page.append("<table>\n");
		for (String[] row : new String[][] { { "Latitude", "latitude" }, { "Longitude", "longitude" } }) {
			page.append("<tr>\n  <td align=\"right\"><span class=\"arial\">" + row[0] + ":</span></td>\n"
					+ "  <td align=\"left\" class=\"arial_bold\">" + get(place, row[1]) + "</td>\n</tr>\n");
		}
		return page.append("</table>\n</body></html>\n").toString();
	}

	/** answers LOC queries for the names of the loc records; other names do not exist */
	private void serveDns() {
		byte[] buffer = new byte[512];
		while (!dns.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				dns.receive(packet);
				Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
				Record question = query.getQuestion();
				Message response = new Message(query.getHeader().getID());
				// The query's RD flag is not copied into the response here, unlike a standard DNS
				// server, which copies it from the query.
				response.getHeader().setFlag(Flags.QR);
				response.getHeader().setFlag(Flags.AA);
				response.addRecord(question, Section.QUESTION);
				String name = question.getName().toString(true);
				List<String[]> loc = find("loc", "name", name);
				if (loc == null) {
					response.getHeader().setRcode(Rcode.NXDOMAIN);
				} else if (question.getType() == Type.LOC) {
					response.addRecord(new LOCRecord(question.getName(), DClass.IN, 3600,
							Double.parseDouble(get(loc, "latitude")), Double.parseDouble(get(loc, "longitude")), 0, 1, 10000, 10),
							Section.ANSWER);
				}
				byte[] wire = response.toWire();
				dns.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
			} catch (IOException x) {
				if (!dns.isClosed()) {
					System.err.println("DNS: " + x);
				}
			}
		}
	}

	private static Document newMessage(String type, String idRef) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().newDocument();
			Element message = (Element) doc.appendChild(doc.createElementNS(NMWG, "nmwg:message"));
			for (String[] ns : new String[][] { { "nmwg", NMWG }, { "nmwgt", NMWGT }, { "netutil", NETUTIL },
					{ "select", SELECT }, { "nmtopo", NMTOPO } }) {
				message.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + ns[0], ns[1]);
			}
			message.setAttribute("type", type);
			message.setAttribute("id", "response" + System.nanoTime());
			if (idRef != null && !idRef.isEmpty()) {
				message.setAttribute("messageIdRef", idRef);
			}
			return doc;
		} catch (Exception x) {
			throw new IllegalStateException(x);
		}
	}

	private static Element data(Element message, String metadataIdRef) {
		Element data = append(message, NMWG, "nmwg:data", null);
		data.setAttribute("id", "data_" + metadataIdRef);
		data.setAttribute("metadataIdRef", metadataIdRef);
		return data;
	}

	private static void error(Element message, String id, String text) {
		Element metadata = append(message, NMWG, "nmwg:metadata", null);
		metadata.setAttribute("id", "error_" + id);
		append(metadata, NMWG, "nmwg:eventType", "error.ma.query");
		append(data(message, "error_" + id), NMWG, "nmwg:datum", text);
	}

	private static Element append(Element parent, String ns, String name, String text) {
		Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(ns, name));
		if (text != null) {
			element.setTextContent(text);
		}
		return element;
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = parent == null ? null : parent.getChildNodes();
		for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element
					&& (localName.equals("*") || localName.equals(nodes.item(i).getLocalName()))) {
				elements.add((Element) nodes.item(i));
			}
		}
		return elements;
	}

	private static Element first(Element parent, String localName) {
		List<Element> elements = children(parent, localName);
		return elements.isEmpty() ? null : elements.get(0);
	}

	private static String text(Element parent, String localName) {
		Element element = first(parent, localName);
		return element == null ? "" : element.getTextContent().trim();
	}

	protected byte[] serialise(Document message) throws IOException {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soapenv:Envelope xmlns:soapenv=\"" + SOAP
				+ "\"><soapenv:Body>\n" + xml(message, true, false) + "</soapenv:Body></soapenv:Envelope>\n")
				.getBytes(StandardCharsets.UTF_8);
	}
}
