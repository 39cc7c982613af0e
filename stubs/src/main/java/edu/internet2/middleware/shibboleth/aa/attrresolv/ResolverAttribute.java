/*
 * Stand-in for Shibboleth 1.x's edu.internet2.middleware.shibboleth.aa.attrresolv.ResolverAttribute,
 * which no package registry serves: a named attribute and its resolved values.
 */
package edu.internet2.middleware.shibboleth.aa.attrresolv;

import java.util.Iterator;

public interface ResolverAttribute {
    String getName();

    Iterator getValues();
}
