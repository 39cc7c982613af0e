/*
 * Abstract base holding the header and outcome fields that eduGAIN responses share; subclasses
 * supply toSAML to encode them. The result constants are namespace-qualified names built once by
 * the private result helper, and a response's outcome is stored in result. The logger and the last
 * SAML object are transient, so a serialized response carries only the header and outcome fields.
 */
package net.melrotec.edugain.base;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * The part common to every eduGAIN response: identifiers, producer, consumer, validity window,
 * result and error codes, messages and the interfaces of a ConnectTo result. The result codes are
 * the second status code of the SAML response, in the eduGAIN protocol namespace.
 */
public abstract class Response implements Serializable {

    /**
     * Fixed so that serialized responses stay readable as long as the field set keeps compatible
     * types.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each constant is built by result in the BaseDefinitions.EDUGAIN_NS namespace; QName.equals
     * compares only namespace and local part, so a decoded result written with another prefix
     * still equals these constants.
     */
    public static final QName EDUGAIN_NAMESPACE_RESULT_ACCEPTED = result("Accepted");
    public static final QName EDUGAIN_NAMESPACE_RESULT_DENY = result("Deny");
    public static final QName EDUGAIN_NAMESPACE_RESULT_CONNECT_TO = result("ConnectTo");
    public static final QName EDUGAIN_NAMESPACE_RESULT_REDIRECT_USER_TO = result("RedirectUserTo");
    public static final QName EDUGAIN_NAMESPACE_RESULT_INVALID_CREDENTIALS = result("InvalidCredentials");
    public static final QName EDUGAIN_NAMESPACE_RESULT_UNKNOWN_HOMESITE = result("UnknownHomeSite");
    public static final QName EDUGAIN_NAMESPACE_RESULT_INSUFFICIENT_DATA = result("InsufficientData");
    public static final QName EDUGAIN_NAMESPACE_RESULT_FAULT = result("Fault");
    public static final QName EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE = result("MalformedMessage");
    public static final QName EDUGAIN_NAMESPACE_RESULT_EXPIRED_MESSAGE = result("ExpiredMessage");
    public static final QName EDUGAIN_NAMESPACE_RESULT_TRUST_ERROR = result("TrustError");
    public static final QName EDUGAIN_NAMESPACE_RESULT_INCOMPATIBLE_VERSIONS = result("IncompatibleVersions");

    protected transient Logger log = Logger.getLogger(Response.class);

    /** when set, responses are signed on encoding and validated on decoding */
    protected boolean strictMode = false;

    /** the SAML object last encoded or decoded */
    protected transient Object samlObject;

    protected String responseID;

    protected String inResponseTo;

    protected URI producerId;

    protected URI consumerId;

    /**
     * Defaults to the moment the object is created, so a response built without setIssued carries
     * its construction time.
     */
    protected Date issued = new Date();

    /**
     * notBefore and notOnOrAfter stay null until set, and nothing in this class checks that one
     * comes before the other.
     */
    protected Date notBefore;

    protected Date notOnOrAfter;

    protected QName result;

    /**
     * Has a getter but no setter here, so only subclass or same-package code can assign it.
     */
    protected QName errorReason;

    protected String resultMessage;

    protected String errorMessage;

    protected String additionalData;

    /**
     * Null until setInterfaces is called; the setter keeps the caller's list itself, so later
     * changes to that list show through getInterfaces.
     */
    protected ArrayList<URI> interfaces;

    /**
     * Every constant gets the prefix edugain; the prefix only affects how the name is written out,
     * not equality.
     */
    private static QName result(String name) {
        return new QName(BaseDefinitions.EDUGAIN_NS, name, "edugain");
    }

    /**
     * Encodes the response as a SAML object of the configured version.
     */
    public abstract Object toSAML() throws BaseException;

    public String getResponseID() {
        return responseID;
    }

    public void setResponseID(String responseID) {
        this.responseID = responseID;
    }

    public String getInResponseTo() {
        return inResponseTo;
    }

    public void setInResponseTo(String inResponseTo) {
        this.inResponseTo = inResponseTo;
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

    public Date getIssued() {
        return issued;
    }

    public void setIssued(Date issued) {
        this.issued = issued;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public Date getNotOnOrAfter() {
        return notOnOrAfter;
    }

    public void setNotOnOrAfter(Date notOnOrAfter) {
        this.notOnOrAfter = notOnOrAfter;
    }

    public QName getResult() {
        return result;
    }

    public void setResult(QName result) {
        this.result = result;
    }

    public QName getErrorReason() {
        return errorReason;
    }

    public String getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.additionalData = additionalData;
    }

    public ArrayList<URI> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(ArrayList<URI> interfaces) {
        this.interfaces = interfaces;
    }

    /**
     * Only records the flag; any signing or validation depends on subclass encoding and decoding
     * code reading it.
     */
    public void setStrictMode(boolean strict) {
        this.strictMode = strict;
    }
}
