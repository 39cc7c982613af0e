package org.branono.ri.lsclient.level1.jaxb;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.branono.lsclient.data.EventType;
import org.branono.lsclient.data.Service;
import org.branono.lsclient.data.ServiceMeasurementMetadata;
import org.branono.lsclient.data.TopologyElement;
import org.branono.ri.lsclient.data.EventTypeImpl;
import org.branono.ri.lsclient.data.TopologyElementImpl;
import org.w3c.dom.Element;

/**
 * The measurement metadata of a service, as a query answer's data lists it: an nmwg:metadata whose
 * nmwg:subject holds the psservice:service and the topology elements measured (nmtb:domain,
 * nmtb:address), followed by its nmwg:eventType elements.
 */
@XmlRootElement(name = "metadata", namespace = "http://ggf.org/ns/nmwg/base/2.0/")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceMeasurementMetadataImpl implements ServiceMeasurementMetadata {

	/**
	 * Must match the namespace TopologyElements writes, or elements produced there are ignored
	 * here.
	 */
	private static final String NMTB = "http://ogf.org/schema/network/topology/base/20070828/";

	@XmlElement(name = "subject", namespace = "http://ggf.org/ns/nmwg/base/2.0/")
	private Subject subject = new Subject();
	@XmlElement(name = "eventType", namespace = "http://ggf.org/ns/nmwg/base/2.0/")
	private List<String> eventTypes = new ArrayList<String>();

	/**
	 * The subject: the service, and the other elements (the topology elements) as they came.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Subject {
		@XmlElement(name = "service", namespace = "http://ggf.org/ns/nmwg/tools/org/branono/service/1.0/")
		private ServiceImpl service;
		/**
		 * Every subject child other than the service lands here as a DOM Element.
		 */
		@XmlAnyElement
		private List<Element> elements = new ArrayList<Element>();
	}

	/** @return the service the metadata is of */
	public Service getService() {
		return subject.service;
	}

	/** @return the event types measured */
	public Set<EventType> getEventTypes() {
		// Keeps document order and drops duplicates after trimming, so " x " and "x" give one
		// entry.
		Set<EventType> types = new LinkedHashSet<EventType>();
		for (String type : eventTypes)
			types.add(new EventTypeImpl(type.trim()));
		return types;
	}

	/**
	 * @return the topology elements measured: an nmtb:domain as urn:ogf:network:domain=, an
	 *         nmtb:address as urn:ogf:network:node= (the reverse of TopologyElements); others
	 *         are left out
	 */
	public Set<TopologyElement> getTopologyElements() {
		Set<TopologyElement> elements = new LinkedHashSet<TopologyElement>();
		for (Element e : subject.elements) {
			if (!NMTB.equals(e.getNamespaceURI()))
				continue;
			// A domain without an nmtb:name is left out. URI.create throws
			// IllegalArgumentException for text not legal in a URI, such as text with a space.
			if (e.getLocalName().equals("domain") && e.getElementsByTagNameNS(NMTB, "name").getLength() > 0)
				elements.add(new TopologyElementImpl(URI.create("urn:ogf:network:domain="
						+ e.getElementsByTagNameNS(NMTB, "name").item(0).getTextContent().trim())));
			else if (e.getLocalName().equals("address"))
				elements.add(new TopologyElementImpl(URI.create("urn:ogf:network:node=" + e.getTextContent().trim())));
		}
		return elements;
	}

	@Override
	public String toString() {
		return getService() + " " + getTopologyElements() + " " + getEventTypes();
	}
}
