/*
 * Binds a datum element in the service namespace to an object whose only state is that element's
 * text content, which JAXB writes straight into the field.
 */
package org.branono.ri.lsclient.level1.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * The Datum of a service
 */
@XmlRootElement(name = "datum", namespace = "http://ggf.org/ns/nmwg/tools/org/branono/service/1.0/")
@XmlAccessorType(XmlAccessType.FIELD)
public class Datum {

	@XmlValue
	private String value;

	public String getValue() {
		return value;
	}

}
