package org.branono.lsclient;

import java.io.InputStream;

import org.branono.lsclient.data.LookupService;

/**
 * Lowest level: raw request strings go in and unparsed response streams come out. Parsing and
 * handling the stream is left to the caller.
 */
public interface Level0LsClientInterface {
    /**
     * This function sends a raw request to a service and returns the result without
     * any processing. It's the callers responsibility to deal with the result set.
     *
     */
    InputStream getRawQueryResult(final LookupService ls, final String requestString) throws LsQueryException;
    /**
     * This function sends a raw discovery requet and returns the result without doing
     * anything with it.
     */
    InputStream getRawDiscoveryResponse(final LookupService ls, final String requestString) throws LsQueryException;
}
