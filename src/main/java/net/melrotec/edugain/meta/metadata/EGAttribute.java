/*
 * Holds one attribute name and the list of its values. Callers fill the list in place through the
 * reference that getAttrValues returns.
 */
package net.melrotec.edugain.meta.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An attribute announced in metadata: its name and values.
 */
public class EGAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Starts empty rather than null, so getAttrValues never returns null.
     */
    private List<String> attrValues = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getAttrValues() {
        return attrValues;
    }
}
