/*
 * Stand-in for Shibboleth 1.x's edu.internet2.middleware.shibboleth.common.LocalPrincipal,
 * which no package registry serves: a Principal with a name, equal by name.
 */
package edu.internet2.middleware.shibboleth.common;

import java.security.Principal;

public class LocalPrincipal implements Principal {
    private final String name;

    public LocalPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof LocalPrincipal && name.equals(((LocalPrincipal) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
