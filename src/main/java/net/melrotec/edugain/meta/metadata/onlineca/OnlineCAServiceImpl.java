/*
 * Keeps a service name and a description as single child objects of an endpoint. The ordered
 * children list the name first, then the description, then the inherited endpoint children. That
 * order is the order in which they are written out.
 */
package net.melrotec.edugain.meta.metadata.onlineca;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opensaml.saml2.metadata.ServiceDescription;
import org.opensaml.saml2.metadata.ServiceName;
import org.opensaml.saml2.metadata.impl.EndpointImpl;
import org.opensaml.xml.XMLObject;

/**
 * Implementation of {@link OnlineCAService}.
 */
public class OnlineCAServiceImpl extends EndpointImpl implements OnlineCAService {

    private ServiceName name;

    private ServiceDescription description;

    protected OnlineCAServiceImpl(String namespaceURI, String elementLocalName, String namespacePrefix) {
        super(namespaceURI, elementLocalName, namespacePrefix);
    }

    public ServiceName getName() {
        return name;
    }

    public void setName(ServiceName name) {
        // prepareForAssignment releases the old child and makes this object the parent of the new
        // one. Passing null clears the name.
        this.name = prepareForAssignment(this.name, name);
    }

    public ServiceDescription getDescription() {
        return description;
    }

    public void setDescription(ServiceDescription description) {
        this.description = prepareForAssignment(this.description, description);
    }

    public List<XMLObject> getOrderedChildren() {
        ArrayList<XMLObject> children = new ArrayList<XMLObject>();
        // Absent members are left out, so the list holds only the children that are present.
        if (name != null) {
            children.add(name);
        }
        if (description != null) {
            children.add(description);
        }
        children.addAll(super.getOrderedChildren());
        return Collections.unmodifiableList(children);
    }
}
