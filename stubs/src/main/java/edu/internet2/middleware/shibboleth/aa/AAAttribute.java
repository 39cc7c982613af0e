/*
 * Stand-in for Shibboleth 1.x's edu.internet2.middleware.shibboleth.aa.AAAttribute, which no
 * package registry serves: an attribute to resolve, by name, that the AttributeResolver fills with
 * values.
 */
package edu.internet2.middleware.shibboleth.aa;

import edu.internet2.middleware.shibboleth.aa.attrresolv.ResolverAttribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opensaml.SAMLException;

public class AAAttribute implements ResolverAttribute {
    private final String name;
    private final List<Object> values = new ArrayList<Object>();

    public AAAttribute(String name) throws SAMLException {
        if (name == null || name.trim().length() == 0) {
            throw new SAMLException("an attribute needs a name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Iterator getValues() {
        return values.iterator();
    }

    /** Adds a resolved value. */
    public void addValue(Object value) {
        values.add(value);
    }
}
