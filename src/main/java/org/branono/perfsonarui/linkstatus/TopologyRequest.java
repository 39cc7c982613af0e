package org.branono.perfsonarui.linkstatus;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.UserDataResponseListener;
import org.branono.perfsonarui.links.SimpleRequest;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MAEndpointList;

/**
 * Asks the topology services for the nodes, links and paths they know. The request is an nmwg
 * SetupDataRequest with one metadata of eventType "Topology"; the answer's data elements hold,
 * in the topology namespace:
 * 
 * <pre>
 * &lt;nmtopo:node id="ams"&gt;&lt;nmtopo:name&gt;Amsterdam&lt;/nmtopo:name&gt;&lt;nmtopo:latitude&gt;52.37&lt;/nmtopo:latitude&gt;
 *   &lt;nmtopo:longitude&gt;4.90&lt;/nmtopo:longitude&gt;&lt;nmtopo:port id="ams:1"/&gt;&lt;/nmtopo:node&gt;
 * &lt;nmtopo:link id="ams-lon"&gt;&lt;nmtopo:name&gt;AMS-LON&lt;/nmtopo:name&gt;&lt;nmtopo:portA&gt;ams:1&lt;/nmtopo:portA&gt;
 *   &lt;nmtopo:portB&gt;lon:1&lt;/nmtopo:portB&gt;&lt;/nmtopo:link&gt;
 * &lt;nmtopo:path id="p1"&gt;&lt;nmtopo:linkRef&gt;ams-lon&lt;/nmtopo:linkRef&gt;&lt;/nmtopo:path&gt;
 * </pre>
 * 
 * Other child elements with text become properties of their element (latitude, longitude,
 * statusMA). Elements are matched by local name.
 */
public class TopologyRequest {

	/**
	 * Every topology endpoint receives this same fixed message. The data element points back to
	 * meta0 through metadataIdRef.
	 */
	private static final String REQUEST = "<nmwg:message type=\"SetupDataRequest\" xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\">\n"
			+ "<nmwg:metadata id=\"meta0\">\n"
			+ "    <nmwg:eventType>Topology</nmwg:eventType>\n"
			+ "</nmwg:metadata>\n"
			+ "<nmwg:data id=\"data0\" metadataIdRef=\"meta0\"/>\n"
			+ "</nmwg:message>\n";

	// children that are not properties
	private static final List<String> STRUCTURE = Arrays.asList("name", "port", "portA", "portB", "linkRef");

	private MAEndpointList endpoints;

	public TopologyRequest(MAEndpointList endpoints) {
		this.endpoints = endpoints;
	}

	/**
	 * Every enabled endpoint with the schema "topology" is asked; their answers go into one
	 * topology. A link is kept only when both its ports are known, and a path only with the links
	 * that are known.
	 */
	public Topology requestTopology() {
		// Elements from all answers are collected first and then read in three passes. A link or
		// path may then refer to a port or link that another endpoint's answer defined.
		List<Element> elements = new ArrayList<Element>();
		for (MAEndpoint ep : endpoints) {
			// The schema must equal "topology" exactly, so the match is case-sensitive.
			if (ep.isEnabled() && ep.getSchema().getSchema().equals("topology")) {
				Document response = makeRequest(ep);
				if (response != null) {
					for (Element data : StatusRequest.getChildrenByLocalName(response.getRootElement(), "data")) {
						elements.addAll(StatusRequest.getChildrenByLocalName(data, "*"));
					}
				}
			}
		}
		Topology topology = new Topology();
		for (Element element : elements) {
			if (element.getName().equals("node")) {
				// A node without an id attribute gets a null id, because getAttributeValue returns
				// null for a missing attribute.
				Node node = new Node(element.getAttributeValue("id"));
				setProperties(node, element);
				for (Element portElement : StatusRequest.getChildrenByLocalName(element, "port")) {
					topology.addPort(new Port(portElement.getAttributeValue("id"), node));
				}
				topology.addNode(node);
			}
		}
		// Links are read only after every node has registered its ports, since a link finds its
		// ports by id.
		for (Element element : elements) {
			if (element.getName().equals("link")) {
				// childText returns null when portA or portB is absent, and such a link is then
				// dropped by the check below.
				Port portA = topology.getPortFromId(childText(element, "portA"));
				Port portB = topology.getPortFromId(childText(element, "portB"));
				if (portA != null && portB != null) {
					Link link = new Link(element.getAttributeValue("id"), portA, portB);
					setProperties(link, element);
					topology.addLink(link);
				}
			}
		}
		// Paths come last because they refer to links by id. A path whose links are all unknown is
		// still added, with no links.
		for (Element element : elements) {
			if (element.getName().equals("path")) {
				Path path = new Path(element.getAttributeValue("id"));
				setProperties(path, element);
				for (Element linkRef : StatusRequest.getChildrenByLocalName(element, "linkRef")) {
					// getTextTrim drops surrounding whitespace, so " ams-lon " finds the link
					// "ams-lon".
					Link link = topology.getLinkFromId(linkRef.getTextTrim());
					if (link != null) {
						path.addLink(link);
					}
				}
				topology.addPath(path);
			}
		}
		return topology;
	}

	private void setProperties(NetworkElement networkElement, Element element) {
		for (Element child : StatusRequest.getChildrenByLocalName(element, "*")) {
			if (child.getName().equals("name")) {
				networkElement.setName(child.getTextTrim());
			} else if (!STRUCTURE.contains(child.getName()) && child.getChildren().isEmpty()) {
				networkElement.setProperty(child.getName(), child.getTextTrim());
			}
		}
	}

	private String childText(Element element, String localname) {
		List<Element> children = StatusRequest.getChildrenByLocalName(element, localname);
		// Only the first matching child counts, and later duplicates are ignored.
		return children.isEmpty() ? null : children.get(0).getTextTrim();
	}

	/**
	 * Blocks for up to 10 seconds; null when there is no answer that parses.
	 */
	private Document makeRequest(MAEndpoint ep) {
		IUserData mrequest = new AbstractUserData();
		IBranonoRequest request = new SimpleRequest();
		// The timeout is in milliseconds: 10 * 1000 = 10000, which is 10 seconds.
		request.setTimeout(10 * 1000);
		mrequest.setEndpoint(ep);
		mrequest.setQuery(AbstractUserData.DOCUMENT_QUERY, REQUEST);
		request.makeRequest(mrequest, "SetupDataRequest", new UserDataResponseListener(mrequest) {
		}, false);
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities or DTDs from the remote response.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			// A missing response makes the StringReader constructor throw NullPointerException.
			// That exception is caught below, so it also ends in null.
			return builder.build(new StringReader(mrequest.getResponse(AbstractUserData.DOCUMENT_RESPONSE)));
		} catch (Exception e) {
			System.out.println("TopologyRequest.makeRequest\n" + e);
			return null;
		}
	}
}
