package net.melrotec.edugain.base;

import java.net.URI;

/**
 * Sends an eduGAIN request and returns the decoded response.
 */
public interface Requester {

    /**
     * Sends the request to the address the request itself names.
     */
    public Response request(Request req) throws BaseException;

    /**
     * Sends the request to the given address.
     */
    public Response request(Request req, URI remote) throws BaseException;
}
