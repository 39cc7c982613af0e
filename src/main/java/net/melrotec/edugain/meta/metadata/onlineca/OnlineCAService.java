/*
 * Declares the egmd:OnlineCAService endpoint type in the eduGAIN metadata namespace. It adds an
 * optional service name and description to the standard endpoint attributes.
 */
package net.melrotec.edugain.meta.metadata.onlineca;

import javax.xml.namespace.QName;

import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.ServiceDescription;
import org.opensaml.saml2.metadata.ServiceName;

/**
 * The egmd:OnlineCAService endpoint of an online CA role: its location, name and description.
 */
public interface OnlineCAService extends Endpoint {

    public static final String DEFAULT_ELEMENT_LOCAL_NAME = "OnlineCAService";

    /**
     * The descriptor's getEndpoints(QName) returns its services only for this name.
     */
    public static final QName DEFAULT_ELEMENT_NAME = new QName(OnlineCADescriptorType.EGMD_NS,
            DEFAULT_ELEMENT_LOCAL_NAME, OnlineCADescriptorType.EGMD_PREFIX);

    public ServiceName getName();

    public void setName(ServiceName name);

    public ServiceDescription getDescription();

    public void setDescription(ServiceDescription description);
}
