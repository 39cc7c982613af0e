/*
 * Creates online CA role descriptors. The no-argument form sets the element name to
 * md:RoleDescriptor and the schema type to egmd:OnlineCADescriptorType. The three-argument form
 * only sets the given element name.
 */
package net.melrotec.edugain.meta.metadata.onlineca;

import org.opensaml.common.impl.AbstractSAMLObjectBuilder;

/**
 * Builds {@link OnlineCADescriptorType} objects: md:RoleDescriptor elements of the online CA type.
 */
public class OnlineCADescriptorTypeBuilder extends AbstractSAMLObjectBuilder<OnlineCADescriptorType> {

    public OnlineCADescriptorType buildObject() {
        return buildObject(OnlineCADescriptorType.DEFAULT_ELEMENT_NAME, OnlineCADescriptorType.TYPE_NAME);
    }

    public OnlineCADescriptorType buildObject(String namespaceURI, String localName, String namespacePrefix) {
        return new OnlineCADescriptorTypeImpl(namespaceURI, localName, namespacePrefix);
    }
}
