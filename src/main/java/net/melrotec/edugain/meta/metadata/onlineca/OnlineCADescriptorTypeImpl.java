/*
 * Extends the standard role descriptor with a list of egmd:OnlineCAService children. That list is
 * the only endpoint store, and the generic endpoint accessors return copies of it. The ordered
 * children add the services after the inherited children, so they are marshalled last.
 */
package net.melrotec.edugain.meta.metadata.onlineca;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.impl.RoleDescriptorImpl;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.util.XMLObjectChildrenList;

/**
 * Implementation of {@link OnlineCADescriptorType}.
 */
public class OnlineCADescriptorTypeImpl extends RoleDescriptorImpl implements OnlineCADescriptorType {

    /**
     * Created with this object as parent, so each service added to it becomes a child of this
     * element.
     */
    private final XMLObjectChildrenList<OnlineCAService> onlineCAServices;

    protected OnlineCADescriptorTypeImpl(String namespaceURI, String elementLocalName, String namespacePrefix) {
        super(namespaceURI, elementLocalName, namespacePrefix);
        onlineCAServices = new XMLObjectChildrenList<OnlineCAService>(this);
    }

    public List<OnlineCAService> getOnlineCAServices() {
        return onlineCAServices;
    }

    /**
     * Returns a read-only snapshot, so later changes to the services are not reflected in it.
     */
    public List<Endpoint> getEndpoints() {
        return Collections.unmodifiableList(new ArrayList<Endpoint>(onlineCAServices));
    }

    public List<Endpoint> getEndpoints(QName type) {
        if (OnlineCAService.DEFAULT_ELEMENT_NAME.equals(type)) {
            return getEndpoints();
        }
        // Any other endpoint type gives null, not an empty list.
        return null;
    }

    public List<XMLObject> getOrderedChildren() {
        ArrayList<XMLObject> children = new ArrayList<XMLObject>(super.getOrderedChildren());
        children.addAll(onlineCAServices);
        return Collections.unmodifiableList(children);
    }
}
