package net.melrotec.edugain.base;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import net.melrotec.edugain.meta.metadata.HomeLocator;
import net.melrotec.edugain.meta.query.MetaQueryException;
import net.melrotec.edugain.validation.SAMLSigner;
import net.melrotec.edugain.validation.ValidationException;
import net.melrotec.edugain.validation.Validator;

import org.apache.log4j.Logger;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAuthenticationQuery;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLSubject;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.RequestAbstractType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * <p>This class represents an AuthenticationRequest in eduGAIN.</p>
 * <p>Conversions to/from SAML messages are implemented as well.</p>
 *
 * <p>Supports SAML 1.0 and 1.1 only.</p>
 */
public class AuthenticationRequest extends Request implements Serializable {

    /**
     * authnType is used to store the Confirmation Method Identifier
     */
    private String authnType;
    /**
     * authenticationMethod is used to store the AuthenticationMethod attribute
     */
    private URI authenticationMethod;
    /**
     * authenticatingPrincipal is used to store the Subject element of the AuthenticationQuery
     */
    private String authenticatingPrincipal;
    /**
     * homeSite represents the NameQualifier attribute of the NameIdentifier, inside the Subject element.
     * Here it represents the Home Site the request comes from
     */
    protected String homeSite;
    /**
     * a Home Site is represented by its PEP
     */
    protected URI shire;

    private ArrayList<HomeLocator> homeLocators;

    /**
     * Instantiates a new AuthenticationRequest.
     */
    public AuthenticationRequest() {
        log = Logger.getLogger(AuthenticationRequest.class);
    }

    /**
     * Instantiates a new AuthenticationRequest by decoding a SAMLRequest.
     *
     * @param request the SAMLRequest to rebuild from.
     * @throws BaseException is thrown in case it is not possible to rebuild the AuthenticationRequest from the SAMLRequest.
     */
    public AuthenticationRequest(SAMLRequest request) throws BaseException {
        log = Logger.getLogger(AuthenticationRequest.class);
        fromSAML(request);
    }

    /**
     * Instantiates a new AuthenticationRequest by decoding a SAMLRequest.
     *
     * @param request the SAMLRequest to rebuild from.
     * @param strict  turns on the STRICT mode.
     * @throws BaseException is thrown in case it is not possible to rebuild the AuthenticationRequest from the SAMLRequest.
     */
    public AuthenticationRequest(SAMLRequest request, boolean strict) throws BaseException {
        log = Logger.getLogger(AuthenticationRequest.class);
        // Must be set before fromSAML, which reads it to decide on signature validation.
        strictMode = strict;
        fromSAML(request);
    }

    /**
     * Instantiates a new AuthenticationRequest by decoding a SAMLRequest.
     *
     * @param request the SAML 2.0 Request to rebuild from.
     * @throws BaseException is thrown in case it is not possible to rebuild the AuthenticationRequest from the SAML 2.0 Request.
     */
    public AuthenticationRequest(RequestAbstractType request) throws BaseException {
        log = Logger.getLogger(AuthenticationRequest.class);
        fromSAML(request);
    }

    /**
     * Sets the AuthenticationMethod.
     *
     * @param method the Authentication Method.
     */
    public void setAuthMethod(URI method) {
        this.authenticationMethod = method;
    }

    /**
     * Gets the AuthenticationMethod.
     *
     * @return the AuthenticationMethod.
     */
    public URI getAuthMethod() {
        return this.authenticationMethod;
    }

    /**
     * Sets the Authenticating Principal.
     *
     * @param principal the Authenticating Principal.
     */
    public void setAuthenticatingPrincipal(String principal) {
        this.authenticatingPrincipal = principal;
    }

    /**
     * Gets the Authenticating Principal.
     *
     * @return the Authenticating Principal.
     */
    public String getAuthenticatingPrincipal() {
        return this.authenticatingPrincipal;
    }

    /**
     * Sets the HomeSite.
     *
     * @param homesite the Home Site.
     */
    public void setHomeSite(String homesite) {
        this.homeSite = homesite;
    }

    /**
     * Gets the HomeSite.
     *
     * @return the Home Site.
     */
    public String getHomeSite() {
        return this.homeSite;
    }

    /**
     * Sets the Shire URI.
     *
     * @param ref the Shire URI.
     */
    public void setShire(URI ref) {
        this.shire = ref;
    }

    /**
     * Gets the Shire URI.
     *
     * @return the Shire URI.
     */
    public URI getShire() {
        return this.shire;
    }

    /**
     * Gets the Confirmation Method.
     *
     * @return the descriptor as a String.
     */
    public String getAuthType() {
        return this.authnType;
    }

    /**
     * Sets the Confirmation Method.
     *
     * @param authType the descriptor.
     */
    public void setAuthType(String authType) {
        this.authnType = authType;
    }

    /**
     * Returns the live list, not a copy. It stays null until a locator is added, a list is set, or
     * one is decoded.
     */
    public ArrayList<HomeLocator> getHomeLocators() {
        return this.homeLocators;
    }

    /**
     * Creates the list on first use, so callers need no prior setHomeLocators.
     */
    public void addHomeLocator(HomeLocator locator) {
        if (this.homeLocators == null) {
            this.homeLocators = new ArrayList<>();
        }
        this.homeLocators.add(locator);
    }

    public void setHomeLocators(ArrayList<HomeLocator> homeLocators) {
        this.homeLocators = homeLocators;
    }

    /**
     * <p>Builds an AuthenticationRequest from a SAMLRequest received.</p>
     *
     * @param request the SAMLRequest to rebuild from.
     * @throws BaseException is thrown in case it is not possible to rebuild the AuthenticationRequest from the SAMLRequest.
     */
    public void fromSAML(SAMLRequest request) throws BaseException {

        if (request == null) {
            log.error("null request");
            throw new BaseException("null request");
        }

        log.debug("SAMLRequest to decode: " + request.getId());
        this.samlObject = request;

        // in strict mode used to validate signed requests
        Validator validator = null;

        // The validator is built before any parsing, so a failure here aborts before fields are
        // filled from the message.
        if (this.strictMode) {
            try {
                validator = new Validator();
            } catch (ValidationException ex) {
                log.error("cannot instantiate validator");
                throw new BaseException("cannot instantiate validator");
            }
        }

        // checking validity first
        try {
            // Structural validity is checked before the query is cast and read below.
            request.checkValidity();
        } catch (SAMLException ex) {
            log.error("error in the structure or codification of the message: " + ex.getLocalizedMessage());
            throw new BaseException("error in the structure or codification of the message: " + ex.getLocalizedMessage());
        }

        // Assumes the query is an authentication query. Any other query type raises
        // ClassCastException, not BaseException.
        SAMLAuthenticationQuery eduGAINQuery = (SAMLAuthenticationQuery) request.getQuery();

        // getting Request ID
        this.requestID = request.getId();
        // getting Confirmation Method within the Subject
        SAMLSubject subject = eduGAINQuery.getSubject();

        Iterator<String> methods = subject.getConfirmationMethods();

        while (methods.hasNext()) {

            String method = methods.next();

            // The same confirmation data element is shared by every method. Cache and home-locator
            // data are each looked up inside it by namespace and element name.
            Element data = subject.getConfirmationData();

            // Runs only while no cache reference is held. A second cache confirmation method, or
            // one arriving after a reference was already set, falls through to the else branch and
            // is handled as the ordinary confirmation method.
            if (method.equals("urn:geant:edugain:reference:cache") && this.cacheReference == null) {
                if (data != null) {
                    NodeList refs = data.getElementsByTagNameNS("urn:geant:edugain:protocol", "CacheReference");
                    // only one CacheReference within the urn:geant:edugain:protocol namespace
                    if (refs.getLength() != 1) {
                        log.error("only one CacheReference within urn:geant:edugain:protocol namespace allowed");
                        throw new BaseException("only one CacheReference within urn:geant:edugain:protocol namespace allowed");
                    } else {
                        this.cacheReference = refs.item(0).getTextContent();
                    }
                } else {
                    log.error("cache reference confirmation method found, but no confirmation data available");
                    throw new BaseException("cache reference confirmation method found, but no confirmation data available");
                }
            } else if (method.equals("urn:geant:edugain:reference:homelocator") && this.homeLocators == null) {
                if (data != null) {
                    NodeList homeLocatorsList = data.getElementsByTagNameNS("urn:geant:edugain:protocol", "HomeLocators");
                    // only one HomeLocators within the urn:geant:edugain:protocol namespace
                    if (homeLocatorsList.getLength() != 1) {
                        log.error("only one HomeLocators within urn:geant:edugain:protocol namespace allowed");
                        throw new BaseException("only one HomeLocators within urn:geant:edugain:protocol namespace allowed");
                    } else {
                        // getting the AttributeStatement nested in the data
                        if (homeLocatorsList.item(0).getChildNodes().getLength() != 1) {
                            log.error("only one AttributeStatement inside HomeLocators element allowed");
                            throw new BaseException("only one AttributeStatement inside HomeLocators element allowed");
                        } else {
                            // A fresh list is made even if the statement carries no attributes, so
                            // a decoded request then holds an empty, non-null list.
                            this.homeLocators = new ArrayList<>();
                            Node node = homeLocatorsList.item(0).getFirstChild();
                            SAMLAttributeStatement statement = new SAMLAttributeStatement();
                            try {
                                statement.fromDOM((Element) node);
                            } catch (SAMLException ex) {
                                log.error("cannot rebuild attribute statement");
                                throw new BaseException("cannot rebuild attribute statement");
                            }
                            Iterator<SAMLAttribute> attributes = statement.getAttributes();
                            while (attributes.hasNext()) {
                                SAMLAttribute attr = attributes.next();
                                Iterator<String> values = attr.getValues();
                                while (values.hasNext()) {
                                    try {
                                        // Each attribute value becomes its own HomeLocator. For
                                        // example, one attribute with three values yields three
                                        // locators that share the attribute name.
                                        HomeLocator locator = new HomeLocator(attr.getName(), values.next());
                                        this.homeLocators.add(locator);
                                    } catch (MetaQueryException ex) {
                                        log.error("cannot rebuild home locators");
                                        throw new BaseException("cannot rebuild home locators");
                                    }
                                }
                            }
                        }
                    }
                } else {
                    log.error("cache reference confirmation method found, but no confirmation data available");
                    throw new BaseException("cache reference confirmation method found, but no confirmation data available");
                }
            } else {
                // Only one confirmation method outside the two eduGAIN reference URNs is allowed.
                // A second one is rejected rather than replacing the first.
                if (this.authnType != null) {
                    log.error("found more confirmation methods than expected");
                    throw new BaseException("found more confirmation methods than expected");
                } else {
                    this.authnType = method;
                }
            }

        }

        if (subject != null) {
            SAMLNameIdentifier name = subject.getNameIdentifier();
            if (name != null) {
                this.homeSite = name.getNameQualifier();
                this.authenticatingPrincipal = name.getName();
            }
        } else {
            log.error("no Subject inside the AuthenticationQuery");
            throw new BaseException("no Subject inside the AuthenticationQuery");
        }

        if (eduGAINQuery.getAuthMethod() != null) {
            try {
                this.authenticationMethod = new URI(eduGAINQuery.getAuthMethod());
            } catch (URISyntaxException ex) {
                log.error("URI syntax exception while rebuilding AuthenticationMethod");
                throw new BaseException("URI syntax exception while rebuilding AuthenticationMethod");
            }
        }

        // issued
        this.issued = request.getIssueInstant();

        // signatures are not checked if strictMode is disabled
        if (this.strictMode) {
            // The signature is checked last. If it fails, this object still holds every field
            // decoded above.
            if (!request.isSigned()) {
                log.error("strict mode set and request is not signed");
                throw new BaseException("strict mode set and request is not signed");
            }
            try {
                validator.validate(request);
            } catch (ValidationException ex) {
                log.error("strict mode set and request validation failed");
                throw new BaseException("strict mode set and request validation failed: " + ex.getLocalizedMessage());
            }
        }

        log.debug("AuthenticationRequest built from SAML: " + this.getRequestID());
    }

    /**
     * SAML 2.0 is NOT supported in this version of the edugain-library
     */
    public void fromSAML(RequestAbstractType request) throws BaseException {

        if (request == null) {
            log.error("null request");
            throw new BaseException("null request");
        }

        log.debug("Response to decode: " + request.getID());
        this.samlObject = request;

        log.error("SAML version 2 unsupported");
        throw new BaseException("SAML version 2 unsupported");
    }

    /**
     * Builds a SAMLRequest representation of the AuthenticationRequest.
     *
     * @return the SAMLRequest representing the AuthenticationRequest.
     * @throws BaseException is thrown in case the AuthenticationRequest is inconsistent or misses some fields.
     */
    public Object toSAML() throws BaseException {

        log.debug("AuthenticationRequest to encode: " + this.getRequestID());

        // RequestID, ProducerID, ConsumerID and AuthenticationType are mandatory. HomeSite,
        // principal, method, locators and cache reference are optional.
        if (this.requestID == null) {
            log.error("'RequestID' field cannot be empty");
            throw new BaseException("'RequestID' field cannot be empty");
        }

        if (this.producerId == null) {
            log.error("'ProducerID' field cannot be empty");
            throw new BaseException("'ProducerID' field cannot be empty");
        }

        if (this.consumerId == null) {
            log.error("'ConsumerID' field cannot be empty");
            throw new BaseException("'ConsumerID' field cannot be empty");
        }

        if (this.authnType == null) {
            log.error("'AuthenticationType' field cannot be empty");
            throw new BaseException("'AuthenticationType' field cannot be empty");
        }

        Object request = null;

        // The SAML 1.0 and 1.1 branches differ only in the minor version number. A configured
        // version matching none of the three leaves request null, and null is stored and returned.
        if (Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_10)) {
            request = this.toSAML1(0);
        }
        if (Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_11)) {
            request = this.toSAML1(1);
        }
        // toSAML2 always throws, so a SAML 2.0 configuration makes encoding fail.
        if (Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_20)) {
            request = this.toSAML2(0);
        }

        this.samlObject = request;

        return request;
    }

    public SAMLRequest toSAML1(int minor) throws BaseException {

        SAMLSigner signer = null;

        // The signer is created before any building, so a failure here costs no work.
        if (this.strictMode) {

            try {
                signer = new SAMLSigner();
            } catch (ValidationException ex) {
                log.error("cannot instantiate SAML signer");
                throw new BaseException("cannot instantiate SAML signer");
            }

        }

        SAMLRequest request = new SAMLRequest();

        // minor version
        request.setMinorVersion(minor);
        // issue instant
        request.setIssueInstant(this.issued);
        // request id
        request.setId(this.requestID);

        SAMLSubject subject = new SAMLSubject();

        SAMLAuthenticationQuery query = new SAMLAuthenticationQuery();

        SAMLNameIdentifier nameid = null;

        try {
            query.setSubject(subject);
        } catch (SAMLException ex) {
            log.error("cannot add subject to the AuthenticationQuery");
            throw new BaseException("cannot add subject to the AuthenticationQuery");
        }

        // encoding Confirmation Method
        subject.addConfirmationMethod(this.authnType);

        // A NameIdentifier is attached only when at least one of principal or home site is set;
        // otherwise the subject carries none.
        if (this.authenticatingPrincipal != null || this.homeSite != null) {
            nameid = new SAMLNameIdentifier();
            if (this.authenticatingPrincipal != null) {
                nameid.setName(this.authenticatingPrincipal);
            }
            if (this.homeSite != null) {
                nameid.setNameQualifier(this.homeSite);
            }
            try {
                subject.setNameIdentifier(nameid);
            } catch (SAMLException ex) {
                log.error("cannot add name identifier to the subject");
                throw new BaseException("cannot add name identifier to the subject");
            }
        }

        if (this.authenticationMethod != null) {
            query.setAuthMethod(this.authenticationMethod.toString());
        }

        // create the corresponding confirmation data
        if ((this.homeLocators != null && this.homeLocators.size() > 0) || this.cacheReference != null) {
            Document doc;
            Element cdata;
            try {
                // Built in the subject's own document so it can be attached to the subject without
                // adoption.
                doc = subject.toDOM().getOwnerDocument();
                cdata = doc.createElementNS("urn:oasis:names:tc:SAML:1.0:assertion", "SubjectConfirmationData");
                cdata.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:edugain", "urn:geant:edugain:protocol");
            } catch (SAMLException e) {
                log.error("cannot create confirmation data");
                throw new BaseException("cannot create confirmation data");
            }
            // one or more HomeLocators
            if (this.homeLocators != null && this.homeLocators.size() > 0) {
                SAMLAttributeStatement statement = new SAMLAttributeStatement();

                SAMLSubject statementSubject = new SAMLSubject();
                SAMLNameIdentifier id = new SAMLNameIdentifier();
                // Marks the statement's subject with the home-locator URN, the same one used as
                // the confirmation method.
                id.setName("urn:geant:edugain:reference:homelocator");
                try {
                    statementSubject.setNameIdentifier(id);
                    statement.setSubject(statementSubject);
                } catch (SAMLException ex) {
                    log.error("cannot set subject for statement: " + ex.getLocalizedMessage());
                    throw new BaseException("cannot set subject for statement: " + ex.getLocalizedMessage());
                }
                for (int i = 0; i < this.homeLocators.size(); i++) {
                    HomeLocator locator = this.homeLocators.get(i);
                    ArrayList<String> values = new ArrayList<>();
                    values.add(locator.getValue());
                    SAMLAttribute attr = new SAMLAttribute();
                    attr.setName(locator.getName());
                    attr.setNamespace("urn:geant:edugain:reference:homelocator");
                    try {
                        attr.setValues(values);
                        statement.addAttribute(attr);
                    } catch (SAMLException ex) {
                        log.error("cannot add attribute to the statement");
                        throw new BaseException("cannot add attribute to the statement");
                    }
                }
                try {
                    Document statementDoc = statement.toDOM().getOwnerDocument();
                    Element wrapper = statementDoc.createElementNS("urn:geant:edugain:protocol", "edugain:HomeLocators");
                    // The wrapper gets exactly one child, the statement, which matches the
                    // single-child rule in fromSAML.
                    wrapper.appendChild(statement.toDOM());
                    // The wrapper was created in the statement's document. It is moved into the
                    // subject's document before being appended to the confirmation data.
                    doc.adoptNode(wrapper);
                    cdata.appendChild(wrapper);
                    subject.addConfirmationMethod("urn:geant:edugain:reference:homelocator");
                } catch (SAMLException ex) {
                    log.error("cannot add home locators");
                    throw new BaseException("cannot add home locators");
                }
            }
            if (this.cacheReference != null) {
                Element cacheRef = doc.createElementNS("urn:geant:edugain:protocol", "edugain:CacheReference");
                cacheRef.setTextContent(this.cacheReference);
                cdata.appendChild(cacheRef);
                subject.addConfirmationMethod("urn:geant:edugain:reference:cache");
            }
            // Attached only after all locator and cache children are in place.
            subject.setConfirmationData(cdata);
        }

        // The query must be set before signing so the signature covers the complete request.
        try {
            request.setQuery(query);
        } catch (SAMLException ex) {
            log.error("cannot add AuthenticationQuery to the Request");
            throw new BaseException("cannot add AuthenticationQuery to the Request");
        }

        // STRICT mode
        if (this.strictMode) {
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
     * SAML 2.0 is NOT supported in this version of the edugain-library
     */
    private org.opensaml.saml2.core.Response toSAML2(int minor) throws BaseException {
        // Always throws; no SAML 2.0 message is ever built.
        log.error("SAML version 2 unsupported");
        throw new BaseException("SAML version 2 unsupported");
    }

}
