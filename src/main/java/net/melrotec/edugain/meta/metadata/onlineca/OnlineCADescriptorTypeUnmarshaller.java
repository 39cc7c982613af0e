/*
 * Routes the descriptor's child elements. Online CA services go into the services list, and every
 * other child goes to the standard role-descriptor handling.
 */
package net.melrotec.edugain.meta.metadata.onlineca;

import org.opensaml.saml2.metadata.impl.RoleDescriptorUnmarshaller;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.UnmarshallingException;

/**
 * Unmarshalls {@link OnlineCADescriptorType}.
 */
public class OnlineCADescriptorTypeUnmarshaller extends RoleDescriptorUnmarshaller {

    protected void processChildElement(XMLObject parentObject, XMLObject childObject) throws UnmarshallingException {
        // Tested first, so services never reach the inherited handler.
        if (childObject instanceof OnlineCAService) {
            ((OnlineCADescriptorType) parentObject).getOnlineCAServices().add((OnlineCAService) childObject);
        } else {
            super.processChildElement(parentObject, childObject);
        }
    }
}
