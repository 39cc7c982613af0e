package org.branono.lsclient.data;

import java.net.URI;

/** A Lookupservice the client can send queries to. */
public interface LookupService {
    /** @return the address the Lookupservice is reached at. */
    URI getEndPoint();
}
