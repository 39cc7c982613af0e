/*
 * Holds one SAML 1.x authorization decision query as plain fields and converts it in both
 * directions. fromSAML takes a received SAMLRequest apart. Resource, actions and subject handle
 * come from the query, policy references and attribute values come from its evidence, and the
 * cache reference and attribute authority come from the subject's confirmation data. toSAML goes
 * the other way once the required fields are set, choosing SAML 1.0 or 1.1 from the Configurator;
 * SAML 2 is refused in both directions. With strictMode on, decoding demands a signed and
 * validated assertion and request, and encoding signs both.
 */
package net.melrotec.edugain.base;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import net.melrotec.edugain.validation.SAMLSigner;
import net.melrotec.edugain.validation.ValidationException;
import net.melrotec.edugain.validation.Validator;

import org.apache.log4j.Logger;
import org.opensaml.SAMLAction;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAuthorizationDecisionQuery;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLSubject;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml1.core.RequestAbstractType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AuthorizationRequest extends Request implements Serializable{
    /**
     * Null until an action is added or a request is decoded; toSAML refuses to run while it is
     * null.
     */
    protected ArrayList<SAMLAction> actions;
    /**
     * Each entry becomes one SAMLAttribute in the attribute statement carried as evidence; toSAML
     * needs it non-null, though it may be empty.
     */
    private ArrayList<AttributeValues> attributeValueList;
    protected String subjectHandle;
    /**
     * Plain string evidence items; every constructor creates it empty, but setPolicyReference can
     * put null back, which toSAML1 tolerates.
     */
    protected ArrayList<String> policyReference;
    /**
     * Endpoint carried in the subject confirmation data; AuthorizationRequester sends to it when
     * no other address is given.
     */
    private URI attributeAuthority;

    public AuthorizationRequest() {
        super();
        policyReference = new ArrayList<String>();
        log = Logger.getLogger(AuthorizationRequest.class);
    }

    public AuthorizationRequest(SAMLRequest request) throws BaseException {
        super();
        policyReference = new ArrayList<String>();
        log = Logger.getLogger(AuthorizationRequest.class);
        fromSAML(request);
    }

    /**
     * strictMode is set before fromSAML runs, so the signature and validation checks apply to this
     * very decode.
     */
    public AuthorizationRequest(SAMLRequest request, boolean strict) throws BaseException {
        super();
        policyReference = new ArrayList<String>();
        log = Logger.getLogger(AuthorizationRequest.class);
        strictMode = strict;
        fromSAML(request);
    }

    /**
     * Always ends in BaseException, since the RequestAbstractType overload of fromSAML rejects
     * SAML 2.
     */
    public AuthorizationRequest(RequestAbstractType request) throws BaseException {
        super();
        policyReference = new ArrayList<String>();
        log = Logger.getLogger(AuthorizationRequest.class);
        fromSAML(request);
    }

    /**
     * Wraps the pair in a SAMLAction and creates the list on first use; a SAMLException from the
     * constructor is logged and rethrown as BaseException.
     */
    public void addAction(String namespace, String action) throws BaseException {
        if (actions == null) {
            actions = new ArrayList<SAMLAction>();
        }
        try {
            actions.add(new SAMLAction(namespace, action));
        } catch (SAMLException ex) {
            log.error("cannot create action " + namespace + ", " + action);
            throw new BaseException("cannot create action " + namespace + ", " + action);
        }
    }

    public void addAction(SAMLAction action) throws BaseException {
        if (actions == null) {
            actions = new ArrayList<SAMLAction>();
        }
        actions.add(action);
    }

    public ArrayList<SAMLAction> getActions() {
        return actions;
    }

    /**
     * Drops every action whose data equals the given string, going through the iterator so removal
     * during the loop is allowed; does nothing when no actions exist.
     */
    public void removeAction(String action) {
        if (this.actions != null) {
            for (Iterator<SAMLAction> i = this.actions.iterator(); i.hasNext();) {
                if (action.equals(i.next().getData())) {
                    i.remove();
                }
            }
        }
    }

    public ArrayList<AttributeValues> getAttributeValueList() {
        return attributeValueList;
    }

    public void addAttributeValue(AttributeValues attribute) {
        if (attributeValueList == null) {
            attributeValueList = new ArrayList<AttributeValues>();
        }
        attributeValueList.add(attribute);
    }

    /**
     * Replaces the list as given; passing null makes toSAML fail later.
     */
    public void setAttributeValueList(ArrayList<AttributeValues> list) {
        attributeValueList = list;
    }

    public void setSubjectHandle(String handle) {
        subjectHandle = handle;
    }

    public String getSubjectHandle() {
        return subjectHandle;
    }

    public ArrayList<String> getPolicyReference() {
        return policyReference;
    }
    public void addPolicyReference(String policy){
        if(policyReference==null)
            policyReference=new ArrayList<String>();
        policyReference.add(policy);
    }
    public void setPolicyReference(ArrayList<String> list){
        policyReference=list;
    }
    public URI getAttributeAuthority() {
        return attributeAuthority;
    }

    public void setAttributeAuthority(URI authority) {
        attributeAuthority = authority;
    }

    /**
     * Fills the fields from a received request; a structural error, missing subject or name
     * identifier, missing assertion or failed strict check ends in BaseException, and fields
     * decoded before that point keep their new values.
     */
    public void fromSAML(SAMLRequest request) throws BaseException {

        if (request == null) {
            log.error("null request");
            throw new BaseException("null request");
        }
        log.debug("SAMLRequest to decode: " + request.getId());
        samlObject = request;
        Validator val = null;
        // The validator is made before decoding starts, so a setup failure stops before any field
        // other than samlObject is written.
        if (strictMode) {
            try {
                val = new Validator();
            } catch (ValidationException ex) {
                log.error("cannot instantiate validator");
                throw new BaseException("cannot instantiate validator");
            }
        }
        try {
            request.checkValidity();
        } catch (SAMLException ex) {
            log.error("error in the structure or codification of the message: " + ex.getLocalizedMessage());
            throw new BaseException("error in the structure or codification of the message: " + ex.getLocalizedMessage());
        }
        // The cast assumes an authorization decision query; any other query type raises
        // ClassCastException.
        SAMLAuthorizationDecisionQuery query = (SAMLAuthorizationDecisionQuery) request.getQuery();
        requestID = request.getId();

        try {
            // Resource must parse as a URI; a value such as "a b" with a space fails and is
            // reported as BaseException.
            resource = new URI(query.getResource());
        } catch (URISyntaxException ex) {
            log.error("URI syntax exception while rebuild Resource field");
            throw new BaseException("URI syntax exception while rebuild Resource field");
        }

        Iterator acts = query.getActions();
        // Replaces any actions added earlier rather than appending to them.
        actions = new ArrayList<SAMLAction>();

        while (acts.hasNext()) {
            actions.add((SAMLAction)acts.next());
        }
        SAMLSubject subject = query.getSubject();
        if (subject == null) {
            log.error("no Subject inside the AuthorizationDecisionQuery");
            throw new BaseException("no Subject inside the AuthorizationDecisionQuery");
        }
        SAMLNameIdentifier identifier = subject.getNameIdentifier();
        if (identifier == null) {
            log.error("no NameIdentifier inside Subject, missing handle");
            throw new BaseException("no NameIdentifier inside Subject, missing handle");
        }
        subjectHandle = identifier.getName();

        Iterator evidences = query.getEvidence();
        SAMLAssertion assertion = null;

        // Assertions and strings are told apart by type; when several assertions appear the last
        // one wins, and evidence of any other type is ignored.
        while (evidences.hasNext()) {
            Object evidence = evidences.next();
            if (evidence instanceof SAMLAssertion) {
                assertion = (SAMLAssertion) evidence;
            } else {
                if (evidence instanceof String) {
                    if (policyReference == null) {
                        policyReference = new ArrayList<String>();
                    }
                    policyReference.add((String) evidence);
                }
            }
        }
        if (assertion != null) {
            Iterator statements = assertion.getStatements();
            // Only the first statement is read, and it is cast to an attribute statement; each
            // attribute value is cast to String, so a non-string value raises ClassCastException.
            if (statements.hasNext()) {
                SAMLAttributeStatement statement = (SAMLAttributeStatement) statements.next();
                attributeValueList = new ArrayList<AttributeValues>();
                Iterator it = statement.getAttributes();
                while (it.hasNext()) {
                    SAMLAttribute attr = (SAMLAttribute) it.next();
                    if (attr != null) {
                        Iterator values = attr.getValues();
                        ArrayList<String> valstr = new ArrayList<String>();

                        if (values != null) {
                            while (values.hasNext()) {
                                valstr.add((String) values.next());
                            }
                        }
                        // Takes namespace first and then name, the reverse of the SAMLAttribute
                        // constructor call in toSAML1.
                        attributeValueList.add(new AttributeValues(attr.getNamespace(), attr.getName(), valstr.toArray(new String[0])));
                    }
                }
            }

            // Strict checks on the assertion run only after its attributes have been copied, so a
            // failure still leaves attributeValueList filled.
            if (strictMode) {
                if (!assertion.isSigned()) {
                    log.error("strict mode set and assertion is not signed");
                    throw new BaseException("strict mode set and assertion is not signed");
                }
                try {
                    val.validate(assertion);
                } catch (ValidationException ex) {
                    log.error("strict mode set and assertion validation failed");
                    throw new BaseException("strict mode set and assertion validation failed: " + ex.getLocalizedMessage());
                }
            }
            // Confirmation methods and data are read from the query's subject, not from the
            // assertion's own subject; methods other than the two edugain ones are skipped.
            Iterator i = subject.getConfirmationMethods();
            Element data = subject.getConfirmationData();
            while (i.hasNext()) {
                String method = (String) i.next();
                NodeList nodes = null;
                if (method.equals("urn:geant:edugain:reference:cache")) {
                    nodes = data.getElementsByTagNameNS("urn:geant:edugain:protocol", "CacheReference");
                    // Exactly one CacheReference is accepted: zero or two matching elements both
                    // end in BaseException.
                    if (nodes.getLength() == 1) {
                        cacheReference = nodes.item(0).getTextContent();
                    } else {
                        log.error("only one CacheReference within urn:geant:edugain:protocol namespace allowed");
                        throw new BaseException("only one CacheReference within urn:geant:edugain:protocol namespace allowed");
                    }

                }
                if (method.equals("urn:geant:edugain:reference:attributeAuthority")) {
                    nodes = data.getElementsByTagNameNS("urn:geant:edugain:protocol", "AttributeAuthority");
                    // Same one-element rule as for CacheReference, and the text must also parse as
                    // a URI.
                    if (nodes.getLength() == 1) {
                        try {
                            attributeAuthority = new URI(nodes.item(0).getTextContent());
                        } catch (URISyntaxException ex) {
                            log.error("URI exception while rebuilding AttributeAuthority field");
                            throw new BaseException("URI exception while rebuilding AttributeAuthority field");
                        }
                    } else {
                        log.error("only one AttributeAuthority within urn:geant:edugain:protocol namespace allowed");
                        throw new BaseException("only one AttributeAuthority within urn:geant:edugain:protocol namespace allowed");
                    }
                }
            }
            // The issue instant is set only on this path; a request without an assertion is
            // rejected below anyway.
            issued = request.getIssueInstant();

            // The request's own signature is checked last, after every field has been decoded.
            if (strictMode) {
                if (!request.isSigned()) {
                    log.error("strict mode set and request is not signed");
                    throw new BaseException("strict mode set and request is not signed");
                }
                try {
                    val.validate(request);
                } catch (ValidationException ex) {
                    log.error("strict mode set and request validation failed");
                    throw new BaseException("strict mode set and request validation failed: " + ex.getLocalizedMessage());
                }
            }
            log.debug("AuthorizationRequest built: " + requestID);
        } else {
            // A request whose evidence holds policy references but no assertion is still rejected
            // here.
            log.error("no assertions inside the SAML request");
            throw new BaseException("no assertions inside the SAML request");
        }
    }

    /**
     * Always throws; only samlObject is kept before the rejection.
     */
    public void fromSAML(RequestAbstractType request) throws BaseException {
        if (request == null) {
            log.error("null request");
            throw new BaseException("null request");
        }
        log.debug("Response to decode: " + request.getID());
        samlObject = request;
        log.error("SAML version 2 unsupported");
        throw new BaseException("SAML version 2 unsupported");
    }

    /**
     * Checks the required fields in this order and reports the first null one; issued, policy
     * references, cache reference and attribute authority are optional. For example, an empty
     * attributeValueList passes while a null one fails.
     */
    public Object toSAML() throws BaseException {
        log.debug("AuthorizationRequest to encode: " + getRequestID());
        if (requestID == null) {
            log.error("'RequestID' field cannot be empty");
            throw new BaseException("'RequestID' field cannot be empty");
        }
        if (producerId == null) {
            log.error("'ProducerID' field cannot be empty");
            throw new BaseException("'ProducerID' field cannot be empty");
        }
        if (consumerId == null) {
            log.error("'ConsumerID' field cannot be empty");
            throw new BaseException("'ConsumerID' field cannot be empty");
        }
        if (resource == null) {
            log.error("'Resource' field cannot be empty");
            throw new BaseException("'Resource' field cannot be empty");
        }
        if( actions == null) {
            log.error("'Actions' field cannot be empty");
            throw new BaseException("'Actions' field cannot be empty");
        }
        if (attributeValueList == null) {
            log.error("'AttributeValueList' field cannot be empty");
            throw new BaseException("'AttributeValueList' field cannot be empty");
        }
        if (subjectHandle == null) {
            log.error("'SubjectHandle' field cannot be empty");
            throw new BaseException("'SubjectHandle' field cannot be empty");
        }
        // The configured version picks the encoder: 1.0 gives toSAML1(0), 1.1 gives toSAML1(1),
        // and 2.0 throws through toSAML2. The result is also kept in samlObject.
        Object request = null;
        if(Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_10))
            request=toSAML1(0);
        if(Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_11))
            request=toSAML1(1);
        if(Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_20))
            request=toSAML2(0);
        samlObject=request;
        return request;

    }

    /**
     * Builds the request, its query and subject, then an assertion with one attribute statement
     * that goes into the query as evidence after any policy references; minor is the SAML minor
     * version written into the request.
     */
    private SAMLRequest toSAML1(int minor) throws BaseException {
        SAMLSigner signer=null;
        // The signer is created before anything is built, so a setup failure stops encoding early.
        if (strictMode) {
            try {
                signer = new SAMLSigner();
            } catch (ValidationException ex) {
                log.error("cannot instantiate SAML signer");
                throw new BaseException("cannot instantiate SAML signer");
            }
        }
        SAMLRequest request = new SAMLRequest();
        request.setMinorVersion(minor);
        request.setIssueInstant(issued);
        request.setId(requestID);
        SAMLSubject subject = new SAMLSubject();
        SAMLAuthorizationDecisionQuery query = new SAMLAuthorizationDecisionQuery();
        try{
        // The subject is attached to the query while still empty; its name identifier and
        // confirmation data are set on the same object afterwards.
        query.setSubject(subject);
        }
        catch(SAMLException ex)
        {
            log.error("cannot add subject to the AuthorizationDecisionQuery");
            throw new BaseException("cannot add subject to the AuthorizationDecisionQuery");
        }
        query.setResource(resource.toString());
        try {
            query.setActions(actions);
        } catch (SAMLException ex) {
            log.error("unexpected error while adding actions: " + ex.getLocalizedMessage());
            throw new BaseException("unexpected error while adding actions: " + ex.getLocalizedMessage());
        }
        ArrayList<SAMLAttribute> attrs = new ArrayList<SAMLAttribute>();
        for (int i = 0; i < this.attributeValueList.size(); i++) {
            try {
                // Each entry becomes an attribute with no type and a lifetime of 0, taking name,
                // namespace and values from the AttributeValues entry.
                attrs.add(new SAMLAttribute(attributeValueList.get(i).getName(), attributeValueList.get(i).getNameSpace(), null, 0L, attributeValueList.get(i).getValues()));
            } catch (SAMLException ex) {
                log.error("cannot add attribute with name '" + attributeValueList.get(i).getName() + "', namespace '" + attributeValueList.get(i).getNameSpace() + "' and values '" + attributeValueList.get(i).getValues().toString());
                throw new BaseException("cannot add attribute with name '" + attributeValueList.get(i).getName() + "', namespace '" + attributeValueList.get(i).getNameSpace() + "' and values '" + attributeValueList.get(i).getValues().toString());
            }
        }
        try {
            SAMLNameIdentifier identifier = new SAMLNameIdentifier(subjectHandle, null, null);
            subject.setNameIdentifier(identifier);
        } catch (SAMLException ex) {
            log.error("cannot add SubjectHandle to the subject");
            throw new BaseException("cannot add SubjectHandle to the subject");
        }
        
        Document ownerDoc = null;
        Element data = null;

        // Confirmation data is written only when at least one reference exists. With both set, one
        // SubjectConfirmationData element gets two edugain children and the subject gets two
        // confirmation methods, which is what fromSAML looks for.
        if (cacheReference != null || attributeAuthority != null) {
            try {
                // The element is created in the subject's own DOM document so that it can be
                // attached to that subject, and the edugain prefix is declared on it explicitly.
                ownerDoc = subject.toDOM().getOwnerDocument();
                data = ownerDoc.createElementNS("urn:oasis:names:tc:SAML:1.0:assertion", "SubjectConfirmationData");
                data.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:edugain", "urn:geant:edugain:protocol");
            } catch (SAMLException ex) {
                log.error("cannot retrieve subject document");
                throw new BaseException("cannot retrieve subject document");
            }
            if (cacheReference != null) {
                Element ref = ownerDoc.createElementNS("urn:geant:edugain:protocol", "edugain:CacheReference");
                ref.setTextContent(cacheReference);
                data.appendChild(ref);
                subject.addConfirmationMethod("urn:geant:edugain:reference:cache");
            }
            if (attributeAuthority != null) {
                Element aa = ownerDoc.createElementNS("urn:geant:edugain:protocol", "edugain:AttributeAuthority");
                aa.setTextContent(attributeAuthority.toString());
                data.appendChild(aa);
                subject.addConfirmationMethod("urn:geant:edugain:reference:attributeAuthority");

            }
            subject.setConfirmationData(data);
        }
        ArrayList<SAMLAttributeStatement> statements= new ArrayList<SAMLAttributeStatement>();
        try {
            // The statement gets a clone of the fully built subject, so it carries the same
            // identifier and confirmation data as the query subject.
            SAMLAttributeStatement statement=new SAMLAttributeStatement((SAMLSubject)subject.clone(),attrs);
            statements.add(statement);
        } catch (SAMLException ex) {
            log.error("cannot add statement");
            throw new BaseException("cannot add statement");
        } catch (CloneNotSupportedException ex) {
            log.error("unexpected clone exception, please report: " + ex.getLocalizedMessage());
            throw new BaseException("unexpected clone exception, please report: " + ex.getLocalizedMessage());
        }
        SAMLAssertion assertion = null;
        try {
            // The producer ID becomes the assertion issuer, and the assertion's issue instant
            // matches the request's.
            assertion = new SAMLAssertion(producerId.toString(), null, null, null, null, statements);
        assertion.setIssueInstant(issued);
        } catch (SAMLException ex) {
            log.error("cannot create assertion");
            throw new BaseException("cannot create assertion");
        }
        if (policyReference != null) {
            for (int i = 0; i < policyReference.size(); i++) {
                try {
                    query.addEvidence(policyReference.get(i));
                } catch (SAMLException ex) {
                    log.error("cannot add policy reference to the evidence");
                    throw new BaseException("cannot add policy reference to the evidence");
                }
            }
        }
        // The assertion is signed before it is added as evidence, and the request is signed last,
        // once the query is in place, so each signature covers its final content.
        if (strictMode) {
            try {
                signer.sign(assertion);
            } catch (ValidationException ex) {
                log.error("strict mode set and cannot sign SAML assertion");
                throw new BaseException("strict mode set and cannot sign SAML assertion");
            }
        }
        try {
            query.addEvidence(assertion);
            request.setQuery(query);
        } catch (SAMLException ex) {
            log.error("cannot add AuthenticationDecisionQuery to the Request");
            throw new BaseException("cannot add AuthenticationDecisionQuery to the Request");
        }
        if (strictMode) {
            try {
                signer.sign(request);
            } catch (ValidationException ex) {
                log.error("strict mode set and cannot sign SAML request");
                throw new BaseException("strict mode set and cannot sign SAML request");
            }
        }
        log.debug("SAMLRequest built: " + request.getId());
        return request;
    }

    /**
     * Always throws BaseException; no SAML 2 object is built.
     */
    private org.opensaml.saml2.core.RequestAbstractType toSAML2(int minor) throws BaseException {
        log.error("SAML version 2 unsupported");
        throw new BaseException("SAML version 2 unsupported");
    }

}
