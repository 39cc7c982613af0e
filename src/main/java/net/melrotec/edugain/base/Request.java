package net.melrotec.edugain.base;

import java.io.Serializable;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The header common to every eduGAIN request: identifier, producer, consumer, resource, cache
 * reference and issue instant. Subclasses convert themselves to and from SAML.
 */
public abstract class Request implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all requests of this class.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Not serialized; a deserialized copy does not rerun this initializer.
     */
    protected transient Logger log = Logger.getLogger(Request.class);

    /** when set, requests are signed on encoding and validated on decoding */
    protected boolean strictMode = false;

    /** the SAML object last encoded or decoded */
    protected transient Object samlObject;

    protected String requestID;

    protected URI producerId;

    protected URI consumerId;

    protected URI resource;

    protected String cacheReference;

    /**
     * Defaults to the moment the object is created.
     */
    protected Date issued = new Date();

    /**
     * Encodes the request as a SAML object of the configured version.
     */
    public abstract Object toSAML() throws BaseException;

    /**
     * Sets a fresh random identifier, usable as an xsd:ID.
     */
    public void generateRequestID() {
        // 16 random bytes give 32 hex digits; with the underscore the identifier is 33 characters.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        // An xsd:ID must not start with a digit, hence the leading underscore.
        StringBuilder id = new StringBuilder("_");
        for (byte b : bytes) {
            // %02x formats a negative byte as its unsigned value, so every byte gives exactly two
            // digits; -1 gives ff.
            id.append(String.format("%02x", b));
        }
        requestID = id.toString();
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public URI getProducerId() {
        return producerId;
    }

    public void setProducerId(URI producerId) {
        this.producerId = producerId;
    }

    public URI getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(URI consumerId) {
        this.consumerId = consumerId;
    }

    public URI getResource() {
        return resource;
    }

    public void setResource(URI resource) {
        this.resource = resource;
    }

    public String getCacheReference() {
        return cacheReference;
    }

    public void setCacheReference(String cacheReference) {
        this.cacheReference = cacheReference;
    }

    public Date getIssued() {
        return issued;
    }

    public void setIssued(Date issued) {
        this.issued = issued;
    }

    public void setStrictMode(boolean strict) {
        this.strictMode = strict;
    }
}
