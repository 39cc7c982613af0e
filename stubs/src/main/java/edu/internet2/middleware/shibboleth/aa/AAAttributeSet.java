/*
 * Stand-in for Shibboleth 1.x's edu.internet2.middleware.shibboleth.aa.AAAttributeSet, which no
 * package registry serves: the attributes of one request.
 */
package edu.internet2.middleware.shibboleth.aa;

import edu.internet2.middleware.shibboleth.aa.attrresolv.ResolverAttribute;
import edu.internet2.middleware.shibboleth.aa.attrresolv.ResolverAttributeSet;

import java.util.Arrays;
import java.util.Iterator;

public class AAAttributeSet implements ResolverAttributeSet {
    private final AAAttribute[] attributes;

    public AAAttributeSet(AAAttribute[] attributes) {
        this.attributes = attributes.clone();
    }

    public ResolverAttributeIterator resolverAttributeIterator() {
        final Iterator<AAAttribute> it = Arrays.asList(attributes).iterator();
        return new ResolverAttributeIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public ResolverAttribute nextResolverAttribute() {
                return it.next();
            }
        };
    }
}
