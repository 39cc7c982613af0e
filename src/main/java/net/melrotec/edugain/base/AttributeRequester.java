package net.melrotec.edugain.base;

import java.net.URI;

import org.apache.log4j.Logger;
import org.opensaml.SAMLException;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;
import org.opensaml.provider.SOAPHTTPBindingProvider;

/**
 * Sends an AuthorizationRequest to an attribute authority over the SAML 1 SOAP binding and decodes
 * the answer as an AttributeResponse: the attribute counterpart of {@link AuthorizationRequester}.
 */
public class AttributeRequester implements Requester {

    private Logger log = Logger.getLogger(AttributeRequester.class);

    public AttributeRequester() {
        // The returned instance is discarded. The call only makes sure the configuration singleton
        // is obtained when the requester is built.
        Configurator.getInstance();
    }

    /**
     * Sends the request to the attribute authority it names.
     */
    @Override
    public Response request(Request req) throws BaseException {
        // Any Request that is not an AuthorizationRequest fails here with ClassCastException, not
        // BaseException.
        return request(req, ((AuthorizationRequest) req).getAttributeAuthority());
    }

    /**
     * Sends the request to the given address.
     */
    @Override
    public Response request(Request req, URI remote) throws BaseException {
        AttributeResponse response = new AttributeResponse();
        try {
            SOAPHTTPBindingProvider binding = new SOAPHTTPBindingProvider("urn:oasis:names:tc:SAML:1.0:bindings:SOAP-binding", null);
            // Decoding failures inside fromSAML already raise BaseException and pass through
            // unchanged.
            SAMLResponse resp = binding.send(remote.toString(), (SAMLRequest) req.toSAML());
            response.fromSAML(resp);
        } catch (SAMLException ex) {
            log.error("SAML exception: " + ex.getLocalizedMessage());
            throw new BaseException("SAML exception: " + ex.getLocalizedMessage());
        }
        return response;
    }
}
