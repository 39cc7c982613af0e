/*
 * Routes an online CA service element's children. A ServiceName becomes its name and a
 * ServiceDescription its description. Anything else goes to the standard endpoint handling.
 */
package net.melrotec.edugain.meta.metadata.onlineca;

import org.opensaml.saml2.metadata.ServiceDescription;
import org.opensaml.saml2.metadata.ServiceName;
import org.opensaml.saml2.metadata.impl.EndpointUnmarshaller;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.UnmarshallingException;

/**
 * Unmarshalls {@link OnlineCAService}.
 */
public class OnlineCAServiceUnmarshaller extends EndpointUnmarshaller {

    protected void processChildElement(XMLObject parentObject, XMLObject childObject) throws UnmarshallingException {
        OnlineCAService service = (OnlineCAService) parentObject;
        if (childObject instanceof ServiceName) {
            // A second ServiceName replaces the first, because the setter keeps only one value.
            service.setName((ServiceName) childObject);
        } else if (childObject instanceof ServiceDescription) {
            service.setDescription((ServiceDescription) childObject);
        } else {
            super.processChildElement(parentObject, childObject);
        }
    }
}
