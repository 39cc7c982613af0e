/*
 * Serializable bean for a service provider role, holding its id, name, contact address and
 * required attributes. The scalar fields start null. The attribute list starts empty and is
 * returned by reference, so callers fill it in place.
 */
package net.melrotec.edugain.meta.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The service provider role of a business entity: its assertion consumer address and required attributes.
 */
public class SPInterface implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String contactURL;
    /**
     * Adding to the list that getRequiredAttributes returns changes this object's own state.
     */
    private List<EGAttribute> requiredAttributes = new ArrayList<EGAttribute>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContactURL() {
        return contactURL;
    }

    public void setContactURL(String contactURL) {
        this.contactURL = contactURL;
    }

    public List<EGAttribute> getRequiredAttributes() {
        return requiredAttributes;
    }
}
