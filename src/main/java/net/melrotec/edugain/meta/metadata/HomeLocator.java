package net.melrotec.edugain.meta.metadata;

import java.io.Serializable;

import net.melrotec.edugain.meta.query.MetaQueryException;

/**
 * A home locator: a name and a value that help find a user's home entity (for example
 * name "domain", value "example.org").
 */
public class HomeLocator implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    /**
     * @throws MetaQueryException if the name is empty or the value missing
     */
    public HomeLocator(String name, String value) throws MetaQueryException {
        // The name must be non-empty. For the value, only null is rejected, so an empty value is
        // accepted.
        if (name == null || name.length() == 0 || value == null) {
            throw new MetaQueryException("a home locator needs a name and a value");
        }
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
