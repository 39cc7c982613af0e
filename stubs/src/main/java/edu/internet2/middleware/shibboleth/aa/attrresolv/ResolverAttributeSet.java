/*
 * Stand-in for Shibboleth 1.x's edu.internet2.middleware.shibboleth.aa.attrresolv.ResolverAttributeSet,
 * which no package registry serves: the attributes to resolve for one request.
 */
package edu.internet2.middleware.shibboleth.aa.attrresolv;

public interface ResolverAttributeSet {
    ResolverAttributeIterator resolverAttributeIterator();

    interface ResolverAttributeIterator {
        boolean hasNext();

        ResolverAttribute nextResolverAttribute();
    }
}
