/*
 * Stands in for the IMF real-time service (IMFRealTime, the nmwg SOAP service that reads the
 * optical power and bit error rates of the ports of optical devices), a server that no registry
 * serves; the devices are not rebuilt. It answers the IMF playground's SetupDataRequests (the
 * readings of a port in a period) and MeasurementRequests (the port's latest reading) from the
 * readings of a CSV file, over HTTP on loopback; a request it can't serve gets an nmwg error
 * message.
 */
package imf.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.LoopbackSoapService;

/**
 * Usage: IMFRealTimeService [port [readings.csv]] (defaults: 9989, stubs/imf-readings.csv). Any
 * path on the port is the service. The file has a header line
 * (device,hostName,port,montype,timeValue,value), then one reading a line: the port is
 * chassis:slot:channel (INFINERA) or the optical port (POLATIS), the montype POWER (dB), BER or
 * PREFEC-BER; a timeValue of 0 or less counts seconds back from the stand-in's start.
 */
public class IMFRealTimeService extends LoopbackSoapService {

	static final String TOPOLOGY = "http://ggf.org/ns/nmwg/topology/2.0/";
	static final String LAYER0 = "http://ggf.org/ns/nmwg/topology/layer0/2.0/";

	private final List<Map<String, String>> readings;

	public IMFRealTimeService(File data) throws IOException {
		super(true, 200);
		readings = csv(data, "timeValue");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9989;
		File data = new File(args.length > 1 ? args[1] : "stubs/imf-readings.csv");
		IMFRealTimeService service = new IMFRealTimeService(data);
		port = service.start(port);
		System.out.println("IMF real-time service stand-in: " + service.readings.size() + " readings from " + data
				+ ", listening on http://localhost:" + port + "/branoNo_PS/services/IMFRealTime");
	}

	/**
	 * The answer to the nmwg message in the request's SOAP body: the readings of the port of its
	 * subject's node, of the montype, in the period (SetupDataRequest) or the latest one
	 * (MeasurementRequest).
	 */
	protected Document answer(Document request) throws Exception {
		Element message = (Element) request.getElementsByTagNameNS(NMWG, "message").item(0);
		String type = message == null ? null : message.getAttribute("type");
		boolean realTime = "MeasurementRequest".equals(type);
		if (!realTime && !"SetupDataRequest".equals(type)) {
			throw new Exception("message type not supported: " + type);
		}
		Element node = (Element) request.getElementsByTagNameNS(TOPOLOGY, "node").item(0);
		if (node == null) {
			throw new Exception("no node in the request");
		}
		Map<String, String> wanted = new HashMap<String, String>();
		for (String name : new String[] { "device", "hostName", "montype" }) {
			wanted.put(name, text(node, TOPOLOGY, name));
		}
		NodeList channel = node.getElementsByTagNameNS(LAYER0, "opticalChannel");
		wanted.put("port", channel.getLength() > 0
				? text(node, LAYER0, "chassis") + ":" + text(node, LAYER0, "DLMslot") + ":" + text(node, LAYER0, "opticalChannel")
				: text(node, LAYER0, "opticalPort"));
		long start = Long.MIN_VALUE;
		long end = System.currentTimeMillis() / 1000;
		if (!realTime) {
			NodeList parameters = request.getElementsByTagNameNS(NMWG, "parameter");
			for (int i = 0; i < parameters.getLength(); i++) {
				Element p = (Element) parameters.item(i);
				if (p.getAttribute("name").equals("startTime")) {
					start = Long.parseLong(p.getTextContent().trim());
				} else if (p.getAttribute("name").equals("endTime")) {
					end = Long.parseLong(p.getTextContent().trim());
				}
			}
		}
		List<Map<String, String>> chosen = new ArrayList<Map<String, String>>();
		for (Map<String, String> reading : readings) {
			long time = Long.parseLong(reading.get("timeValue"));
			if (reading.get("device").equals(wanted.get("device")) && reading.get("hostName").equals(wanted.get("hostName"))
					&& reading.get("port").equals(wanted.get("port")) && reading.get("montype").equals(wanted.get("montype"))
					&& time >= start && time <= end) {
				chosen.add(reading);
			}
		}
		chosen.sort((a, b) -> Long.compare(Long.parseLong(a.get("timeValue")), Long.parseLong(b.get("timeValue"))));
		if (realTime && chosen.size() > 1) {
			chosen = chosen.subList(chosen.size() - 1, chosen.size());
		}
		String eventType = text(request.getDocumentElement(), NMWG, "eventType");
		Element data = message(realTime ? "MeasurementResponse" : "SetupDataResponse", eventType, wanted);
		for (Map<String, String> reading : chosen) {
			Element datum = (Element) data.appendChild(data.getOwnerDocument().createElementNS(NMWG, "nmwg:datum"));
			datum.setAttribute("timeValue", reading.get("timeValue"));
			datum.setAttribute("value", reading.get("value"));
		}
		return data.getOwnerDocument();
	}

	private static String text(Element parent, String ns, String name) throws Exception {
		NodeList nodes = parent.getElementsByTagNameNS(ns, name);
		if (nodes.getLength() == 0) {
			throw new Exception("no " + name + " in the request");
		}
		return nodes.item(0).getTextContent().trim();
	}

	/**
	 * A SOAP envelope with an nmwg message of the type, whose metadata names the port (when given)
	 * and the event type.
	 * 
	 * @return the message's empty data element
	 */
	private static Element message(String type, String eventType, Map<String, String> port) {
		Element message = nmwgMessage(type, "nmwg", NMWG, "nmwgt", TOPOLOGY, "nmwgr", RESULT);
		Document doc = message.getOwnerDocument();
		Element metadata = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:metadata"));
		metadata.setAttribute("id", "m-1");
		if (port != null) {
			Element node = (Element) metadata.appendChild(doc.createElementNS(NMWG, "nmwg:subject"))
					.appendChild(doc.createElementNS(TOPOLOGY, "nmwgt:interface")).appendChild(doc.createElementNS(TOPOLOGY, "nmwgt:node"));
			for (String name : new String[] { "device", "hostName", "port", "montype" }) {
				node.appendChild(doc.createElementNS(TOPOLOGY, "nmwgt:" + name)).setTextContent(port.get(name));
			}
		}
		metadata.appendChild(doc.createElementNS(NMWG, "nmwg:eventType")).setTextContent(eventType);
		Element data = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:data"));
		data.setAttribute("id", "d-1");
		data.setAttribute("metadataIdRef", "m-1");
		return data;
	}

	protected Document error(Exception x) {
		Element data = message("ErrorResponse", "error.imf.realtime", null);
		data.appendChild(data.getOwnerDocument().createElementNS(RESULT, "nmwgr:datum")).setTextContent(String.valueOf(x.getMessage()));
		return data.getOwnerDocument();
	}
}
