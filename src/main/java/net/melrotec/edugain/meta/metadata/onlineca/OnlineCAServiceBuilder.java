/*
 * Creates online CA service endpoints. The no-argument form uses the egmd:OnlineCAService element
 * name, and the other form uses whatever name it is given.
 */
package net.melrotec.edugain.meta.metadata.onlineca;

import org.opensaml.common.impl.AbstractSAMLObjectBuilder;

/**
 * Builds {@link OnlineCAService} objects.
 */
public class OnlineCAServiceBuilder extends AbstractSAMLObjectBuilder<OnlineCAService> {

    public OnlineCAService buildObject() {
        return buildObject(OnlineCAService.DEFAULT_ELEMENT_NAME);
    }

    public OnlineCAService buildObject(String namespaceURI, String localName, String namespacePrefix) {
        return new OnlineCAServiceImpl(namespaceURI, localName, namespacePrefix);
    }
}
