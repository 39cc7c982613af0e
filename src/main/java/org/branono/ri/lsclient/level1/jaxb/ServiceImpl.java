/*
 * Binds a service element and its child elements in the same namespace to an object holding the
 * service's descriptive strings and access-point URI, which JAXB fills field by field. The access
 * point is its identity: equals, hashCode, toString and both compareTo methods read only the
 * endpoint field. A reference to an authorative lookup service can be given through a constructor
 * or setter and stays outside the XML binding.
 */
package org.branono.ri.lsclient.level1.jaxb;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.branono.lsclient.data.AuthorativeLookupservice;
import org.branono.lsclient.data.LookupService;
import org.branono.lsclient.data.Service;

/**
 * A service with some information and an endpoint.<br>
 * 
 */
@XmlRootElement(name = "service", namespace = "http://ggf.org/ns/nmwg/tools/org/branono/service/1.0/")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceImpl implements AuthorativeLookupservice, Service {

	/**
	 * Each string field is filled from the child element named in its annotation; if that element
	 * is absent, the field stays null.
	 */
	@XmlElement(name = "serviceName", namespace = "http://ggf.org/ns/nmwg/tools/org/branono/service/1.0/")
	private String name;
	@XmlElement(name = "serviceType", namespace = "http://ggf.org/ns/nmwg/tools/org/branono/service/1.0/")
	private String type;
	@XmlElement(name = "serviceDescription", namespace = "http://ggf.org/ns/nmwg/tools/org/branono/service/1.0/")
	private String description;
	@XmlElement(name = "serviceVersion", namespace = "http://ggf.org/ns/nmwg/tools/org/branono/service/1.0/")
	private String version;
	@XmlElement(name = "organization", namespace = "http://ggf.org/ns/nmwg/tools/org/branono/service/1.0/")
	private String organization;
	@XmlElement(name = "contactEmail", namespace = "http://ggf.org/ns/nmwg/tools/org/branono/service/1.0/")
	private String contactEmail;
	/**
	 * JAXB parses the accessPoint text into a URI; this single field drives all comparison and
	 * equality below.
	 */
	@XmlElement(name = "accessPoint", namespace = "http://ggf.org/ns/nmwg/tools/org/branono/service/1.0/")
	private URI endpoint;

	/**
	 * It is never read from or written to XML, and in this class it is set only through the
	 * constructor or the setter.
	 */
	@XmlTransient
	private AuthorativeLookupservice authorativeLookupservice;

	public void setAuthorativeLookupservice(
			AuthorativeLookupservice authorativeLookupservice) {
		this.authorativeLookupservice = authorativeLookupservice;
	}

	/**
	 * The no-argument constructor lets JAXB create the object before filling its fields.
	 */
	public ServiceImpl() {
	}

	public ServiceImpl(AuthorativeLookupservice authorativeLookupservice) {
		this.authorativeLookupservice = authorativeLookupservice;
	}

	public ServiceImpl(URI endpoint) {
		this.endpoint = endpoint;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public URI getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(URI endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * Returns the same field as getEndpoint; compareTo and equals call this spelling on the other
	 * object.
	 */
	public URI getEndPoint() {
		return endpoint;
	}

	public int compareTo(LookupService o) {
		return endpoint.compareTo(o.getEndPoint());
	}

	public AuthorativeLookupservice getAuthorativeLookupservice() {
		return authorativeLookupservice;
	}

	@Override
	public String toString() {
		return String.valueOf(endpoint);
	}

	/**
	 * this method can only compare based on the endpoint of the service
	 */
	public int compareTo(Service o) {
		// If this service has no endpoint, the result is Integer.MAX_VALUE, which places it after
		// the other service whatever that one's endpoint is.
		if ( endpoint == null) return Integer.MAX_VALUE;
		return endpoint.compareTo(o.getEndPoint());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the endpoint, in line with equals; a null endpoint gives 31 * 1 + 0 = 31.
		result = prime * result + ((endpoint == null) ? 0 : endpoint.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Any Service implementation can be equal to this one, and two services with the same
		// endpoint are equal even when their names or types differ.
		if (!(obj instanceof Service))
			return false;
		Service other = (Service) obj;
		if (endpoint == null) {
			if (other.getEndPoint() != null)
				return false;
		} else if (!endpoint.equals(other.getEndPoint()))
			return false;
		return true;
	}
}
