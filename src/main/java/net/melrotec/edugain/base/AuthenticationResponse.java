/*
 * Converts an authentication outcome between Java fields and a SAML 1.x response, in both
 * directions. fromSAML checks the message structure, reads the audience, issuer and validity
 * window from each assertion, and takes the subject from the single authentication statement and
 * attributes from the single attribute statement. It validates every assertion, then reads the
 * status codes: the first must be Success and the second is the result. For ConnectTo, the status
 * message is split into interface URIs. toSAML checks the required fields, picks the SAML version
 * from Configurator, builds an authentication assertion plus an optional attribute assertion, and
 * signs them, and in strict mode the response too. Both SAML 2 paths always throw.
 */
package net.melrotec.edugain.base;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.melrotec.edugain.validation.SAMLSigner;
import net.melrotec.edugain.validation.ValidationException;
import net.melrotec.edugain.validation.Validator;

import org.apache.log4j.Logger;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAudienceRestrictionCondition;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLSubject;
import org.opensaml.common.SAMLVersion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the subject handle and attribute values itself; the identifiers, validity window, result,
 * status message, additional data and strict flag are inherited fields that fromSAML fills and
 * toSAML1 reads.
 */
public class AuthenticationResponse extends Response implements Serializable {

    public AuthenticationResponse() {
        // Each constructor sets the inherited logger itself, and it must do so before fromSAML
        // runs, because every failure branch there logs through it.
        log = Logger.getLogger(AuthenticationResponse.class);
    }

    public AuthenticationResponse(SAMLResponse rsp) throws BaseException {
        log = Logger.getLogger(AuthenticationResponse.class);
        // Decoding happens inside the constructor, so a BaseException from fromSAML means no
        // object is handed back to the caller.
        fromSAML(rsp);
    }

    public AuthenticationResponse(SAMLResponse rsp, boolean strict) throws BaseException {
        log = Logger.getLogger(AuthenticationResponse.class);
        // strictMode has to be assigned before fromSAML, because the final step of decoding reads
        // it to decide whether the response-level signature is validated.
        strictMode = strict;
        fromSAML(rsp);
    }

    public AuthenticationResponse(org.opensaml.saml2.core.Response rsp) throws BaseException {
        log = Logger.getLogger(AuthenticationResponse.class);
        // The SAML 2 fromSAML overload always throws, so this constructor never completes
        // normally.
        fromSAML(rsp);
    }

    public ArrayList<AttributeValues> getAttributeValueList() {
        return attributeValueList;
    }

    /**
     * Creates the list on first use, so an object built with the no-argument constructor can take
     * values without calling setAttributeValueList first.
     */
    public void addAttributeValue(String namespace, String name, String[] values) {
        if (attributeValueList == null) {
            attributeValueList = new ArrayList<AttributeValues>();
        }

        attributeValueList.add(new AttributeValues(namespace, name, values));
    }

    public void addAttributeValue(AttributeValues values) {
        if (attributeValueList == null) {
            attributeValueList = new ArrayList<AttributeValues>();
        }
        attributeValueList.add(values);
    }

    /**
     * Passing null here leaves toSAML1 with no attributes, and then no attribute assertion is
     * emitted.
     */
    public void setAttributeValueList(ArrayList<AttributeValues> attributeValueList) {
        this.attributeValueList = attributeValueList;
    }

    public String getSubjectHandle() {
        return subjectHandle;
    }

    public void setSubjectHandle(String subjectHandle) {
        this.subjectHandle = subjectHandle;
    }

    /**
     * Decodes in a fixed order: structural check, then per-assertion conditions, statements and
     * signature validation, then subject presence, status codes, StatusDetail text and finally the
     * optional response signature. Fields set before a failure keep their values, so a partly
     * filled object can remain after an exception.
     */
    public void fromSAML(SAMLResponse response) throws BaseException {
        if (response == null) {
            log.error("null response");
            throw new BaseException("null response");
        }
        else {
            log.debug("SAMLResponse to decode: " + response.getId());
        }

        // samlObject is stored before any check, so the raw message stays reachable even when
        // decoding fails.
        samlObject = response;
        // result starts as fault and is overwritten only once the second status code is read, so
        // any earlier failure leaves fault in place.
        result = EDUGAIN_NAMESPACE_RESULT_FAULT;
        Validator validator = null;
        try {
            // The validator is created once and reused for every assertion and for the response
            // signature at the end.
            validator = new Validator();
        }
        catch(ValidationException ex) {
            errorReason = EDUGAIN_NAMESPACE_RESULT_FAULT;
            errorMessage = "cannot instantiate validator";
            log.error("cannot instantiate validator");
            throw new BaseException("cannot instantiate validator");
        }

        try {
            // OpenSAML's own structural check runs first, so the walk below only sees messages
            // that passed it.
            response.checkValidity();
        } catch (SAMLException ex) {
            errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
            errorMessage = "error in the structure or codification of the message: " + ex.getLocalizedMessage();
            log.error("error in the structure or codification of the message: " + ex.getLocalizedMessage());
            throw new BaseException("error in the structure or codification of the message: " + ex.getLocalizedMessage());
        }

        responseID = response.getId();
        inResponseTo = response.getInResponseTo();

        Iterator assertions = response.getAssertions();

        // These are reset so values from an earlier decode on the same object cannot leak in.
        // Inside the loop, the validity window and producer come from the first assertion, because
        // they are only set while null. consumerId is overwritten by each assertion, so the last
        // assertion's first audience wins.
        consumerId = null;
        notBefore = null;
        notOnOrAfter = null;
        producerId = null;
        SAMLAuthenticationStatement authst = null;
        SAMLAttributeStatement attrst = null;

        while (assertions.hasNext()) {
            SAMLAssertion assertion = (SAMLAssertion)assertions.next();

            // Only the first condition of each assertion and that condition's first audience are
            // read; further conditions or audiences are ignored.
            Iterator conditions = assertion.getConditions();
            if (conditions.hasNext()) {
                SAMLAudienceRestrictionCondition condition = (SAMLAudienceRestrictionCondition)conditions.next();
                Iterator audiences = condition.getAudiences();

                if (audiences.hasNext()) {
                    try {
                        consumerId = new URI((String)audiences.next());
                    } catch (URISyntaxException ex) {
                        errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                        errorMessage = "URI syntax exception while rebuilding ConsumerID field";
                        log.error("URI syntax exception while rebuilding ConsumerID field");
                        throw new BaseException("URI syntax exception while rebuilding ConsumerID field");
                    }

                    // With two assertions, the window and issuer come from the first assertion
                    // only; the second's values are never compared against them.
                    if (notBefore == null)
                        notBefore = assertion.getNotBefore();
                    if (notOnOrAfter == null)
                        notOnOrAfter = assertion.getNotOnOrAfter();
                    try {
                        if (producerId == null)
                            producerId = new URI(assertion.getIssuer());
                    } catch (URISyntaxException ex) {
                        errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                        errorMessage = "URI syntax exception while rebuilding ProducerID field";
                        log.error("URI syntax exception while rebuilding ProducerID field");
                        throw new BaseException("URI syntax exception while rebuilding ProducerID field");
                    }
                    // The check is inclusive at both ends because Date.before and Date.after are
                    // strict. With notBefore 10:00:00 and notOnOrAfter 10:05:00, a now of exactly
                    // 10:05:00 passes, while 10:05:01 is rejected as expired. If either bound is
                    // missing, no time check is made.
                    if (notBefore != null && notOnOrAfter != null) {
                        Date now = new Date();
                        if (now.before(notBefore) || now.after(notOnOrAfter)) {
                            errorReason = EDUGAIN_NAMESPACE_RESULT_EXPIRED_MESSAGE;
                            errorMessage = "the validity time of the content of the message has expired";
                            log.error("the validity time of the content of the message has expired");
                            throw new BaseException("the validity time of the content of the message has expired");
                        }
                    }
                }
                else {
                    errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                    errorMessage = "conditions found without audience";
                    log.error("conditions found without audience");
                    throw new BaseException("conditions found without audience");
                }
            }
            else {
                errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                errorMessage = "no conditions found within the assertion";
                log.error("no conditions found within the assertion");
                throw new BaseException("no conditions found within the assertion");
            }

            // authst and attrst live outside the assertion loop, so the limit is one
            // authentication statement and one attribute statement across the whole response, not
            // per assertion.
            Iterator statements = assertion.getStatements();

            while (statements.hasNext()) {
                Object statement = statements.next();
                if (statement instanceof SAMLAuthenticationStatement) {
                    if (authst == null) {
                        authst = (SAMLAuthenticationStatement)statement;
                        SAMLSubject subject = authst.getSubject();
                        // The subject handle is the name of the name identifier; a subject without
                        // one is rejected as malformed.
                        SAMLNameIdentifier name = subject.getNameIdentifier();
                        if (name != null)
                            subjectHandle = name.getName();
                        else {
                            errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                            errorMessage = "no name identifier found in the subject of the statement";
                            log.error("no name identifier found in the subject of the statement");
                            throw new BaseException("no name identifier found in the subject of the statement");
                        }
                    }
                    else {
                        /* only one authentication statement allowed per response */
                        errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                        errorMessage = "only one authentication statement allowed";
                        log.error("only one authentication statement allowed");
                        throw new BaseException("only one authentication statement allowed");
                    }
                }
                else if (statement instanceof SAMLAttributeStatement) {
                    if (attrst == null) {
                        // A fresh list is created here, so attributes added before decoding are
                        // discarded and only those in the message remain.
                        attributeValueList = new ArrayList<AttributeValues>();
                        attrst = (SAMLAttributeStatement)statement;
                        Iterator attributes = attrst.getAttributes();
                        while (attributes.hasNext()) {
                            SAMLAttribute attribute = (SAMLAttribute)attributes.next();
                            AttributeValues attrVals = new AttributeValues();
                            attrVals.setNameSpace(attribute.getNamespace());
                            attrVals.setName(attribute.getName());
                            Iterator values = attribute.getValues();
                            while (values.hasNext()) {
                                // Each attribute value is cast to String, so only string-valued
                                // attributes are carried over.
                                attrVals.addValue((String)values.next());
                            }
                            attributeValueList.add(attrVals);
                        }
                    }
                    else {
                        /* only one attribute statement allowed per response */
                        errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                        errorMessage = "only one attribute statement allowed";
                        log.error("only one attribute statement allowed");
                        throw new BaseException("only one attribute statement allowed");
                    }
                }
                else {
                    errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                    errorMessage = "unsupported statement type";
                    log.error("unsupported statement type");
                    throw new BaseException("unsupported statement type");
                }
            }

            try {
                // Signature validation runs after the statement walk, so structural errors in an
                // assertion are reported as malformed before any trust error.
                validator.validate(assertion);
            } catch (ValidationException ex) {
                errorReason = EDUGAIN_NAMESPACE_RESULT_TRUST_ERROR;
                errorMessage = "assertion validation failed";
                log.error("assertion validation failed");
                throw new BaseException("assertion validation failed");
            }
        }


        // A response with no assertions at all also ends here, because the loop above never sets
        // the subject handle.
        if (subjectHandle == null) {
            /* no authentication statement found */
            errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
            errorMessage = "at least one assertion with one authentication statement is required";
            log.error("at least one assertion with one authentication statement is required");
            throw new BaseException("at least one assertion with one authentication statement is required");
        }

        // the first status code must be Success
        Iterator codes = response.getStatus().getCodes();

        if (codes.hasNext()) {
            // The code order matters: index 0 must be Success and index 1 carries the eduGAIN
            // result, which is the same order that toSAML1 writes.
            QName success_code = (QName)codes.next();
            if (!success_code.equals(SAMLException.SUCCESS)) {
                errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                errorMessage = "at least one 'Success' status code must be present, " + success_code.toString() + " found instead";
                log.error("at least one 'Success' status code must be present, " + success_code.toString() + " found instead");
                throw new BaseException("at least one 'Success' status code must be present, " + success_code.toString() + " found instead");
            }
            else {
                if (codes.hasNext()) {
                    // Only the second code is used as the result; any further codes are ignored.
                    result = (QName)codes.next();
                    resultMessage = response.getStatus().getMessage();
                    if (result.equals(EDUGAIN_NAMESPACE_RESULT_CONNECT_TO)) {
                        if (resultMessage != null) {
                            String[] list = resultMessage.split(" ");

                            interfaces = new ArrayList<URI>();

                            for (int i = 0 ; i < list.length ; i++) {
                                try {
                                    // One unparseable token rejects the whole message, so no
                                    // partial interface list is kept.
                                    interfaces.add(new URI(list[i]));
                                } catch (URISyntaxException ex) {
                                    errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                                    errorMessage = "URI syntax exception while rebuilding Interfaces field";
                                    log.error("URI syntax exception while rebuilding Interfaces field");
                                    throw new BaseException("URI syntax exception while rebuilding Interfaces field");
                                }
                            }
                        }
                    }
                    else if (!result.equals(EDUGAIN_NAMESPACE_RESULT_ACCEPTED) &&
                            !result.equals(EDUGAIN_NAMESPACE_RESULT_INVALID_CREDENTIALS) &&
                            !result.equals(EDUGAIN_NAMESPACE_RESULT_UNKNOWN_HOMESITE) &&
                            !result.equals(EDUGAIN_NAMESPACE_RESULT_REDIRECT_USER_TO) &&
                            !result.equals(EDUGAIN_NAMESPACE_RESULT_INSUFFICIENT_DATA)) {
                        /* invalid result */
                        log.error("invalid result " + result.toString());
                        // Results outside ConnectTo and the five listed codes are rejected. On
                        // this path errorReason and errorMessage are left as they were.
                        throw new BaseException("invalid result " + result.toString());
                    }

                    // The status is turned into DOM, and the text of its first child named exactly
                    // StatusDetail becomes additionalData. getTextContent joins the text of all
                    // descendants, so the nested AdditionalData element that toSAML1 writes comes
                    // back as plain text. The name is compared as written, so the element must
                    // carry no prefix, as toSAML1 creates it.
                    try {
                        // read the text of the StatusDetail element, if present
                        Element status = (Element) response.getStatus().toDOM();
                        NodeList nodes = status.getChildNodes();
                        for (int i = 0 ; i < nodes.getLength() ; i++) {
                            if (nodes.item(i).getNodeName().equals("StatusDetail") && nodes.item(i).getNodeType() == Element.ELEMENT_NODE) {
                                additionalData = nodes.item(i).getTextContent();
                                break;
                            }
                        }
                    } catch (SAMLException ex) {
                        errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                        errorMessage = "unexpected error while trying to retrieve additional data";
                        log.error("unexpected error while trying to retrieve additional data");
                        throw new BaseException("unexpected error while trying to retrieve additional data");
                    }
                }
                else {
                    // error we need at least two status codes: Success and Result
                    errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                    errorMessage = "status code missing";
                    log.error("status code missing");
                    throw new BaseException("status code missing");
                }
            }
        }
        else {
            errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
            errorMessage = "at least one 'Success' status code must be present";
            log.error("at least one 'Success' status code must be present");
            throw new BaseException("at least one 'Success' status code must be present");
        }

        // The issue instant is copied only after every check has passed, so a rejected message
        // leaves issued unchanged.
        issued = response.getIssueInstant();

        // The response-level signature is checked only when the message is signed and strict mode
        // is on. An unsigned response skips this step whatever the mode.
        if (response.isSigned() && strictMode) {
            // validate the signature if in strict mode
            try {
                validator.validate(response);
            } catch (ValidationException ex) {
                // result is reset to fault here because the status codes above have already
                // overwritten it with the decoded result.
                result = EDUGAIN_NAMESPACE_RESULT_FAULT;
                errorReason = EDUGAIN_NAMESPACE_RESULT_TRUST_ERROR;
                errorMessage = "strict mode set and response validation failed: " + ex.getLocalizedMessage();
                log.error("strict mode set and response validation failed");
                throw new BaseException("strict mode set and response validation failed: " + ex.getLocalizedMessage());
            }
        }

        log.debug("AuthenticationResponse built: " + responseID);
    }

    /**
     * Records the message and marks the result as fault with incompatible versions, then always
     * throws.
     */
    public void fromSAML(org.opensaml.saml2.core.Response response) throws BaseException {
        if (response == null) {
            log.error("null response");
            throw new BaseException("null response");
        }
        else {
            log.debug("Response to decode: " + response.toString());
        }

        samlObject = response;
        result = EDUGAIN_NAMESPACE_RESULT_FAULT;

        // SAML 2 is not supported
        errorReason = EDUGAIN_NAMESPACE_RESULT_INCOMPATIBLE_VERSIONS;
        errorMessage = "SAML version 2 unsupported";
        log.error("SAML version 2 unsupported");
        throw new BaseException("SAML version 2 unsupported");
    }

    /**
     * The required fields are checked in this order, and only the first one missing is reported.
     * The issue instant and attributes are not required. The configured version then picks the
     * encoder: 1.0 gives minor 0, 1.1 gives minor 1, and 2.0 goes to toSAML2, which throws. If no
     * version matches, null is returned and stored.
     */
    public Object toSAML() throws BaseException {
        log.debug("AuthenticationResponse to encode: " + this.getResponseID());

        if (responseID == null) {
            log.error("'ResponseID' field cannot be empty");
            throw new BaseException("'ResponseID' field cannot be empty");
        }

        if (producerId == null) {
            log.error("'ProducerID' field cannot be empty");
            throw new BaseException("'ProducerID' field cannot be empty");
        }

        if (consumerId == null) {
            log.error("'ConsumerID' field cannot be empty");
            throw new BaseException("'ConsumerID' field cannot be empty");
        }

        if (notBefore == null) {
            log.error("'NotBefore' field cannot be empty");
            throw new BaseException("'NotBefore' field cannot be empty");
        }

        if (notOnOrAfter == null) {
            log.error("'NotOnOrAfter' field cannot be empty");
            throw new BaseException("'NotOnOrAfter' field cannot be empty");
        }

        if (inResponseTo == null) {
            log.error("'InResponseTo' field cannot be empty");
            throw new BaseException("'InResponseTo' field cannot be empty");
        }

        if (result == null) {
            log.error("'Result' field cannot be empty");
            throw new BaseException("'Result' field cannot be empty");
        }

        if (subjectHandle == null) {
            log.error("'SubjectHandle' field cannot be empty");
            throw new BaseException("'SubjectHandle' field cannot be empty");
        }

        Object response = null;

        if (Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_10))
            response = toSAML1(0);
        if (Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_11))
            response = toSAML1(1);
        if (Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_20))
            response = toSAML2(0);

        // The built message replaces samlObject, so after encoding it reflects what was sent
        // rather than anything decoded earlier.
        samlObject = response;

        return response;
    }

    /**
     * The signer is created before anything is built, so a signer failure aborts early with no
     * half-built response.
     */
    private SAMLResponse toSAML1(int minor) throws BaseException {
        SAMLSigner signer = null;

        try {
            signer = new SAMLSigner();
        } catch (ValidationException ex) {
            log.error("cannot instantiate SAML signer");
            throw new BaseException("cannot instantiate SAML signer");
        }

        SAMLResponse response = new SAMLResponse();

        // The one issue instant is reused for the response, both assertions and the authentication
        // instant.
        response.setIssueInstant(issued);
        response.setId(responseID);
        response.setInResponseTo(inResponseTo);

        SAMLAssertion authnAssertion = new SAMLAssertion();
        authnAssertion.setMinorVersion(minor);
        authnAssertion.setIssueInstant(issued);
        authnAssertion.setNotBefore(notBefore);
        authnAssertion.setNotOnOrAfter(notOnOrAfter);
        authnAssertion.setIssuer(producerId.toString());

        SAMLAudienceRestrictionCondition condition = new SAMLAudienceRestrictionCondition();
        // The audience is written with toASCIIString, so non-ASCII characters are escaped, while
        // the issuer uses plain toString.
        condition.addAudience(consumerId.toASCIIString());
        try {
            authnAssertion.addCondition(condition);
        } catch (SAMLException ex) {
            log.error("cannot add condition to assertions");
            throw new BaseException("cannot add condition to assertions");
        }

        SAMLAttributeStatement attrStatement = new SAMLAttributeStatement();

        SAMLAuthenticationStatement authnStatement = new SAMLAuthenticationStatement();
        authnStatement.setAuthInstant(issued);
        // The authentication method is always the SAML 1.0 unspecified URN, so how the user
        // actually authenticated is not carried.
        authnStatement.setAuthMethod("urn:oasis:names:tc:SAML:1.0:am:unspecified");

        SAMLSubject subject = new SAMLSubject();
        SAMLNameIdentifier name = new SAMLNameIdentifier();
        name.setName(subjectHandle);
        try {
            subject.setNameIdentifier(name);
            authnStatement.setSubject(subject);
            // The attribute statement receives its own copy of the subject instead of sharing the
            // instance with the authentication statement.
            attrStatement.setSubject((SAMLSubject)subject.clone()); // add same subject to attribute statement
        } catch (SAMLException ex) {
            log.error("cannot add subject to the statements");
            throw new BaseException("cannot add subject to the statements");
        } catch (CloneNotSupportedException ex) {
            log.error("cannot add subject to the statements");
            throw new BaseException("cannot add subject to the statements");
        }

        /* Status code */
        ArrayList<QName> codes = new ArrayList<QName>();
        // Success goes first and the result second, matching the order that fromSAML demands when
        // decoding.
        codes.add(SAMLException.SUCCESS);

        codes.add(result);

        if (interfaces != null) {
            if (result.equals(EDUGAIN_NAMESPACE_RESULT_CONNECT_TO)) {
                if (interfaces != null) {
                    Iterator ifaces = interfaces.iterator();
                    String message = "";

                    while (ifaces.hasNext()) {
                        message += ((URI)ifaces.next()).toString();
                        if (ifaces.hasNext())
                            message += " ";
                    }

                    resultMessage = message;
                }
            }
            else
                log.warn("Interfaces set, but Result is not ConnectTo, ignoring");
        }

        // Fault is not in the accepted set, so an object whose result is still fault cannot be
        // encoded and throws here.
        if (!result.equals(EDUGAIN_NAMESPACE_RESULT_ACCEPTED) &&
                !result.equals(EDUGAIN_NAMESPACE_RESULT_INVALID_CREDENTIALS) &&
                !result.equals(EDUGAIN_NAMESPACE_RESULT_UNKNOWN_HOMESITE) &&
                !result.equals(EDUGAIN_NAMESPACE_RESULT_CONNECT_TO) &&
                !result.equals(EDUGAIN_NAMESPACE_RESULT_REDIRECT_USER_TO) &&
                !result.equals(EDUGAIN_NAMESPACE_RESULT_INSUFFICIENT_DATA)) {
            /* invalid result */
            log.error("invalid result " + result.toString());
            throw new BaseException("invalid result " + result.toString());
        }

        // OpenSAML 1 carries the status as a SAMLException built from the code list and message.
        SAMLException status = new SAMLException(codes, resultMessage);

        /* parse attributes */
        SAMLAssertion attrAssertion = null;

        // The attribute assertion is created lazily on the first attribute, so an empty or null
        // list produces no attribute assertion. It copies the authentication assertion's window,
        // issuer and a clone of its audience condition.
        if (attributeValueList != null) {
            for (int i = 0 ; i < attributeValueList.size() ; i++) {
                if (attrAssertion == null) {
                    attrAssertion = new SAMLAssertion();
                    attrAssertion.setMinorVersion(minor);
                    attrAssertion.setIssueInstant(issued);
                    attrAssertion.setNotBefore(notBefore);
                    attrAssertion.setNotOnOrAfter(notOnOrAfter);
                    attrAssertion.setIssuer(producerId.toString());
                    try {
                        attrAssertion.addCondition((SAMLAudienceRestrictionCondition)condition.clone());
                    } catch (SAMLException ex) {
                        log.error("cannot add condition to the attribute assertion");
                        throw new BaseException("cannot condition to the attribute assertion");
                    } catch (CloneNotSupportedException ex) {
                        log.error("cannot add condition to the attribute assertion");
                        throw new BaseException("cannot add condition to the attribute assertion");
                    }

                }

                SAMLAttribute attribute = new SAMLAttribute();
                attribute.setName(attributeValueList.get(i).getName());
                attribute.setNamespace(attributeValueList.get(i).getNameSpace());
                try {
                    // Each AttributeValues entry becomes one SAMLAttribute with the same name,
                    // namespace and values, all collected into the single attribute statement.
                    attribute.setValues(attributeValueList.get(i).getValues());
                    attrStatement.addAttribute(attribute);
                } catch (SAMLException ex) {
                    log.error("cannot add attribute to the statement");
                    throw new BaseException("cannot add attribute to the statement");
                }
            }
            try {
                if (attrAssertion != null)
                    attrAssertion.addStatement(attrStatement);
            } catch (SAMLException ex) {
                log.error("cannot add attribute statement to the assertion");
                throw new BaseException("cannot add attribute statement to the assertion");
            }
        }

        /* Assertions */

        try {
            // The authentication statement is added last, after the attribute work, but still
            // before signing.
            authnAssertion.addStatement(authnStatement);
        } catch (SAMLException ex) {
            log.error("cannot add authentication statement to the assertion");
            throw new BaseException("cannot add authentication statement to the assertion");
        }

        // A StatusDetail element in the SAML 1.0 protocol namespace, with no prefix, is appended
        // to the status DOM. It wraps an edugain:AdditionalData element that declares its own
        // namespace. The status is then reloaded from the edited DOM so the extra element is kept.
        if (additionalData != null) {
            // append a StatusDetail element holding the additional data to the status
            try {
                Element element = (Element)status.toDOM();
                Document document = element.getOwnerDocument();
                Element statusDetail = document.createElementNS("urn:oasis:names:tc:SAML:1.0:protocol", "StatusDetail");
                Element data = (Element) statusDetail.appendChild(document.createElementNS(BaseDefinitions.EDUGAIN_NS, "edugain:AdditionalData"));
                data.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:edugain", BaseDefinitions.EDUGAIN_NS);
                data.setTextContent(additionalData);
                element.appendChild(statusDetail);
                status.fromDOM(element);
            } catch (SAMLException ex) {
                log.error("cannot add additional data to the response");
                throw new BaseException("cannot add additional data to the response");
            }
        }

        try {
            // The status is attached only after any StatusDetail has been added, so the response
            // carries the extended version.
            response.setStatus(status);
        } catch (SAMLException ex) {
            log.error("cannot add status to response");
            throw new BaseException("cannot add status to response");
        }

        /* Sign */

        try {
            // Assertions are signed before they are placed in the response. The response itself is
            // signed last, only in strict mode and after the assertions are added, so its
            // signature is computed over the finished content.
            signer.sign(authnAssertion);
            if (attrAssertion != null)
                signer.sign(attrAssertion);
        } catch (ValidationException ex) {
            log.error("cannot sign SAML assertions " + ex.getLocalizedMessage());
            throw new BaseException("cannot sign SAML assertions " + ex.getLocalizedMessage());
        }

        try {
            response.addAssertion(authnAssertion);
            if (attrAssertion != null)
                response.addAssertion(attrAssertion);
        } catch (SAMLException ex) {
            log.error("cannot add assertions to response");
            throw new BaseException("cannot add assertions to response");
        }

        if (strictMode) {
            try {
                signer.sign(response);
            } catch (ValidationException ex) {
                log.error("strict mode set and cannot sign SAML response");
                throw new BaseException("strict mode set and cannot sign SAML response");
            }
        }

        log.debug("SAMLResponse built: " + response.getId());

        return response;
    }

    /**
     * Always marks the result as fault with incompatible versions and throws, so configuring SAML
     * 2.0 makes toSAML fail.
     */
    private org.opensaml.saml2.core.Response toSAML2(int minor) throws BaseException {
        // SAML 2 is not supported
        result = EDUGAIN_NAMESPACE_RESULT_FAULT;
        errorReason = EDUGAIN_NAMESPACE_RESULT_INCOMPATIBLE_VERSIONS;
        errorMessage = "SAML version 2 unsupported";
        log.error("SAML version 2 unsupported");
        throw new BaseException("SAML version 2 unsupported");
    }

    /**
     * Stays null until an attribute is added, a list is set, or a decoded message holds an
     * attribute statement; null and empty both mean no attribute assertion is emitted.
     */
    private ArrayList<AttributeValues> attributeValueList = null;
    /**
     * Set by decoding from the name identifier of the authentication statement, or through the
     * setter, and required by toSAML.
     */
    private String subjectHandle = null;
}
