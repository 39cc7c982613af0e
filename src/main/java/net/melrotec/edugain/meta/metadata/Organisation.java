/*
 * Serializable bean holding an organisation's name, display name and address. Each field stays
 * null until its setter is called, and each getter returns the last value set.
 */
package net.melrotec.edugain.meta.metadata;

import java.io.Serializable;

/**
 * The organisation running a business entity.
 */
public class Organisation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String displayName;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
