/*
 * Stands in for the FlowSA measurement archive (the flowsa-ma SOAP service), a server that no
 * registry serves. It answers the nmwg SetupDataRequests of the client's FlowSA tab (raw,
 * statistics, top) from the flow records of a CSV file, over HTTP on loopback; a request it can't
 * serve gets an nmwg error message.
 */
package flowsa.ma;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.LoopbackSoapService;

/**
 * Usage: FlowsaMeasurementArchiveService [port [records.csv]] (defaults: 8080,
 * stubs/flowsa-records.csv). Any path on the port is the service. Answers are written in the form
 * the client reads: no whitespace between elements, times as yyyy-MM-dd'T'HH:mm:ssZ (the form of
 * the client's own requests), an error's text as the data element's first child.
 */
public class FlowsaMeasurementArchiveService extends LoopbackSoapService {

	static final String FLOW = "http://ggf.org/ns/nmwg/tools/flow/2.0/";
	static final String NMTM = "http://ggf.org/ns/nmwg/time/2.0/";

	/** the answer's attribute name for each field a raw request can show */
	static final Map<String, String> ATTRIBUTES = new LinkedHashMap<String, String>();
	static {
		String[] pairs = { "TimeFirstSeen", "timeFirstSeen", "MsecFirstSeen", "msecFirstSeen", "TimeLastSeen",
				"timeLastSeen", "MsecLastSeen", "msecLastSeen", "AddressFamily", "adressFamily", "Protocol",
				"Protocol", "SrcAddress", "sourceAddress", "SrcPort", "sourcePort", "DstAddress",
				"destinationAdress", "DstPort", "destinationPort", "SrcAS", "sourceAsNumber", "DstAS",
				"destinationAsNumber", "InputIF", "InputInterface", "OutputIF", "outputInterface", "TcpFlags",
				"tcpFlags", "Tos", "typeOfService", "Packets", "packets", "Bytes", "bytes" };
		for (int i = 0; i < pairs.length; i += 2) {
			ATTRIBUTES.put(pairs[i], pairs[i + 1]);
		}
	}

	/** the record fields that a top element counts, by the element's name */
	static final Map<String, String[]> ELEMENTS = new HashMap<String, String[]>();
	static {
		String[][] elements = { { "Srcip", "SrcAddress" }, { "Dstip", "DstAddress" }, { "Srcport", "SrcPort" },
				{ "Dstport", "DstPort" }, { "Port", "SrcPort", "DstPort" }, { "Tos", "Tos" }, { "Src AS", "SrcAS" },
				{ "Dst AS", "DstAS" }, { "AS", "SrcAS", "DstAS" }, { "InIF", "InputIF" }, { "OutIF", "OutputIF" },
				{ "IF", "InputIF", "OutputIF" }, { "Proto", "Protocol" } };
		for (String[] e : elements) {
			ELEMENTS.put(e[0], Arrays.copyOfRange(e, 1, e.length));
		}
	}

	static final List<String> ORDERS = Arrays.asList("Flows", "Packets", "Bytes", "Pps", "Bps", "Bpp");

	private final List<Map<String, String>> records;

	/**
	 * Reads the records: a header line of field names, then one record per line; lines starting
	 * with '#' are skipped.
	 */
	public FlowsaMeasurementArchiveService(File data) throws IOException {
		super(false, 200);
		records = csv(data, null);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/flowsa-records.csv");
		FlowsaMeasurementArchiveService service = new FlowsaMeasurementArchiveService(data);
		port = service.start(port);
		System.out.println("FlowSA archive stand-in: " + service.records.size() + " records from " + data
				+ ", listening on http://localhost:" + port
				+ "/flowsa-ma-0.9.1/services/FlowsaMeasurementArchiveService");
	}

	/**
	 * The answer to the nmwg message in the request's SOAP body.
	 */
	protected Document answer(Document request) throws Exception {
		String eventType = text(request, NMWG, "eventType");
		Set<String> routers = new HashSet<String>();
		NodeList hostNames = request.getElementsByTagNameNS("*", "hostName");
		for (int i = 0; i < hostNames.getLength(); i++) {
			routers.add(hostNames.item(i).getTextContent().trim());
		}
		Map<String, String> parameters = new HashMap<String, String>();
		List<String> fields = new ArrayList<String>();
		NodeList nodes = request.getElementsByTagNameNS(NMWG, "parameter");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element parameter = (Element) nodes.item(i);
			String name = parameter.getAttribute("name");
			Element time = (Element) parameter.getElementsByTagNameNS(NMTM, "time").item(0);
			parameters.put(name, time != null ? time.getAttribute("value") : parameter.getTextContent().trim());
			if (name.startsWith("showField")) {
				fields.add(name.substring("showField".length()));
			}
		}
		// Filter and aggregation rules, which the real archive takes as parameters of these names,
		// are refused here rather than applied, so a request carrying either gets an nmwg error
		// message instead of flow data.
		for (String rule : new String[] { "filterRule", "aggregationRule" }) {
			if (parameters.containsKey(rule)) {
				throw new Exception(rule + " \"" + parameters.get(rule) + "\": rules are not supported here");
			}
		}
		long start = time(parameters.get("startTime"));
		long end = time(parameters.get("endTime"));
		List<Map<String, String>> chosen = new ArrayList<Map<String, String>>();
		for (Map<String, String> record : records) {
			long first = Long.parseLong(record.get("TimeFirstSeen"));
			if (routers.contains(record.get("Router")) && first >= start && first <= end) {
				chosen.add(record);
			}
		}
		Element data = message(eventType);
		if (eventType.contains("/flow/raw/")) {
			raw(data, fields, chosen);
		} else if (eventType.contains("/flow/stat/")) {
			statistics(data, chosen, start, end);
		} else if (eventType.contains("/flow/top/")) {
			top(data, parameters, chosen);
		} else {
			throw new Exception("event type not supported: " + eventType);
		}
		return data.getOwnerDocument();
	}

	private void raw(Element data, List<String> fields, List<Map<String, String>> chosen) throws Exception {
		for (String field : fields) {
			if (!ATTRIBUTES.containsKey(field)) {
				throw new Exception("unknown field: " + field);
			}
		}
		for (Map<String, String> record : chosen) {
			Element datum = datum(data);
			for (String field : fields) {
				datum.setAttribute(ATTRIBUTES.get(field), record.get(field));
			}
		}
	}

	private void statistics(Element data, List<Map<String, String>> chosen, long start, long end) {
		Map<String, Long> totals = new LinkedHashMap<String, Long>();
		String[] kinds = { "", "Tcp", "Udp", "Icmp", "Other" };
		for (String total : new String[] { "flows", "packets", "bytes" }) {
			for (String kind : kinds) {
				totals.put(total + kind, 0L);
			}
		}
		Map<String, String> first = null;
		Map<String, String> last = null;
		for (Map<String, String> record : chosen) {
			String protocol = record.get("Protocol");
			String kind = "6".equals(protocol) ? "Tcp" : "17".equals(protocol) ? "Udp" : "1".equals(protocol) ? "Icmp" : "Other";
			for (String k : new String[] { "", kind }) {
				totals.put("flows" + k, totals.get("flows" + k) + 1);
				totals.put("packets" + k, totals.get("packets" + k) + Long.parseLong(record.get("Packets")));
				totals.put("bytes" + k, totals.get("bytes" + k) + Long.parseLong(record.get("Bytes")));
			}
			if (first == null || Long.parseLong(record.get("TimeFirstSeen")) < Long.parseLong(first.get("TimeFirstSeen"))) {
				first = record;
			}
			if (last == null || Long.parseLong(record.get("TimeLastSeen")) > Long.parseLong(last.get("TimeLastSeen"))) {
				last = record;
			}
		}
		Element datum = datum(data);
		for (Map.Entry<String, Long> total : totals.entrySet()) {
			datum.setAttribute(total.getKey(), String.valueOf(total.getValue()));
		}
		datum.setAttribute("first", first == null ? "0" : first.get("TimeFirstSeen"));
		datum.setAttribute("msecFirst", first == null ? "0" : first.get("MsecFirstSeen"));
		datum.setAttribute("last", last == null ? "0" : last.get("TimeLastSeen"));
		datum.setAttribute("msecLast", last == null ? "0" : last.get("MsecLastSeen"));
		datum.setAttribute("sequenceFailures", "0");
		Document doc = data.getOwnerDocument();
		Element time = (Element) datum.appendChild(doc.createElementNS(NMTM, "nmtm:time"));
		DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
		((Element) time.appendChild(doc.createElementNS(NMTM, "nmtm:start"))).setAttribute("value",
				iso.format(OffsetDateTime.ofInstant(Instant.ofEpochSecond(start), ZoneOffset.UTC)));
		((Element) time.appendChild(doc.createElementNS(NMTM, "nmtm:end"))).setAttribute("value",
				iso.format(OffsetDateTime.ofInstant(Instant.ofEpochSecond(end), ZoneOffset.UTC)));
	}

	/**
	 * The top N by element and order: flows, packets and bytes summed per value of the element,
	 * rates over the time from the first to the last seen flow (at least one second).
	 */
	private void top(Element data, Map<String, String> parameters, List<Map<String, String>> chosen) throws Exception {
		String element = parameters.get("topStatistic");
		String[] keys = ELEMENTS.get(element);
		if (keys == null && !"Record".equals(element)) {
			throw new Exception("top element not supported: " + element);
		}
		final int order = ORDERS.indexOf(parameters.get("orderBy"));
		if (order < 0) {
			throw new Exception("order not supported: " + parameters.get("orderBy"));
		}
		int n = Integer.parseInt(parameters.get("topN"));
		boolean split = "yes".equals(parameters.get("splitProtocol"));
		Map<String, long[]> sums = new LinkedHashMap<String, long[]>();
		for (Map<String, String> record : chosen) {
			List<String> values = new ArrayList<String>();
			if (keys == null) {
				values.add(record.get("SrcAddress") + ":" + record.get("SrcPort") + " -> "
						+ record.get("DstAddress") + ":" + record.get("DstPort") + " proto " + record.get("Protocol"));
			} else {
				for (String key : keys) {
					String value = record.get(key) + (split && !"Protocol".equals(key) ? " proto " + record.get("Protocol") : "");
					if (!values.contains(value)) {
						values.add(value);
					}
				}
			}
			for (String value : values) {
				long[] sum = sums.get(value);
				if (sum == null) {
					sum = new long[] { 0, 0, 0, Long.MAX_VALUE, 0 };
					sums.put(value, sum);
				}
				sum[0]++;
				sum[1] += Long.parseLong(record.get("Packets"));
				sum[2] += Long.parseLong(record.get("Bytes"));
				sum[3] = Math.min(sum[3], Long.parseLong(record.get("TimeFirstSeen")));
				sum[4] = Math.max(sum[4], Long.parseLong(record.get("TimeLastSeen")));
			}
		}
		List<Map.Entry<String, long[]>> ranked = new ArrayList<Map.Entry<String, long[]>>(sums.entrySet());
		ranked.sort(Comparator.comparingDouble((Map.Entry<String, long[]> e) -> rates(e.getValue())[order]).reversed());
		for (Map.Entry<String, long[]> entry : ranked.subList(0, n > 0 ? Math.min(n, ranked.size()) : ranked.size())) {
			long[] sum = entry.getValue();
			double[] r = rates(sum);
			Element datum = datum(data);
			datum.setAttribute("topStatistic", entry.getKey());
			datum.setAttribute("timeFirstSeen", String.valueOf(sum[3]));
			datum.setAttribute("duration", String.valueOf(sum[4] - sum[3]));
			datum.setAttribute("flows", String.valueOf(sum[0]));
			datum.setAttribute("packets", String.valueOf(sum[1]));
			datum.setAttribute("bytes", String.valueOf(sum[2]));
			datum.setAttribute("pps", String.valueOf(Math.round(r[3])));
			datum.setAttribute("bps", String.valueOf(Math.round(r[4])));
			datum.setAttribute("bpp", String.valueOf(Math.round(r[5])));
		}
	}

	/**
	 * @return flows, packets, bytes, packets/s, bits/s, bytes/packet, in the order of ORDERS
	 */
	private static double[] rates(long[] sum) {
		double seconds = Math.max(1, sum[4] - sum[3]);
		return new double[] { sum[0], sum[1], sum[2], sum[1] / seconds, sum[2] * 8 / seconds,
				sum[1] == 0 ? 0 : (double) sum[2] / sum[1] };
	}

	/**
	 * An ISO 8601 time, with an offset like "Z", "+01:00" or "+0100", in Unix seconds.
	 */
	private static long time(String value) throws Exception {
		if (value == null) {
			throw new Exception("startTime and endTime are needed");
		}
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][XX]");
		return OffsetDateTime.parse(value, format).toEpochSecond();
	}

	private static String text(Document doc, String ns, String name) throws Exception {
		NodeList nodes = doc.getElementsByTagNameNS(ns, name);
		if (nodes.getLength() == 0) {
			throw new Exception("no " + name + " in the request");
		}
		return nodes.item(0).getTextContent().trim();
	}

	/**
	 * A SOAP envelope with an nmwg SetupDataResponse of the event type.
	 * 
	 * @return the message's empty data element
	 */
	private static Element message(String eventType) {
		Element message = nmwgMessage("SetupDataResponse", "nmwg", NMWG, "flow", FLOW, "nmtm", NMTM, "nmwgr", RESULT);
		Document doc = message.getOwnerDocument();
		Element metadata = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:metadata"));
		metadata.setAttribute("id", "meta1");
		metadata.appendChild(doc.createElementNS(NMWG, "nmwg:eventType")).setTextContent(eventType);
		Element data = (Element) message.appendChild(doc.createElementNS(NMWG, "nmwg:data"));
		data.setAttribute("id", "data1");
		data.setAttribute("metadataIdRef", "meta1");
		return data;
	}

	private static Element datum(Element data) {
		return (Element) data.appendChild(data.getOwnerDocument().createElementNS(FLOW, "flow:datum"));
	}

	protected Document error(Exception x) {
		Element data = message("error.flowsa.ma");
		data.appendChild(data.getOwnerDocument().createElementNS(RESULT, "nmwgr:datum")).setTextContent(String.valueOf(x.getMessage()));
		return data.getOwnerDocument();
	}
}
