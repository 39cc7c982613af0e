package org.branono.lsclient.data;

import java.net.URI;

/** An element of the network topology (domain, node, link, port or service) named by its URN. */
public interface TopologyElement {
    /** @return the element's URN, e.g. urn:ogf:network:domain=example.net */
    URI getURI();
}
