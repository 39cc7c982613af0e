/*
 * Stands in for a Hades IPPM measurement archive (the nmwg SOAP service of the Hades one-way delay
 * measurements), a server that no registry serves. It answers MetadataKeyRequests (the measured
 * pairs of measurement points) and SetupDataRequests (the delays of a pair in a period) from the
 * measurements of a CSV file, over HTTP on loopback; a request it can't serve gets an nmwg error
 * message.
 */
package hades.ma;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.LoopbackSoapService;

/**
 * Usage: HadesMeasurementArchive [port [measurements.csv]] (defaults: 8090,
 * stubs/hades-measurements.csv). Any path on the port is the service. The file has a header line
 * (src,dst,mid,packetsize,timeValue,min_delay,med_delay,max_delay), then one measurement a line,
 * delays in seconds; a timeValue of 0 or less counts seconds back from the stand-in's start.
 */
public class HadesMeasurementArchive extends LoopbackSoapService {

	static final String TOPOLOGY = "http://ggf.org/ns/nmwg/topology/2.0/";
	static final String HADES = "http://ggf.org/ns/nmwg/tools/hades/";
	static final String[] DELAYS = { "min_delay", "med_delay", "max_delay" };

	private final List<Map<String, String>> records;

	public HadesMeasurementArchive(File data) throws IOException {
		super(true, 200);
		records = csv(data, "timeValue");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		File data = new File(args.length > 1 ? args[1] : "stubs/hades-measurements.csv");
		HadesMeasurementArchive archive = new HadesMeasurementArchive(data);
		port = archive.start(port);
		System.out.println("Hades IPPM archive stand-in: " + archive.records.size() + " measurements from " + data
				+ ", listening on http://localhost:" + port + "/services/MA/HADES/GEANT");
	}

	/**
	 * The answer to the nmwg message in the request's SOAP body.
	 */
	protected Document answer(Document request) throws Exception {
		Element message = (Element) request.getElementsByTagNameNS(NMWG, "message").item(0);
		String type = message == null ? null : message.getAttribute("type");
		if ("MetadataKeyRequest".equals(type)) {
			Map<String, String> wanted = parameters(request.getDocumentElement());
			Element answer = message("MetadataKeyResponse");
			Map<String, Map<String, String>> pairs = new LinkedHashMap<String, Map<String, String>>();
			for (Map<String, String> record : records) {
				if (matches(record, wanted, false)) {
					pairs.put(record.get("src") + " " + record.get("dst") + " " + record.get("mid"), record);
				}
			}
			int n = 0;
			for (Map<String, String> pair : pairs.values()) {
				metadata(answer, "meta" + (++n), pair);
			}
			return answer.getOwnerDocument();
		} else if ("SetupDataRequest".equals(type)) {
			Element answer = message("SetupDataResponse");
			NodeList datas = message.getElementsByTagNameNS(NMWG, "data");
			for (int i = 0; i < datas.getLength(); i++) {
				String id = ((Element) datas.item(i)).getAttribute("metadataIdRef");
				Map<String, String> wanted = parameters(metadata(request, id));
				if (!wanted.containsKey("src") || !wanted.containsKey("dst")) {
					throw new Exception("metadata " + id + " names no endpoint pair");
				}
				metadata(answer, id, wanted);
				Element data = (Element) answer.appendChild(answer.getOwnerDocument().createElementNS(NMWG, "nmwg:data"));
				data.setAttribute("id", "data" + (i + 1));
				data.setAttribute("metadataIdRef", id);
				for (Map<String, String> record : records) {
					if (matches(record, wanted, true)) {
						Element datum = (Element) data.appendChild(data.getOwnerDocument().createElementNS(HADES, "datum"));
						datum.setAttribute("timeValue", record.get("timeValue"));
						for (String delay : DELAYS) {
							datum.setAttribute(delay, record.get(delay));
						}
					}
				}
			}
			return answer.getOwnerDocument();
		}
		throw new Exception("message type not supported: " + type);
	}

	/**
	 * Whether the measurement is of the pair, mid and packet size asked for (each when asked), and,
	 * with inPeriod, lies between startTime and endTime.
	 */
	private static boolean matches(Map<String, String> record, Map<String, String> wanted, boolean inPeriod) {
		for (String key : new String[] { "src", "dst", "mid", "packetsize" }) {
			if (wanted.containsKey(key) && !wanted.get(key).equals(record.get(key))) {
				return false;
			}
		}
		if (inPeriod) {
			long time = Long.parseLong(record.get("timeValue"));
			return time >= Long.parseLong(wanted.get("startTime")) && time <= Long.parseLong(wanted.get("endTime"));
		}
		return true;
	}

	/**
	 * @return the request's metadata of the id; an exception when there is none
	 */
	private static Element metadata(Document request, String id) throws Exception {
		NodeList metadata = request.getElementsByTagNameNS(NMWG, "metadata");
		for (int i = 0; i < metadata.getLength(); i++) {
			if (((Element) metadata.item(i)).getAttribute("id").equals(id)) {
				return (Element) metadata.item(i);
			}
		}
		throw new Exception("no metadata " + id + " in the request");
	}

	/**
	 * The endpoint pair's names (src, dst, when not empty) and the parameters (value attribute or
	 * text) of the element, and of the metadata it and its subjects refer to.
	 */
	private static Map<String, String> parameters(Element e) throws Exception {
		Map<String, String> wanted = new HashMap<String, String>();
		List<Element> chain = new ArrayList<Element>();
		chain.add(e);
		for (int i = 0; i < chain.size(); i++) {
			Element m = chain.get(i);
			List<Element> refs = new ArrayList<Element>();
			refs.add(m);
			NodeList subjects = m.getElementsByTagNameNS("*", "subject");
			for (int j = 0; j < subjects.getLength(); j++) {
				refs.add((Element) subjects.item(j));
			}
			for (Element r : refs) {
				if (r.hasAttribute("metadataIdRef") && chain.size() < 10) {
					chain.add(metadata(e.getOwnerDocument(), r.getAttribute("metadataIdRef")));
				}
			}
			for (String end : new String[] { "src", "dst" }) {
				NodeList nodes = m.getElementsByTagNameNS(TOPOLOGY, end);
				if (nodes.getLength() > 0 && !((Element) nodes.item(0)).getAttribute("value").isEmpty()) {
					wanted.put(end, ((Element) nodes.item(0)).getAttribute("value"));
				}
			}
			NodeList nodes = m.getElementsByTagNameNS(NMWG, "parameter");
			for (int j = 0; j < nodes.getLength(); j++) {
				Element p = (Element) nodes.item(j);
				wanted.put(p.getAttribute("name"), p.hasAttribute("value") ? p.getAttribute("value") : p.getTextContent().trim());
			}
		}
		return wanted;
	}

	/**
	 * Appends a metadata of the pair: its endpoint pair, its parameters mid and packetsize (and the
	 * period, when asked for one) and the Hades event type.
	 */
	private static void metadata(Element message, String id, Map<String, String> pair) {
		Document doc = message.getOwnerDocument();
		Element metadata = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:metadata"));
		metadata.setAttribute("id", id);
		Element subject = (Element) metadata.appendChild(doc.createElementNS(HADES, "hades:subject"));
		Element endPointPair = (Element) subject.appendChild(doc.createElementNS(TOPOLOGY, "nmwgt:endPointPair"));
		for (String end : new String[] { "src", "dst" }) {
			Element e = (Element) endPointPair.appendChild(doc.createElementNS(TOPOLOGY, "nmwgt:" + end));
			e.setAttribute("type", "IFname");
			e.setAttribute("value", pair.get(end));
		}
		Element parameters = (Element) metadata.appendChild(doc.createElementNS(HADES, "hades:parameters"));
		for (String name : new String[] { "mid", "packetsize", "startTime", "endTime" }) {
			if (pair.containsKey(name)) {
				Element p = (Element) parameters.appendChild(doc.createElementNS(NMWG, "nmwg:parameter"));
				p.setAttribute("name", name);
				p.setAttribute("value", pair.get(name));
			}
		}
		metadata.appendChild(doc.createElementNS(NMWG, "nmwg:eventType")).setTextContent(HADES);
	}

	/**
	 * A SOAP envelope with an nmwg message of the type.
	 * 
	 * @return the message element
	 */
	private static Element message(String type) {
		return nmwgMessage(type, "nmwg", NMWG, "nmwgt", TOPOLOGY, "hades", HADES, "nmwgr", RESULT);
	}

	protected Document error(Exception x) {
		Element message = message("ErrorResponse");
		Document doc = message.getOwnerDocument();
		Element metadata = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:metadata"));
		metadata.setAttribute("id", "meta1");
		metadata.appendChild(doc.createElementNS(NMWG, "nmwg:eventType")).setTextContent("error.hades.ma");
		Element data = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:data"));
		data.setAttribute("id", "data1");
		data.setAttribute("metadataIdRef", "meta1");
		data.appendChild(doc.createElementNS(RESULT, "nmwgr:datum")).setTextContent(String.valueOf(x.getMessage()));
		return doc;
	}
}
