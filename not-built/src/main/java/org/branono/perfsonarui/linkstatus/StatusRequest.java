/*
 * Queries status measurement archives for the operational and administrative state of a set of
 * links, and collects the answers into a map from Link to Status. requestLinkStates, which run
 * calls when the thread starts, first sends one request per distinct endpoint address named in
 * statusEndpointMap. It then lets each enabled endpoint with schema "status" answer for the links
 * that still have no state. Each request is built as an XML message by getStatusRequest and sent
 * by makeRequest, which returns a JDOM document. parseResponse reads that document and writes into
 * the shared linkStates field that getLinkStates later returns.
 */
package org.branono.perfsonarui.linkstatus;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.UserDataResponseListener;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MAEndpointList;

public class StatusRequest extends Thread {

	private MAEndpointList endpoints;
	private Collection<Link> links;
	private Map<Link, MAEndpoint> statusEndpointMap;
	/**
	 * Holds the results of the latest requestLinkStates call; it is null until a call starts and
	 * is replaced by a fresh map at the start of each call, so a reader may see a partly filled
	 * map while the thread runs.
	 */
	private Map<Link, Status> linkStates;
	
	public StatusRequest(MAEndpointList endpoints, Collection<Link> links, Map<Link, MAEndpoint> statusEndpointMap) {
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
	
	/**
	 * Returns the same map it stores in linkStates; a link gets at most one Status entry, and a
	 * later response for the same link overwrites the earlier one.
	 */
	public Map<Link, Status> requestLinkStates() {
		 linkStates = new HashMap<Link, Status>();

		// Response link ids are resolved only through this map, so a link that appears in
		// statusEndpointMap but not in links is asked about yet never gets a state; with duplicate
		// ids the last link iterated wins.
		Map<String, Link> linkIdMap = new HashMap<String, Link>();
		Iterator<Link> iter = links.iterator();
		while (iter.hasNext()) {
			Link link = iter.next();
			linkIdMap.put(link.getId(), link);
		}
		
		// maps endpoints to links for the link specific endpoints stored in statusEndpointMap
		Map<String, Collection<Link>> endpointLinksMap = new HashMap<String, Collection<Link>>();
		Iterator<Map.Entry<Link, MAEndpoint>> iterStatusEndpointMap = statusEndpointMap.entrySet().iterator();
		while (iterStatusEndpointMap.hasNext()) {
			Map.Entry<Link, MAEndpoint> entry = iterStatusEndpointMap.next();
			Link link = entry.getKey();
			MAEndpoint endpoint = entry.getValue();
			
			// Groups by the endpoint address string, so two MAEndpoint objects with the same
			// address share one request; for example, links L1 and L2 both mapped to one address
			// give a single entry holding {L1, L2}.
			if (endpointLinksMap.containsKey(endpoint.getEndpoint())) {
				endpointLinksMap.get(endpoint.getEndpoint()).add(link);
			}
			else {
				Collection<Link> linksSet = new HashSet<Link>();
				linksSet.add(link);
				endpointLinksMap.put(endpoint.getEndpoint(), linksSet);
			}
		}
		
		Iterator<Map.Entry<String, Collection<Link>>> iterEndpointsLinks = endpointLinksMap.entrySet().iterator();
		while (iterEndpointsLinks.hasNext()) {
			Map.Entry<String, Collection<Link>> entry = iterEndpointsLinks.next();
			MAEndpoint endpoint = new MAEndpoint(entry.getKey());
			Collection<Link> links = entry.getValue();
			
			// Each address group becomes one request; a null document from a failed request is
			// ignored by parseResponse.
			Document doc = makeRequest(endpoint, links);

			parseResponse(doc, linkIdMap);
		}
		
		// do 1 request for all links that have not been asked about
		for (int i=0; i<endpoints.size(); i++) {
			MAEndpoint endpoint = endpoints.get(i);
			// Only enabled endpoints whose schema name is "status" take part.
			if (!endpoint.isEnabled() || !endpoint.getSchema().getSchema().equals("status")) {
				continue;
			}
			
			// get links that have not been found so far
			Collection<Link> links = new HashSet<Link>();
			// Uses this.links because the local links shadows the field; linkStates grows after
			// each parseResponse, so a later endpoint is only asked about links that earlier
			// endpoints left unanswered.
			Iterator<Link> iterLinks = this.links.iterator();
			while (iterLinks.hasNext()) {
				Link link = iterLinks.next();
				if (!linkStates.containsKey(link)) { 
					links.add(link);
				}
			}
			
			// if none found that have not been searched for, then continue
			if (links.size() == 0)
				continue;
			
			Document doc = makeRequest(endpoint, links);
			
			parseResponse(doc, linkIdMap);
		}
		
		return linkStates;
	}
	
	/**
	 * Works in two passes: metadata elements map their id to a Link through subject/link id, then
	 * each data element finds its Link through metadataIdRef. A data element counts only if its
	 * datum has both stateOper and stateAdmin children, and every datum attribute is also copied
	 * into the Status as a property.
	 */
	private void parseResponse(Document doc, Map<String, Link> linkIdMap) {

		if (doc == null)
			return;
		
		try {
			// map from metadataId to Link
			Map<String, Link> metadataIdLinkMap = new HashMap<String, Link>();
			
			ArrayList<Element> metadataList = getChildrenByLocalName(doc.getRootElement(), "metadata");
			for (int j=0; j<metadataList.size(); j++) {
				Element elementMetadata = metadataList.get(j);
				// JDOM returns null for a missing attribute, so a metadata without an id throws
				// here; the catch below then ends parsing of this document while keeping the
				// states already stored.
				String metadataId = elementMetadata.getAttribute("id").getValue();
				
				Element elementSubject = getChildByLocalName(elementMetadata, "subject");
				if (elementSubject == null)
					continue;
				
				Element elementLink = getChildByLocalName(elementSubject, "link");
				if (elementLink == null) 
					continue;
				
				String linkId = elementLink.getAttribute("id").getValue();
				
				Link link = linkIdMap.get(linkId);
				if (link == null)
					continue;
				
				metadataIdLinkMap.put(metadataId, link);
			}
			
			ArrayList<Element> dataList = getChildrenByLocalName(doc.getRootElement(), "data");
			for (int j=0; j<dataList.size(); j++) {
				Element elementData = dataList.get(j);
				Status status = new Status();
				
				Link link = metadataIdLinkMap.get(elementData.getAttribute("metadataIdRef").getValue());
				if (link == null) 
					continue;
				
				Element elementDatum = getChildByLocalName(elementData, "datum");
				if (elementDatum == null)
					continue;
				
				Element elementStateOper = getChildByLocalName(elementDatum, "stateOper");
				Element elementStateAdmin = getChildByLocalName(elementDatum, "stateAdmin");
				
				if (elementStateOper == null || elementStateAdmin == null)
					continue;
				
				status.setStateOper(elementStateOper.getText());
				status.setStateAdmin(elementStateAdmin.getText());
				
				ArrayList datumAttributes = new ArrayList(elementDatum.getAttributes());
				for (int k=0; k<datumAttributes.size(); k++) {
					Attribute attr = (Attribute) datumAttributes.get(k);
					status.setProperty(attr.getName(), attr.getValue());
				}
				
				linkStates.put(link, status);
			}
			
		}
		catch (Exception e) {
			System.out.println("Status Request Exception\n" + e);
		}
	}
	
	/**
	 * Matches on getName, which in JDOM is the name without its namespace prefix, so any prefix
	 * matches; returns the first matching direct child, or null.
	 */
	private Element getChildByLocalName(Element parent, String localName) {
		Iterator iter = parent.getChildren().iterator();
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			if (element.getName().equals(localName)) {
				return element;
			}
		}
		return null;
	}
	
	/**
	 * Collects every direct child with the given local name in document order; "*" selects all
	 * children.
	 */
	private ArrayList<Element> getChildrenByLocalName(Element parent, String localName) {
		ArrayList<Element> lst = new ArrayList<Element>();
		Iterator iter = parent.getChildren().iterator();
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			if (element.getName().equals(localName) || localName.equals("*")) {
				lst.add(element);
			}
		}
		return lst;
	}
	
	/**
	 * The response is read from userData as soon as makeRequest returns. Any failure is printed
	 * and turned into a null document, including a null response string, which makes StringReader
	 * throw.
	 */
	private Document makeRequest(MAEndpoint endpoint, Collection<Link> links) {
		IUserData userData = new AbstractUserData();
		IBranonoRequest request = new SimpleRequest();
		request.setTimeout(10000);
		
		userData.setEndpoint(endpoint);
		
		userData.setQuery(AbstractUserData.DOCUMENT_QUERY, getStatusRequest(links));
		
		request.makeRequest(
				endpoint,
				userData,
				"MetadataKeyRequest",
				new UserDataResponseListener(userData) {},
				false);
		
		String strDoc = userData.getResponse(AbstractUserData.DOCUMENT_RESPONSE);
		
		try {
                 SAXBuilder builder = new SAXBuilder();
                 // do not resolve external entities or DTDs from the response
                 builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                 builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                 builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                 return builder.build(new StringReader(strDoc));
		}
                 catch (Exception e) {
                  System.out.println("StatusRequest.makeRequest\n" + e);   
              }
       return null;
	}
	
	/**
	 * Emits one metadata and one data element per link, numbered from 0 in iteration order: two
	 * links give meta0/sub0/data0 and meta1/sub1/data1, and each data element points back to its
	 * metadata through metadataIdRef. Only the link id comes from outside and goes through
	 * escapeXml.
	 */
	private String getStatusRequest(Collection<Link> links) {
		StringBuffer strBuf = new StringBuffer();
		
		strBuf.append("<nmwg:message type=\"SetupDataRequest\" xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\" xmlns:nmtopo=\"http://ggf.org/ns/nmwg/topology/base/3.0/\">\n");
		int id = 0;
		Iterator<Link> iter = links.iterator();
		while (iter.hasNext()) {
			Link link = (Link) iter.next();
			strBuf.append("<nmwg:metadata id=\"" + "meta" + id + "\">\n");
			strBuf.append("    <nmwg:eventType>Link.Status</nmwg:eventType>\n");
			strBuf.append("    <nmwg:subject id=\"" + "sub" + id + "\">");
			strBuf.append("        <nmtopo:link id=\"" + escapeXml(link.getId()) + "\" />\n");
			strBuf.append("    </nmwg:subject>\n");
			strBuf.append("</nmwg:metadata>\n");
			strBuf.append("<nmwg:data id=\"" + "data" + id + "\" metadataIdRef=\"meta" + id + "\"/>\n");
			id++;
		}
		strBuf.append("</nmwg:message>\n");
		
		return strBuf.toString();
	}
	
	// escapes text for use inside an XML attribute value
	private String escapeXml(String value) {
		// String.valueOf turns null into "null". The "&" must be replaced first, or the "&" in the
		// entities added afterwards would be escaped again. For example, a"b becomes a&quot;b.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	private class LinkInfoHolder {
		public String id;
		public String name;
		public String portAId;
		public String portBId;
	}
}
