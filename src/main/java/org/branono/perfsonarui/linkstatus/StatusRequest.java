/*
 * Gathers the operational and administrative state of a set of links by sending per-link XML
 * queries to measurement archives and collecting the replies into one map keyed by Link.
 * requestLinkStates first groups the links by the archive that statusEndpointMap assigns to each,
 * and queries each archive once. It then asks each enabled endpoint of the "status" schema about
 * links that still lack a state. makeRequest builds each query with getStatusRequest and parses
 * the reply, and parseResponse matches reply data back to links by id and writes into the shared
 * linkStates field. Starting the thread runs the same request, and getLinkStates reads the result
 * afterwards.
 */
package org.branono.perfsonarui.linkstatus;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.jdom.Attribute;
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
 * Queries branoNo measurement archives for the operational and administrative state of each
 * link, either synchronously through requestLinkStates or on its own thread through run, after
 * which getLinkStates holds the result.
 */
public class StatusRequest extends Thread {
	private Collection<Link> links;
	private Map<Link,MAEndpoint> statusEndpointMap;
	private MAEndpointList endpoints;
	/**
	 * Replaced by a fresh map on each requestLinkStates call and null until the first one, so
	 * getLinkStates returns null before any request has run; the map is assigned before it is
	 * filled, so a reader on another thread can see it partly filled.
	 */
	private Map<Link, Status> linkStates;
	
	public StatusRequest(MAEndpointList endpoints, Collection<Link> links, Map<Link,MAEndpoint> statusEndpointMap) {
		this.endpoints = endpoints;
		this.links = links;
		this.statusEndpointMap = statusEndpointMap;
		linkStates = null;
	}

	public Collection<Link> getLinks() {
		return links;
	}

	public void setLinks(Collection<Link> links) {
		this.links = links;
	}

	public Map<Link, MAEndpoint> getStatusEndpointMap() {
		return statusEndpointMap;
	}

	public void setStatusEndpointMap(Map<Link, MAEndpoint> statusEndpointMap) {
		this.statusEndpointMap = statusEndpointMap;
	}
	
	public void run() {
		requestLinkStates();
	}
	
	public Map<Link, Status> getLinkStates() {
		return linkStates;
	}

	public Map<Link, Status> requestLinkStates() {
		linkStates = new HashMap<Link, Status>();
		// Create map of Links.
		Map<String, Link> linkIdMap = new HashMap<String,Link>();
		// Reply elements carry only link ids, so this index maps them back to Link objects; when
		// two links share an id, the later one wins.
		for (Link link : links) {
			linkIdMap.put(link.getId(), link);
		}
		
		// Turn statusEndpointMap into a map of collections.
		Map<String, Collection<Link>> epLinkMap = new HashMap<String,Collection<Link>>();
		// Groups links by endpoint address so an archive assigned to several links gets one query
		// listing all of them; e.g. L1 and L2 on archive X and L3 on Y give two requests.
		Iterator<Entry<Link,MAEndpoint>> epIter = statusEndpointMap.entrySet().iterator();
		while(epIter.hasNext()) {
			Entry<Link,MAEndpoint> entry = epIter.next();
			Link link = entry.getKey();
			MAEndpoint ep = entry.getValue();
			if (epLinkMap.containsKey(ep.getEndpoint())) {
				epLinkMap.get(ep.getEndpoint()).add(link);
			}
			else {
				Collection<Link> linkSet = new HashSet<Link>();
				linkSet.add(link);
				epLinkMap.put(ep.getEndpoint(), linkSet);
			}
		}

		// Attempt to get the status from the MA's associated with the link
		Set<Entry<String,Collection<Link>>> epLinkSet = epLinkMap.entrySet();
		Iterator<Entry<String,Collection<Link>>> epLinkIter = epLinkSet.iterator();
		while(epLinkIter.hasNext()) {
			Entry<String,Collection<Link>> epLinkEntry = epLinkIter.next();
			String temp = epLinkEntry.getKey();
			MAEndpoint ep = new MAEndpoint(temp);
			Collection<Link> endpointLinks = epLinkEntry.getValue();
			Document statusData = makeRequest(ep, endpointLinks);
			// Links that appear in statusEndpointMap but not in links are queried but never
			// recorded, because parseResponse only resolves ids found in linkIdMap.
			parseResponse(statusData, linkIdMap);
		}
		
		// Now get the general status of links for links not covered by the
		// ma's associated with the links.
		for (int i = 0; i < endpoints.size(); i++) {
			MAEndpoint ep = endpoints.get(i);
			if (ep.isEnabled() && ep.getSchema().getSchema().equals("status")) {
				// The missing set is recomputed for each status endpoint, so later endpoints are
				// asked only about what earlier ones left unanswered: with L1 answered by its own
				// archive, the first status endpoint is asked about L2 and L3, and if it answers
				// L2, the next one is asked only about L3.
				Collection<Link> epLinks = new HashSet<Link>();
				for (Link link : links) {
					if (!linkStates.containsKey(link))
						epLinks.add(link);
				}
				// Once every link has a state, the remaining endpoints are not contacted.
				if (epLinks.size() != 0) {
					Document statusData = makeRequest(ep, epLinks);
					parseResponse(statusData, linkIdMap);
				}
			}
		}
		return linkStates;
	}
	
	private void parseResponse(Document response, Map<String, Link> linkIdMap) {

		// A null document, which makeRequest returns when a reply cannot be parsed, adds nothing.
		if (response == null) {
			return;
		}
		try {
			// The reply's data elements refer to links only through metadata ids, so each metadata
			// id is first mapped to the Link named under its subject.
			Map<String, Link> metaIdMap = new HashMap<String,Link>();
			
			ArrayList<Element> metadatas = getChildrenByLocalName(response.getRootElement(), "metadata");
			for (int i = 0; i < metadatas.size(); i++) {
				Element metadata = metadatas.get(i);
				// A metadata element without an id attribute makes getAttribute return null and
				// throws here; the catch below then prints the error and skips the rest of this
				// response.
				String metaId = metadata.getAttribute("id").getValue();
				Element subject = getChildByLocalName(metadata, "subject");
				if (subject != null) {
					Element linkElement = getChildByLocalName(subject, "link");
					if (linkElement != null) {
						String linkId = linkElement.getAttribute("id").getValue();
						Link link = linkIdMap.get(linkId);
						if (link != null) {
							metaIdMap.put(metaId, link);
						}
					}
				}
			}
	
			ArrayList<Element> datas = getChildrenByLocalName(response.getRootElement(), "data");
			for (int i = 0; i < datas.size(); i++) {
				Element data = datas.get(i);
				Status status = new Status();
				String metaId = data.getAttribute("metadataIdRef").getValue();
				Link link = metaIdMap.get(metaId);
				if (link != null) {
					Element datum = getChildByLocalName(data, "datum");
					if (datum != null) {
						Element operStatus = getChildByLocalName(datum, "stateOper");
						Element adminStatus = getChildByLocalName(datum, "stateAdmin");
						// A state is stored only when both stateOper and stateAdmin are present,
						// and a later data element for the same link overwrites an earlier one.
						if (operStatus != null && adminStatus != null) {
							status.setStateOper(operStatus.getText());
							status.setStateAdmin(adminStatus.getText());
							// Every attribute on the datum element is copied onto the Status as a
							// named property.
							ArrayList attributes = new ArrayList<Attribute>(datum.getAttributes());
							for (int j = 0; j < attributes.size(); j++) {
								Attribute attr = (Attribute) attributes.get(j);
								status.setProperty(attr.getName(), attr.getValue());
							}
							linkStates.put(link, status);
						}
					}
				}
			}
		}
		catch (Exception e) {
			// States already put into linkStates before the failure are kept.
			System.out.println("Status Request Exception\n" + e);
		}
		
	}
	
	// Helper functions for requesting and parsing XML.

	private Element getChildByLocalName(Element element, String localname) {
		// JDOM's getName is the local name, so namespace prefixes in the reply are ignored; only
		// direct children are searched, and the first match is returned.
		List<Element> children = (List<Element>) element.getChildren();
		for (Element child : children) {
			if (child.getName().equals(localname))
				return child;
		}
		return null;
	}

	static ArrayList<Element> getChildrenByLocalName(Element element, String localname) {
		ArrayList<Element> elements = new ArrayList<Element>();
		List<Element> children = (List<Element>) element.getChildren();
		for (Element child : children) {
			// The name "*" selects every direct child.
			if (child.getName().equals(localname) || localname.equals("*")) {
				elements.add(child);
			}
		}
		return elements;
	}
	
	private Document makeRequest(MAEndpoint ep, Collection<Link> links) {
		// Initialize the AbstractUserData object with the proper parameters.
		IUserData mrequest = new AbstractUserData();
		IBranonoRequest request = new SimpleRequest();
		request.setTimeout(10 * 1000); // 10 second timeout
		

		mrequest.setEndpoint(ep);
		mrequest.setQuery(AbstractUserData.DOCUMENT_QUERY, getStatusRequest(links));
		
		// Make the request
		request.makeRequest(mrequest, "MetadataKeyRequest", new UserDataResponseListener(mrequest) {
		}, false);
		String response = mrequest.getResponse(AbstractUserData.DOCUMENT_RESPONSE);
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities or DTDs from the remote response.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Any parse failure, including a missing response, is printed and turned into null, which
		// parseResponse treats as no data.
		try {
			Document xmlResponse = builder.build(new StringReader(response));
			return xmlResponse;
		}
		catch (Exception e) {
			System.out.println("StatusRequest.makeRequest\n" + e);
			return null;
		}
	}
	
	private String getStatusRequest(Collection<Link> links) {
		StringBuffer request = new StringBuffer();
		request.append("<nmwg:message type=\"SetupDataRequest\" xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\" xmlns:nmtopo=\"http://ggf.org/ns/nmwg/topology/base/3.0/\">\n");
		// The counter numbers the metadata and data pairs, so two links produce meta0/data0 and
		// meta1/data1, and each data element points back to its metadata through metadataIdRef.
		int i = 0;
		for (Link link : links) {
			request.append("<nmwg:metadata id=\"meta" + i + "\">\n");
			request.append("    <nmwg:eventType>Link.Status</nmwg:eventType>\n");
			request.append("    <nmwg:subject id=\"sub" + i + "\">");
			// The id is escaped because it is placed inside a double-quoted attribute.
			request.append("        <nmtopo:link id=\"" + escapeXml(link.getId()) + "\" />\n");
			request.append("    </nmwg:subject>\n");
			request.append("</nmwg:metadata>\n");
			request.append("<nmwg:data id=\"data" + i + "\" metadataIdRef=\"meta" + i + "\"/>\n");
			i++;
		}
		request.append("</nmwg:message>\n");

		return request.toString();
	}

	// Escapes a value for use inside an XML attribute.
	private static String escapeXml(String value) {
		if (value == null) {
			return value;
		}
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped again; for example a"b&c becomes a&quot;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	private class LinkInfoHolder {
		public String id;
		public String name;
		public String portAId;
		public String portBId;
	}
}
