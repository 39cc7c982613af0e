/*
 * Sends an AuthorizationRequest over the SAML 1.0 SOAP binding and decodes the reply into an
 * AuthorizationResponse. Both request methods follow the same steps and differ only in the
 * endpoint: the request's attribute authority, or an explicit URI.
 */
package net.melrotec.edugain.base;

import java.net.URI;

import org.apache.log4j.Logger;
import org.opensaml.SAMLException;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;
import org.opensaml.provider.SOAPHTTPBindingProvider;

public class AuthorizationRequester implements Requester{
    /**
     * Holds the request from the most recent call.
     */
    AuthorizationRequest request;
    private  Logger log = Logger.getLogger(AuthorizationRequester.class);

    /**
     * Touches the Configurator singleton at construction, ahead of toSAML reading the SAML version
     * from it.
     */
    public AuthorizationRequester(){
         Configurator.getInstance();
    }

    public Response request(Request req) throws BaseException{

        AuthorizationResponse response = new AuthorizationResponse();
        // req must be an AuthorizationRequest, and the cast of toSAML's result to SAMLRequest
        // holds only with a SAML 1.x configuration.
        request=(AuthorizationRequest)req;
        try {
       SOAPHTTPBindingProvider binding=new SOAPHTTPBindingProvider("urn:oasis:names:tc:SAML:1.0:bindings:SOAP-binding",null);
        // The attribute authority must be set here. Only SAMLException from sending is wrapped
        // below, while BaseException from toSAML passes through unchanged.
        SAMLResponse resp=binding.send(request.getAttributeAuthority().toString(), (SAMLRequest)request.toSAML());

        response.fromSAML(resp);
       }
       catch (SAMLException ex){
             log.error("SAML exception: "+ex.getLocalizedMessage());
             throw new BaseException("SAML exception: "+ex.getLocalizedMessage());
        }
        return response;
    }

    /**
     * Same steps as request(Request), but posts to remote and ignores the request's attribute
     * authority.
     */
    public Response request(Request req, URI remote) throws BaseException{

        AuthorizationResponse response = new AuthorizationResponse();
        request=(AuthorizationRequest)req;
        try {
       SOAPHTTPBindingProvider binding=new SOAPHTTPBindingProvider("urn:oasis:names:tc:SAML:1.0:bindings:SOAP-binding",null);
        SAMLResponse resp=binding.send(remote.toString(), (SAMLRequest)request.toSAML());

        response.fromSAML(resp);
       }
       catch (SAMLException ex){
             log.error("SAML exception: "+ex.getLocalizedMessage());
             throw new BaseException("SAML exception: "+ex.getLocalizedMessage());
        }
        return response;
    }
}
