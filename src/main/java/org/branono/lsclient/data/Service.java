package org.branono.lsclient.data;

import java.net.URI;

/** A service registered at a Lookupservice. */
public interface Service {
    /** @return the address the service is reached at. */
    URI getEndPoint();
}
