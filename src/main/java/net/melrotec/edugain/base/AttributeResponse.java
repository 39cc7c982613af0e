/*
 * Converts an attribute-query answer between this object's fields and a SAML 1.x response, in both
 * directions. fromSAML walks a SAMLResponse along one fixed path: structural check, first
 * assertion, its first audience condition, validity window, first attribute statement, optional
 * signature checks, then the two status codes and the status detail. At the first broken rule it
 * sets errorReason and errorMessage and throws BaseException. toSAML first checks that each
 * required field is set, then picks SAML 1.0 or 1.1 from the configured version and builds the
 * response, assertion, condition, statement, attributes and status. The strictMode flag links both
 * directions to the validation package: decoding then demands a signed, validated assertion and
 * response, and encoding signs both. SAML 2 is refused in both directions.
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
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLSubject;
import org.opensaml.common.SAMLVersion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Response message of an attribute query
 *
 */
public class AttributeResponse extends Response implements Serializable{

    /**
     * Name identifier of the subject. Decoding fills it from the first attribute statement, and
     * toSAML requires it to be non-null.
     */
    protected String subjectHandle;
    /**
     * Resolved attributes, in the order they were read or added. Stays null until an add method,
     * the setter or a decode that finds a statement creates it. toSAML rejects null but accepts an
     * empty list.
     */
    protected ArrayList<AttributeValues> attributeValues;

    /**
     * Constructor
     * creates a new empty AttributeResponse
     */
    public AttributeResponse() {
        super();
        log = Logger.getLogger(AttributeResponse.class);
    }

    /**
     * Constructor
     * creates a new AttributeResponse starting from a SAMLResponse object
     */
    public AttributeResponse(SAMLResponse rsp) throws BaseException {
        super();
        // The logger must be in place before fromSAML runs, because fromSAML logs on every path,
        // including the null check.
        log = Logger.getLogger(AttributeResponse.class);
        fromSAML(rsp);
    }

    /**
     * Constructor
     * creates a new AttributeResponse starting from a SAMLResponse object
     */
    public AttributeResponse(SAMLResponse rsp, boolean strict) throws BaseException {
        super();
        log = Logger.getLogger(AttributeResponse.class);
        // Set before decoding so that fromSAML demands and validates signatures on both the
        // assertion and the response. The other constructors keep whatever strictMode value is
        // inherited.
        this.strictMode = strict;
        fromSAML(rsp);
    }

    /**
     * Constructor
     * creates a new AttributeResponse starting from a org.opensaml.saml2.core.Response object
     */
    public AttributeResponse(org.opensaml.saml2.core.Response rsp) throws BaseException {
        super();
        log = Logger.getLogger(AttributeResponse.class);
        // This call always throws because SAML 2 decoding is refused, so this constructor never
        // completes normally.
        fromSAML(rsp);
    }

    /**
     * sets the authenticated subject
     */
    public void setSubjectHandle(String handle) {
        subjectHandle = handle;
    }

    /**
     * gets the authenticated subject
     */
    public String getSubjectHandle() {
        return subjectHandle;
    }

    /**
     * gets the list of attribute names-values pairs that have been resolved
     */
    public ArrayList<AttributeValues> getAttributeValueList() {
        // Returns the internal list itself, not a copy, so caller changes show up in later toSAML
        // output. May be null.
        return (attributeValues);
    }

    /**
     * appends on the list of attribute names-values pair that have been resolved
     */
    public void addAttributeValue(String namespace, String name, String values[]) {
        // Creates the list on the first add. After a decode, further adds append to the decoded
        // attributes.
        if (attributeValues==null) attributeValues = new ArrayList<AttributeValues>();
        attributeValues.add(new AttributeValues(namespace, name, values));
    }

    /**
     * appends on the list of attribute names-values that have been resolved
     */
    public void addAttributeValue(AttributeValues values) {
        if (attributeValues==null) attributeValues = new ArrayList<AttributeValues>();
        attributeValues.add(values);
    }

    /**
     * sets the entire list of attribute names-values pairs that have been resolved
     */
    public void setAttributeValueList(ArrayList<AttributeValues> attributeValueList){
        // Stores the caller's list as given. Passing null makes toSAML fail until an attribute is
        // added again.
        attributeValues = attributeValueList;
    }

    /**
     * decodes a SAMLResponse object
     */
    public void fromSAML(SAMLResponse response) throws BaseException {
        SAMLAssertion assertion;
        SAMLNameIdentifier name;
        SAMLSubject subject;
        SAMLAudienceRestrictionCondition condition;
        SAMLAttributeStatement statement;
        QName success_code;

        // A null response is rejected before anything is stored and without setting errorReason.
        if (response==null) {
            log.error("null response");
            throw new BaseException("null response");
        }

        log.debug("SAMLResponse to decode: " + response.getId());

        // The decoded message is kept, and result starts as fault, so any throw before the second
        // status code is read leaves result marking a fault.
        samlObject = response;
        result = EDUGAIN_NAMESPACE_RESULT_FAULT;

        Validator validator;
        try {
            // The validator is built before the message is examined, even when strictMode is off
            // and it is never used. A failing setup therefore aborts every decode.
            validator = new Validator();
        }
        catch (ValidationException ex) {
            errorReason = EDUGAIN_NAMESPACE_RESULT_FAULT;
            errorMessage = "cannot instantiate validator";
            log.error(errorMessage);
            throw new BaseException(errorMessage);
        }
        
        try {
            // This library structural check runs before any field is copied, so a malformed
            // message leaves responseID, inResponseTo and the others untouched.
            response.checkValidity();
        }
        catch (SAMLException ex) {
            errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
            errorMessage = "error in the structure or codification of the message: "+ex.getLocalizedMessage();
            log.error(errorMessage);
            throw new BaseException(errorMessage);
        }

        this.responseID = response.getId();
        this.inResponseTo = response.getInResponseTo();
        // Only the first assertion is decoded and any later ones are ignored. Each missing part in
        // the nesting below maps to its own malformed-message error in the matching else branch at
        // the end of the method.
        Iterator assertions = response.getAssertions();
        if (assertions.hasNext()) {
            assertion = (SAMLAssertion)assertions.next();
            Iterator conditions = assertion.getConditions();
            if (conditions.hasNext()) {
                // Only the first condition is read, and it is cast to an audience restriction. An
                // assertion whose first condition is of another kind cannot be decoded.
                condition = (SAMLAudienceRestrictionCondition)conditions.next();
                Iterator audiences = condition.getAudiences();
                if (audiences.hasNext()) {
                    try {
                      // The first audience becomes the consumer. For example, "urn:x:consumer"
                      // parses into a URI, while a string containing a space fails parsing and is
                      // reported as malformed.
                      this.consumerId = new URI((String)audiences.next());
                    }
                    catch (URISyntaxException ex) {
                      errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                      errorMessage = "URI syntax exception while rebuilding ConsumerID field";
                      log.error(errorMessage);
                      throw new BaseException(errorMessage);
                    }

                    notBefore = assertion.getNotBefore();
                    notOnOrAfter = assertion.getNotOnOrAfter();
                    try {
                      // The assertion issuer is taken as the producer and must also parse as a
                      // URI.
                      this.producerId = new URI(assertion.getIssuer());
                    }
                    catch (URISyntaxException ex) {
                      errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                      errorMessage = "URI syntax exception while rebuilding ProducerID field";
                      log.error(errorMessage);
                      throw new BaseException(errorMessage);
                    }
                    // The accepted window is notBefore <= now <= notOnOrAfter, because before()
                    // and after() are strict, and a null bound is not checked. For example,
                    // notOnOrAfter 10:00:00.000 with now at 10:00:00.001 is reported as expired.
                    Date now = new Date();
                    if ((notBefore!=null && now.before(notBefore)) || (notOnOrAfter!=null && now.after(notOnOrAfter))) {
                        errorReason = EDUGAIN_NAMESPACE_RESULT_EXPIRED_MESSAGE;
                        errorMessage = "the validity time of the content of the message has expired";
                        log.error(errorMessage);
                        throw new BaseException(errorMessage);
                    }
                    Iterator statements = assertion.getStatements();
                    if (statements.hasNext()) {
                        // Only the first statement is read, and it is cast to an attribute
                        // statement. With no statement, subjectHandle and attributeValues keep
                        // their earlier values.
                        statement = (SAMLAttributeStatement)statements.next();
                        subject = statement.getSubject();
                        name = subject.getNameIdentifier();
                        if (name==null) {
                            errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                            errorMessage = "no name identifier found in the subject of the statement";
                            log.error(errorMessage);
                            throw new BaseException(errorMessage);
                        }
                        this.subjectHandle = name.getName();
                        // A fresh list replaces any attributes added before decoding.
                        attributeValues = new ArrayList<AttributeValues>();
                        Iterator attributes = statement.getAttributes();
                        while(attributes.hasNext()) {
                            SAMLAttribute attribute = (SAMLAttribute)attributes.next();
                            AttributeValues attrVals = new AttributeValues();
                            attrVals.setNameSpace(attribute.getNamespace());
                            attrVals.setName(attribute.getName());

                            Iterator values = attribute.getValues();
                            while(values.hasNext()){
                                // Each value is cast to String, and values keep their document
                                // order.
                                attrVals.addValue((String)values.next());
                            }
                            attributeValues.add(attrVals);
                        }

                    }
                    
                    // Signature checks run after the body has been copied, so on a trust error the
                    // fields already hold the decoded subject and attributes.
                    if (strictMode) {
                        if (!assertion.isSigned()) {
                            errorReason = EDUGAIN_NAMESPACE_RESULT_TRUST_ERROR;
                            errorMessage = "strict mode set and assertion is not signed";
                            log.error(errorMessage);
                            throw new BaseException(errorMessage);
                        }
                        try {
                            validator.validate(assertion);
                        }
                        catch (ValidationException ex) {
                            errorReason = EDUGAIN_NAMESPACE_RESULT_TRUST_ERROR;
                            errorMessage = "strict mode set and assertion validation failed: " + ex.getLocalizedMessage();
                            log.error("strict mode set and assertion validation failed");
                            throw new BaseException(errorMessage);
                        }
                    }
                    else {
                        log.warn("skipping assertion validation");
                        log.warn("assertions containing SAML AttributeStatement in response to an eduGAIN AttributeRequest SHOULD be signed and therefore validated");
                    }


                    // Two codes are read in order: the first must be the SAML Success code and the
                    // second carries the eduGAIN result. For example, Success followed by Accepted
                    // decodes with result Accepted, while a lone Success fails as "status code
                    // missing".
                    Iterator codes = response.getStatus().getCodes();
                    if (codes.hasNext()) {
                        success_code = (QName)codes.next();
                        if (!success_code.equals(SAMLException.SUCCESS)) {
                            errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                            errorMessage = "at least one 'Success' status code must be present, "+success_code.toString()+" found instead";
                            log.error(errorMessage);
                            throw new BaseException(errorMessage);
                        }
                        else {
                            if (codes.hasNext()) {
                                this.result = (QName)codes.next();
                                this.resultMessage = response.getStatus().getMessage();
                                if (this.result.equals(EDUGAIN_NAMESPACE_RESULT_CONNECT_TO)) {
                                    if (resultMessage!=null) {
                                        // For ConnectTo, the status message lists interface URIs
                                        // separated by single spaces, so "urn:a urn:b" becomes two
                                        // entries. This mirrors the join in toSAML1.
                                        String list[] = resultMessage.split(" ");
                                        interfaces = new ArrayList<URI>();
                                        for (int i=0; i<list.length; i++ ) {
                                            try {
                                                interfaces.add(new URI(list[i]));
                                            }
                                            catch (URISyntaxException ex) {
                                                errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                                                errorMessage = "URI syntax exception while rebuilding Interfaces field";
                                                log.error(errorMessage);
                                                throw new BaseException(errorMessage);
                                            }
                                        }
                                    }
                                }
                                else if (!this.result.equals(EDUGAIN_NAMESPACE_RESULT_ACCEPTED) &&
                                         !this.result.equals(EDUGAIN_NAMESPACE_RESULT_INVALID_CREDENTIALS) &&
                                         !this.result.equals(EDUGAIN_NAMESPACE_RESULT_UNKNOWN_HOMESITE)) {
                                    // Only Accepted, InvalidCredentials, UnknownHomesite and
                                    // ConnectTo are decoded. Any other second code is rejected
                                    // here, and result is left holding that code.
                                    log.error("invalid result "+result.toString());
                                    throw new BaseException("invalid result "+result.toString());
                                }

                                try {
                                  // The status is serialized to DOM so the first child element
                                  // named StatusDetail can be found. The match is on the full node
                                  // name. Its text content, including the nested AdditionalData
                                  // text written by toSAML1, becomes additionalData.
                                  Element status = (Element)response.getStatus().toDOM();
                                  NodeList no_list = status.getChildNodes();
                                  for (int i=0; i<no_list.getLength(); i++) {
                                    if (no_list.item(i).getNodeName().equals("StatusDetail") &&
                                        no_list.item(i).getNodeType()==Node.ELEMENT_NODE) {
                                      additionalData = no_list.item(i).getTextContent();
                                      break;
                                    }
                                  }
                                }
                                catch (SAMLException ex) {
                                  errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                                  errorMessage = "unexpected error while trying to retrieve additional data";
                                  log.error(errorMessage);
                                  throw new BaseException(errorMessage);
                                }
                                // issued is set only once the status has been decoded.
                                issued = response.getIssueInstant();

                                // The response signature is checked last, after all fields are
                                // set. If validation fails, result reverts to fault before the
                                // throw.
                                if (strictMode) {
                                    if (!response.isSigned()) {
                                        errorReason = EDUGAIN_NAMESPACE_RESULT_TRUST_ERROR;
                                        errorMessage = "strict mode set and response is not signed";
                                        log.error(errorMessage);
                                        throw new BaseException(errorMessage);
                                    }
                                    try {
                                        validator.validate(response);
                                    }
                                    catch (ValidationException ex) {
                                        this.result = EDUGAIN_NAMESPACE_RESULT_FAULT;
                                        errorReason = EDUGAIN_NAMESPACE_RESULT_TRUST_ERROR;
                                        errorMessage = "strict mode set and response validation failed: " + ex.getLocalizedMessage();
                                        log.error("strict mode set and response validation failed");
                                        throw new BaseException(errorMessage);
                                    }
                                }

                                log.debug("AttributeResponse built: " + responseID);
                                return;
                            }
                            else {
                                errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                                errorMessage = "status code missing";
                                log.error(errorMessage);
                                throw new BaseException(errorMessage);
                            }
                        }
                    }
                    else {
                        errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                        errorMessage = "at least one 'Success' status code must be present";
                        log.error(errorMessage);
                        throw new BaseException(errorMessage);
                    }
                }
                else {
                    errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                    errorMessage = "conditions found without audience";
                    log.error(errorMessage);
                    throw new BaseException(errorMessage);
                }
            }
            else {
                errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
                errorMessage = "no conditions found within the assertion";
                log.error(errorMessage);
                throw new BaseException(errorMessage);
            }
        }
        else {
            errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
            errorMessage = "no assertions found within the response";
            log.error(errorMessage);
            throw new BaseException(errorMessage);
        }
    }

    /**
     * this implementation doesn't support SAML2, thus each method call fails
     */
    public void fromSAML(org.opensaml.saml2.core.Response response) throws BaseException {

        // samlObject and the error fields are set before the unconditional throw below.
        if (response==null) {
            log.error("null response");
            throw new BaseException("null response");
        }
        log.debug("Response to decode: " + response.toString());
        samlObject = response;

        result = EDUGAIN_NAMESPACE_RESULT_FAULT;
        errorReason = EDUGAIN_NAMESPACE_RESULT_INCOMPATIBLE_VERSIONS;
        errorMessage = "SAML version 2 unsupported";
        log.error(errorMessage);
        throw new BaseException(errorMessage);
    }

    /**
     * encodes the object in a SAML object
     */
    public Object toSAML() throws BaseException {
        Object response = null;

        log.debug("AttributeResponse to encode: " + getResponseID());

        // Each field the SAML output needs must be non-null. issued and additionalData are not
        // checked here, and an empty attribute list passes.
        if (responseID==null) {
            log.error("'ResponseID' field cannot be empty");
            throw new BaseException("'ResponseID' field cannot be empty");
        }
        if (producerId==null) {
            log.error("'ProducerID' field cannot be empty");
            throw new BaseException("'ProducerID' field cannot be empty");
        }
        if (consumerId==null) {
            log.error("'ConsumerID' field cannot be empty");
            throw new BaseException("'ConsumerID' field cannot be empty");
        }
        if (notBefore==null) {
            log.error("'NotBefore' field cannot be empty");
            throw new BaseException("'NotBefore' field cannot be empty");
        }
        if (notOnOrAfter==null) {
            log.error("'NotOnOrAfter' field cannot be empty");
            throw new BaseException("'NotOnOrAfter' field cannot be empty");
        }
        if (inResponseTo==null) {
            log.error("'InResponseTo' field cannot be empty");
            throw new BaseException("'InResponseTo' field cannot be empty");
        }
        if (result==null) {
            log.error("'Result' field cannot be empty");
            throw new BaseException("'Result' field cannot be empty");
        }
        if (attributeValues==null) {
            log.error("'AttributeValueList' field cannot be empty");
            throw new BaseException("'AttributeValueList' field cannot be empty");
        }
        if (subjectHandle==null) {
            log.error("'SubjectHandle' field cannot be empty");
            throw new BaseException("'SubjectHandle' field cannot be empty");
        }

        /**
         * check configured SAML version
         */
        if (Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_10)) response = toSAML1(0);
        // The configured version selects the encoder. 1.0 and 1.1 both go to toSAML1 with minor 0
        // or 1, and 2.0 goes to toSAML2, which always throws.
        if (Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_11)) response = toSAML1(1);
        if (Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_20)) response = toSAML2(0); //dummy as it throws an exception

        // The built response is stored as samlObject as well as returned.
        samlObject = response;
        return response;
    }

    /**
     * encodes the object in a SAML 1.0/1.1 object
     */
    private SAMLResponse toSAML1(int minor) throws BaseException {
        SAMLSigner signer = null;

        // In strict mode the signer is created first, so a missing signing setup fails before any
        // SAML object is built.
        if (strictMode) {
            try {
                signer = new SAMLSigner();
            }
            catch (ValidationException ex) {
                log.error("cannot instantiate SAML signer");
                throw new BaseException("cannot instantiate SAML signer");
            }
        }

        SAMLResponse response = new SAMLResponse();
        response.setIssueInstant(issued);
        response.setId(responseID);
        response.setInResponseTo(inResponseTo);

        SAMLAssertion assertion = new SAMLAssertion();
        // The minor version chosen in toSAML is applied only to the assertion.
        assertion.setMinorVersion(minor);
        assertion.setIssueInstant(this.issued);
        assertion.setNotBefore(notBefore);
        assertion.setNotOnOrAfter(notOnOrAfter);
        assertion.setIssuer(producerId.toString());

        SAMLAudienceRestrictionCondition condition = new SAMLAudienceRestrictionCondition();
        // consumerId is written in its ASCII form, which fromSAML parses back into a URI.
        condition.addAudience(consumerId.toASCIIString());
        try {
            assertion.addCondition(condition);
        }
        catch (SAMLException ex) {
            log.error("cannot add condition to assertion");
            throw new BaseException("cannot add condition to assertion");
        }


        SAMLAttributeStatement statement = new SAMLAttributeStatement();
        SAMLSubject subject = new SAMLSubject();
        SAMLNameIdentifier name = new SAMLNameIdentifier();
        name.setName(subjectHandle);
        try {
            subject.setNameIdentifier(name);
            statement.setSubject(subject);
        }
        catch (SAMLException ex) {
            log.error("cannot add subject to the statement");
            throw new BaseException("cannot add subject to the statement");
        }

        ArrayList<QName> codes = new ArrayList<QName>();
        // Success comes first and the eduGAIN result second, which is the order fromSAML requires.
        codes.add(SAMLException.SUCCESS);
        codes.add(result);

        // Interfaces are joined with single spaces into resultMessage only when the result is
        // ConnectTo; for example, urn:a and urn:b give "urn:a urn:b". Otherwise any resultMessage
        // already set is used unchanged.
        if (interfaces!=null) {
          if (result.equals(EDUGAIN_NAMESPACE_RESULT_CONNECT_TO)) {
            if (interfaces!=null) {
              Iterator ifaces = interfaces.iterator();
              String message = "";
              while (ifaces.hasNext()) {
                message = message+((URI)ifaces.next()).toString();
                if (ifaces.hasNext()) message = message+" ";
              }
              resultMessage = message;
            }
          }
          else {
            log.warn("Interfaces set, but Result is not ConnectTo, ignoring");
          }
        }

        // This is the same allowed set that decoding accepts. The check runs after the message is
        // composed but before the status exists, so an invalid result stops encoding.
        if (!result.equals(EDUGAIN_NAMESPACE_RESULT_ACCEPTED) &&
            !result.equals(EDUGAIN_NAMESPACE_RESULT_INVALID_CREDENTIALS) &&
            !result.equals(EDUGAIN_NAMESPACE_RESULT_UNKNOWN_HOMESITE) &&
            !result.equals(EDUGAIN_NAMESPACE_RESULT_CONNECT_TO)) {
            log.error("invalid result "+result.toString());
            throw new BaseException("invalid result "+result.toString());
        }


        // The library represents a SAML status as a SAMLException holding the code list and the
        // message.
        SAMLException status = new SAMLException(codes, resultMessage);

        // Each entry becomes one SAMLAttribute with its name, namespace and values, added in list
        // order.
        for(int i=0; i<attributeValues.size(); i++) {
            SAMLAttribute attribute = new SAMLAttribute();
            attribute.setName(attributeValues.get(i).getName());
            attribute.setNamespace(attributeValues.get(i).getNameSpace());
            try {
                attribute.setValues(attributeValues.get(i).getValues());
                statement.addAttribute(attribute);
            }
            catch (SAMLException ex) {
                log.error("cannot add attribute to the statement");
                throw new BaseException("cannot add attribute to the statement");
            }
        }
        try {
            assertion.addStatement(statement);
        }
        catch (SAMLException ex) {
            log.error("cannot add statement to the assertion");
            throw new BaseException("cannot add statement to the assertion");
        }

        // The detail is added by serializing the status to DOM, appending a StatusDetail element
        // that holds an edugain:AdditionalData child with its namespace declared, and then
        // reloading the status from that DOM.
        if (additionalData!=null) {
          try {
            Element top = (Element)status.toDOM();
            Document doc = top.getOwnerDocument();
            Element new_el = doc.createElementNS("urn:oasis:names:tc:SAML:1.0:protocol", "StatusDetail");
            Element data = (Element) new_el.appendChild(doc.createElementNS(BaseDefinitions.EDUGAIN_NS, "edugain:AdditionalData"));
            data.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:edugain", BaseDefinitions.EDUGAIN_NS);
            data.setTextContent(this.additionalData);
            top.appendChild(new_el);
            status.fromDOM(top);
          }
          catch (SAMLException ex) {
            log.error("cannot add additional data to the response");
            throw new BaseException("cannot add additional data to the response");
          }
        }

        try {
            response.setStatus(status);
        }
        catch (SAMLException ex) {
            log.error("cannot add status to response");
            throw new BaseException("cannot add status to response");
        }

        // The assertion is signed before it is added, and the response is signed after, so the
        // response signature covers the already signed assertion.
        if (strictMode) {
            try {
                signer.sign(assertion);
            }
            catch (ValidationException ex) {
                log.error("strict mode set and cannot sign SAML assertion");
                throw new BaseException("strict mode set and cannot sign SAML assertion");
            }
        }
        try {
            response.addAssertion(assertion);
        }
        catch (SAMLException ex) {
            log.error("cannot add assertion to response");
            throw new BaseException("cannot add assertion to response");
        }

        if (strictMode) {
            try {
                signer.sign(response);
            }
            catch (ValidationException ex) {
                log.error("strict mode set and cannot sign SAML response");
                throw new BaseException("strict mode set and cannot sign SAML response");
            }
        }

        log.debug("SAMLResponse built: " + response.getId());

        return response;
    }

    /**
     * this implementation doesn't support SAML2, thus each method call fails
     */
    private org.opensaml.saml2.core.Response toSAML2(int minor) throws BaseException {

        // Sets the fault fields and throws on every call, so configuring version 2.0 makes every
        // toSAML call fail.
        result = EDUGAIN_NAMESPACE_RESULT_FAULT;
        errorReason = EDUGAIN_NAMESPACE_RESULT_INCOMPATIBLE_VERSIONS;
        errorMessage = "SAML version 2 unsupported";
        log.error(errorMessage);
        throw new BaseException(errorMessage);
    }

}
