/*
 * Serializable bean for the attribute authority role, holding an id, a contact address and a list
 * of attributes.
 */
package net.melrotec.edugain.meta.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The attribute authority role of a business entity: its attribute service address and attributes.
 */
public class AAInterface implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String contactURL;
    /**
     * Created empty and never replaced; with no setter, callers fill it through getAttributes,
     * which returns this same list.
     */
    private List<EGAttribute> attributes = new ArrayList<EGAttribute>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContactURL() {
        return contactURL;
    }

    public void setContactURL(String contactURL) {
        this.contactURL = contactURL;
    }

    public List<EGAttribute> getAttributes() {
        return attributes;
    }
}
