/*
 * Serializable bean for the online CA role, holding its id, name, description and contact address
 * as plain strings.
 */
package net.melrotec.edugain.meta.metadata;

import java.io.Serializable;

/**
 * The online CA role of a business entity.
 */
public class CAInterface implements Serializable {

    /**
     * Fixed so that previously written instances stay readable while the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All four fields start null and change only through their setters; no value is checked or
     * normalized.
     */
    private String id;
    private String name;
    private String description;
    private String contactURL;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContactURL() {
        return contactURL;
    }

    public void setContactURL(String contactURL) {
        this.contactURL = contactURL;
    }
}
