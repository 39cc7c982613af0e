package net.melrotec.edugain.meta.metadata.onlineca;

import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.RoleDescriptor;

/**
 * The online CA role of an entity, written as an md:RoleDescriptor of type
 * egmd:OnlineCADescriptorType (schema /schema/edugain-md-ext.xsd) holding its egmd:OnlineCAService
 * endpoints.
 */
public interface OnlineCADescriptorType extends RoleDescriptor {

    /** namespace of the eduGAIN metadata extensions */
    public static final String EGMD_NS = "urn:geant:edugain:metadata";

    /**
     * The prefix only affects how the name is written. QName equality compares the namespace and
     * local name only.
     */
    public static final String EGMD_PREFIX = "egmd";

    /**
     * This has to equal the complex type name in the schema, because it forms the schema type
     * under which the role is registered and looked up.
     */
    public static final String TYPE_LOCAL_NAME = "OnlineCADescriptorType";

    /** the schema type, the key under which the providers are registered and the role looked up */
    public static final QName TYPE_NAME = new QName(EGMD_NS, TYPE_LOCAL_NAME, EGMD_PREFIX);

    /** the element the role is written as */
    public static final QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20MD_NS,
            RoleDescriptor.DEFAULT_ELEMENT_LOCAL_NAME, SAMLConstants.SAML20MD_PREFIX);

    public List<OnlineCAService> getOnlineCAServices();
}
