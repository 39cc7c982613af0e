package net.melrotec.edugain.base;

import java.net.URI;

import org.apache.log4j.Logger;
import org.opensaml.SAMLException;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;
import org.opensaml.provider.SOAPHTTPBindingProvider;

/**
 *
 * <p>This class allows to send an AuthenticationRequest.</p>
 *
 * <p>In case strict mode is set on the request, the requests are signed.</p>
 */
public class AuthenticationRequester implements Requester {

    private Logger log = Logger.getLogger(AuthenticationRequester.class);

    /**
     * Overwritten on every call, so one instance should not serve concurrent requests.
     */
    AuthenticationRequest request;

    /**
     * Instantiates a new AuthenticationRequester with the default Configurator.
     */
    public AuthenticationRequester() {
        // Called only for its side effect: the singleton exists before toSAML reads the version.
        Configurator.getInstance();
    }

    /**
     * Sends a specified AuthenticationRequest and gets the corresponding AuthenticationResponse.
     *
     * @param req the AuthenticationRequest to send.
     * @return the AuthenticationResponse to the request sent.
     * @throws BaseException is thrown in case of problems occurred while sending the AuthenticationRequest and receiving the AuthenticationResponse.
     */
    @Override
    public Response request(Request req) throws BaseException {

        AuthenticationResponse resp = new AuthenticationResponse();
        // Any other Request type raises ClassCastException.
        this.request = (AuthenticationRequest) req;

        try {
            // we support SAML 1 and 1.1
            SOAPHTTPBindingProvider binding = new SOAPHTTPBindingProvider("urn:oasis:names:tc:SAML:1.0:bindings:SOAP-binding", null);
            // The home site string is used as the endpoint address, so it must be set. With a SAML
            // 2.0 configuration, toSAML throws before anything is sent.
            SAMLResponse response = binding.send(this.request.getHomeSite(), (SAMLRequest) this.request.toSAML());

            // Only SAMLException is wrapped here. A BaseException from toSAML or fromSAML
            // propagates unchanged.
            resp.fromSAML(response);
        } catch (SAMLException ex) {
            log.error("SAML exception: " + ex.getLocalizedMessage());
            throw new BaseException("SAML exception: " + ex.getLocalizedMessage());
        }

        return resp;
    }

    /**
     * Sends a specified AuthenticationRequest to a specific address and gets the corresponding AuthenticationResponse.
     *
     * @param req    the AuthenticationRequest to send.
     * @param remote the address at which the request has to be sent.
     * @return the AuthenticationResponse to the send request.
     * @throws BaseException is thrown in case of problems occurred while sending the AuthenticationRequest and receiving the AuthenticationResponse.
     */
    @Override
    public Response request(Request req, URI remote) throws BaseException {

        AuthenticationResponse resp = new AuthenticationResponse();
        this.request = (AuthenticationRequest) req;

        try {
            // we support SAML 1 and 1.1
            SOAPHTTPBindingProvider binding = new SOAPHTTPBindingProvider("urn:oasis:names:tc:SAML:1.0:bindings:SOAP-binding", null);
            // The given address is used instead of the request's home site.
            SAMLResponse response = binding.send(remote.toString(), (SAMLRequest) this.request.toSAML());

            resp.fromSAML(response);
        } catch (SAMLException ex) {
            log.error("SAML exception: " + ex.getLocalizedMessage());
            throw new BaseException("SAML exception: " + ex.getLocalizedMessage());
        }

        return resp;
    }
}
