/*
 * A serializable holder for one attribute with an ordered list of string values; the list is
 * created with the object and never replaced, so callers may add to it directly.
 */
package net.melrotec.edugain.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One attribute: its namespace, its name and its values.
 */
public class AttributeValues implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nameSpace;
    private String name;
    /**
     * Starts empty and is never reassigned, so getValues never returns null.
     */
    private ArrayList<String> values = new ArrayList<String>();

    public AttributeValues() {
    }

    public AttributeValues(String namespace, String name, String[] values) {
        this.nameSpace = namespace;
        this.name = name;
        // A null array leaves the list empty; otherwise the elements are appended in array order,
        // with duplicates and null entries kept.
        if (values != null) {
            this.values.addAll(Arrays.asList(values));
        }
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String namespace) {
        this.nameSpace = namespace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addValue(String value) {
        values.add(value);
    }

    /**
     * Returns the live list of values.
     */
    public ArrayList<String> getValues() {
        return values;
    }
}
