/*
 * Converts an authorization decision between this object's fields and a SAML 1.x response message,
 * in both directions. Decoding reads the first assertion, its first audience restriction, its
 * first authorization decision statement and the status codes. It checks that the decision matches
 * the eduGAIN result code, and in strict mode it requires and verifies signatures. Encoding checks
 * that the required fields are set, picks the SAML version from the shared Configurator and builds
 * the assertion and response, signing both in strict mode. Both SAML 2 paths always throw after
 * recording an incompatible-versions error. Decoding and encoding read and write the result, error
 * and identifier fields inherited from Response.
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
import org.opensaml.SAMLAction;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAudienceRestrictionCondition;
import org.opensaml.SAMLAuthorizationDecisionStatement;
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
 * This class implements the AuthorizationResponse type of the eduGAIN XML Schema.
 */

public class AuthorizationResponse extends Response implements Serializable {
	/**
	 * Resource the decision applies to; written to and read from the Resource attribute of the
	 * authorization decision statement.
	 */
	protected URI 					resource;
	/**
	 * Stays null until the first addAction call or a decode that finds a statement; toSAML rejects
	 * null but accepts an empty list.
	 */
	protected ArrayList<SAMLAction> actions;
	/**
	 * Name carried in the name identifier of the statement's subject.
	 */
	protected String 				subjectHandle;
	
	/** Class constructor */
	
	public AuthorizationResponse () {
		log = Logger.getLogger(AuthorizationResponse.class);
		@SuppressWarnings("unused")
		Configurator conf = Configurator.getInstance();
	}

	/** 
	 * Class constructor, decode from SAML
	 * @param rsp The <code>SAMLResponse</code> to be decoded, not signature-validated
	 * @throws BaseException Raised if the decoding fails
	 */
	public AuthorizationResponse (SAMLResponse rsp)  throws BaseException   {
		log = Logger.getLogger(AuthorizationResponse.class);
		fromSAML(rsp);
	}
	
	/** 
	 * Class constructor, decode from SAML
	 * @param rsp The <code>SAMLResponse</code> to be decoded
	 * @param strict If true, validate signature
	 * @throws BaseException Raised if the decoding fails
	 */
	public AuthorizationResponse (SAMLResponse rsp, boolean strict)  throws BaseException   {
		log = Logger.getLogger(AuthorizationResponse.class);
		// strictMode must be set before fromSAML runs, because decoding reads it to decide whether
		// signatures are required and verified.
		strictMode = strict;
		fromSAML(rsp);
	}

	/** 
	 * Class constructor, decode from SAML2
	 * @param rsp The <code>Response</code> to be decoded
	 * @throws BaseException Raised if the decoding fails
	 */
	public AuthorizationResponse (org.opensaml.saml2.core.Response rsp)  throws BaseException   {
		log = Logger.getLogger(AuthorizationResponse.class);
		fromSAML(rsp);
	}

	/**
	 * Get the eduGAIN Resource field
	 * @return The eduGAIN Resource field
	 */
	public URI getResource () {
		return resource;
	}

	/**
	 * Set the eduGAIN Resource field
	 * @param r A valid URI for the eduGAIN Resource field
	 */
	public void setResource (URI r) {
		resource = r;
	}
	
	/**
	 * Set the eduGAIN Resource field
	 * @param r A valid URI string for the eduGAIN Resource field
	 * @throws BaseException Raised if the string is not a valid URI
	 */
	public void setResource (String r) throws BaseException {
		try {
			// If parsing fails the previous resource value is kept, since the field is assigned
			// only after the URI is built.
			resource = new URI(r);
		} catch (URISyntaxException ex) {
            log.error("URI syntax exception while trying to set Resource");
			throw new BaseException ("URI syntax exception while trying to set Resource");
		}
	}
	
	/**
	 * Add an action to the AuthorizationResponse<br>
	 * @param namespace The namespace of the SAML Action
	 * @param name The name of the SAML Action
	 * @throws BaseException Raised if the action cannot be created
	 */
	public void addAction (String namespace, String name) throws BaseException {
		// The list is created lazily, so a failed SAMLAction construction can still leave an
		// empty, non-null list behind.
		if (actions == null) actions = new ArrayList<SAMLAction>();
		try {
			actions.add(new SAMLAction(namespace, name));
		} catch (SAMLException ex) {
			log.error("cannot create action "+namespace+", "+name);
			throw new BaseException ("cannot create action "+namespace+", "+name);
		}
	}

	/**
	 * Add an action to the AuthorizationResponse<br>
	 * @param action The SAML Action to be added
	 */
	public void addAction (SAMLAction action) throws BaseException {
		if (actions == null) actions = new ArrayList<SAMLAction>();
		actions.add(action);
	}

	/**
	 * Get the eduGAIN Actions field
	 * @return The eduGAIN Actions field
	 */
	public ArrayList<SAMLAction> getActions () {
		// Returns the list held by this object, so changes made through it change what toSAML
		// encodes.
		return actions;
	}

	/**
	 * Remove an action from the Response<br>
	 * @param action The action to be removed
	 */
	public void removeAction (String action) {
		if (actions != null) {
			for (Iterator<SAMLAction> i = actions.iterator(); i.hasNext();) {
				// Removes every action whose data equals the argument, not just the first one; the
				// argument must be non-null whenever the list has entries, because equals is
				// called on it.
				if (action.equals(i.next().getData())) i.remove();
			}
		}
	}

	/**
	 * Get the SubjectHandle field
	 * @return The SubjectHandle field
	 */
	public String getSubjectHandle () {
		return subjectHandle;
	}

	/**
	 * Set the SubjectHandle field
	 * @param handle The SubjectHandle field
	 */
	public void setSubjectHandle (String handle) throws BaseException {
		subjectHandle = handle;
	}

	/**
	 * Decode a SAML response message containing an AuthorizationResponse<br>
	 * In strict mode, the response or its assertion must be signed, and signed assertions and responses are signature verified.<br>
	 * @param response The SAML response message to decode
	 * @throws BaseException
	 */	
	public void fromSAML (SAMLResponse response) throws BaseException {
		if (response == null) {
            log.error("null response");
			throw new BaseException("null response");
		}
        log.debug("SAMLResponse to decode: "+response.getId());

		// samlObject is assigned before any check, so it refers to the input even when decoding
		// later fails.
		samlObject = response;
		
		// Result starts as FAULT so that any exception thrown below leaves FAULT in place; it is
		// replaced only at the end of the statement checks.
		result = EDUGAIN_NAMESPACE_RESULT_FAULT;
		
		Validator validator = null;
		try {
			// The validator is built even in non-strict mode, so failing to create it aborts
			// decoding in either mode.
			validator = new Validator();
		} catch (ValidationException ex) {
			errorReason = EDUGAIN_NAMESPACE_RESULT_FAULT;
			errorMessage = "cannot instantiate validator";
			log.error("cannot instantiate validator");
			throw new BaseException("cannot instantiate validator");
		}

		//	check the message for validity
		
        try {
			// OpenSAML's structural check runs before any field is read, so malformed input fails
			// here with MALFORMED_MESSAGE.
			response.checkValidity();
		} catch (SAMLException ex) {
			errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
			errorMessage = "error in the structure or codification of the message: "+ex.getLocalizedMessage();
			log.error("error in the structure or codification of the message: "+ex.getLocalizedMessage());
			throw new BaseException("error in the structure or codification of the message: "+ex.getLocalizedMessage());
		}

		//	get the outer part of the message
		
		responseID = response.getId();
		inResponseTo = response.getInResponseTo();
		
		//	get the assertions
		
		Iterator assertions = response.getAssertions();
		
		SAMLAssertion assertion = null;
		// Only the first assertion is decoded; any further assertions are ignored.
		if (assertions.hasNext()) assertion = (SAMLAssertion)assertions.next();
		else {
			errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
			errorMessage = "no assertions found within the response";
			log.error("no assertions found within the response");
			throw new BaseException("no assertions found within the response");
			}
		
		Iterator conditions = assertion.getConditions();
		
		SAMLAudienceRestrictionCondition condition = null;
		// Only the first condition is read, and it is cast to an audience restriction; a condition
		// of another type raises ClassCastException rather than BaseException.
		if (conditions.hasNext()) condition = (SAMLAudienceRestrictionCondition)conditions.next();
		else {
			errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
			errorMessage = "no conditions found within the assertion";
			log.error("no conditions found within the assertion");
			throw new BaseException("no conditions found within the assertion");
			}
		
		Iterator audiences = condition.getAudiences();
		if (audiences.hasNext()) {
			try {
				// The first audience becomes consumerId; later audiences are ignored.
				consumerId = new URI ((String)audiences.next());
			} catch (URISyntaxException ex) {
				errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
				errorMessage = "URI syntax exception while rebuilding ConsumerID field";
				log.error("URI syntax exception while rebuilding ConsumerID field");
				throw new BaseException ("URI syntax exception while rebuilding ConsumerID field");
			}
		} else {
			errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
			errorMessage = "conditions found without audience";
			log.error("conditions found without audience");
			throw new BaseException("conditions found without audience");
			}
		
		// Either bound may be null, and a null bound is skipped in the time check below.
		notBefore = assertion.getNotBefore();
		notOnOrAfter = assertion.getNotOnOrAfter();
		
		try {
			producerId = new URI (assertion.getIssuer());
		} catch (URISyntaxException ex) {
			errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
			errorMessage = "URI syntax exception while rebuilding ProducerID field";
			log.error("URI syntax exception while rebuilding ProducerID field");
			throw new BaseException ("URI syntax exception while rebuilding ProducerID field");
		}
		
		Date now = new Date();
		// Both comparisons are strict: with notOnOrAfter at 12:00:00.000, a check at exactly that
		// instant passes, and one a millisecond later fails as EXPIRED_MESSAGE.
		if ((notBefore != null && now.before(notBefore)) || (notOnOrAfter != null && now.after(notOnOrAfter))) {
			errorReason = EDUGAIN_NAMESPACE_RESULT_EXPIRED_MESSAGE;
			errorMessage = "the validity time of the content of the message has expired";
			log.error("the validity time of the content of the message has expired");
			throw new BaseException ("the validity time of the content of the message has expired");
		}

		// get the statements
		
		Iterator statements = assertion.getStatements();

		SAMLAuthorizationDecisionStatement statement = new SAMLAuthorizationDecisionStatement();
		// If the assertion has no statement this block is skipped, result stays FAULT, and
		// subject, actions and resource keep their earlier values while decoding continues.
		if (statements.hasNext()) {
			statement = (SAMLAuthorizationDecisionStatement)statements.next();

			SAMLSubject subject = statement.getSubject();
			SAMLNameIdentifier name = subject.getNameIdentifier();

			if (name == null) {
				errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
				errorMessage = "no name identifier found in the subject of the statement";
				log.error("no name identifier found in the subject of the statement");
				throw new BaseException ("no name identifier found in the subject of the statement");
				}
			// Assigned before the status checks, so it stays set even if a later check throws.
			subjectHandle = name.getName();
			
			Iterator acts = statement.getActions();
			// A fresh list replaces any actions added before decoding, and it is filled with the
			// statement's actions in order.
			actions = new ArrayList<SAMLAction>();
			while (acts.hasNext()) actions.add((SAMLAction)acts.next());

			// The first status code must be SAML Success and the second is the eduGAIN result, the
			// same pair toSAML1 writes; codes after the second are ignored.
			Iterator codes = response.getStatus().getCodes();
			if (!codes.hasNext()) {
				errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
				errorMessage = "at least one 'Success' status code must be present";
				log.error("at least one 'Success' status code must be present");
				throw new BaseException("at least one 'Success' status code must be present");
			}

            QName success_code = (QName)codes.next();
			if (!success_code.equals(SAMLException.SUCCESS)) {
				errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
				errorMessage = "at least one 'Success' status code must be present, "+success_code.toString()+" found instead";
				log.error("at least one 'Success' status code must be present, "+success_code.toString()+" found instead");
				throw new BaseException("at least one 'Success' status code must be present, "+success_code.toString()+" found instead");
			}

			if (!codes.hasNext()) {
				errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
				errorMessage = "status code missing";
				log.error("status code missing");
				throw new BaseException("status code missing");
			}

			// This second code is compared below to pick the decision the statement must carry.
			QName rslt = (QName)codes.next();
			
			// Taken for every result, but it is parsed as an interface list only for CONNECT_TO.
			resultMessage = response.getStatus().getMessage();
			
			try {
				resource = new URI(statement.getResource());
			} catch (URISyntaxException ex) {
				errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
				errorMessage = "URI syntax exception while rebuilding Resource field";
				log.error("URI syntax exception while rebuilding Resource field");
				throw new BaseException ("URI syntax exception while rebuilding Resource field");
			}

			// Required pairs: ACCEPTED with Permit, DENY or INVALID_CREDENTIALS with Deny,
			// CONNECT_TO with Indeterminate; any other result code is accepted without a decision
			// check.
			if (rslt.equals(EDUGAIN_NAMESPACE_RESULT_ACCEPTED) && !statement.getDecision().equals("Permit")) {
				errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
				errorMessage = "authorization decision must be 'Permit' with an ACCEPTED result";
				log.error("authorization decision must be 'Permit' with an ACCEPTED result");
				throw new BaseException("authorization decision must be 'Permit' with an ACCEPTED result");
			}
			if (rslt.equals(EDUGAIN_NAMESPACE_RESULT_DENY) && !statement.getDecision().equals("Deny")) {
				errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
				errorMessage = "authorization decision must be 'Deny' with a DENY result";
				log.error("authorization decision must be 'Deny' with a DENY result");
				throw new BaseException("authorization decision must be 'Deny' with a DENY result");
			}
			if (rslt.equals(EDUGAIN_NAMESPACE_RESULT_CONNECT_TO) && !statement.getDecision().equals("Indeterminate")) {
				errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
				errorMessage = "authorization decision must be 'Indeterminate' with a CONNECTTO result";
				log.error("authorization decision must be 'Indeterminate' with a CONNECTTO result");
				throw new BaseException("authorization decision must be 'Indeterminate' with a CONNECTTO result");
			}
			// The message is split on single spaces, so "urn:a urn:b" gives two interface URIs;
			// the list is replaced rather than extended, and a null message leaves interfaces
			// untouched.
			if (rslt.equals(EDUGAIN_NAMESPACE_RESULT_CONNECT_TO) && resultMessage != null) {
				String[] list = resultMessage.split(" ");
				interfaces = new ArrayList<URI>();
				for (int i = 0; i < list.length; i++) {
					try {
						interfaces.add(new URI (list[i]));
					} catch (URISyntaxException ex) {
						errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
						errorMessage = "URI syntax exception while rebuilding Interfaces field";
						log.error("URI syntax exception while rebuilding Interfaces field");
						throw new BaseException("URI syntax exception while rebuilding Interfaces field");
					}
				}
			}
			if (rslt.equals(EDUGAIN_NAMESPACE_RESULT_INVALID_CREDENTIALS) && !statement.getDecision().equals("Deny")) {
				errorReason = EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE;
				errorMessage = "authorization decision must be 'Deny' with an INVALIDCREDENTIALS result";
				log.error("authorization decision must be 'Deny' with an INVALIDCREDENTIALS result");
				throw new BaseException("authorization decision must be 'Deny' with an INVALIDCREDENTIALS result");
			}

			// Only now, after every consistency check has passed, does the decoded code replace
			// the preset FAULT.
			result = rslt;
		}

			if (strictMode && !assertion.isSigned() && !response.isSigned()) {
				result = EDUGAIN_NAMESPACE_RESULT_FAULT;
				errorReason = EDUGAIN_NAMESPACE_RESULT_TRUST_ERROR;
				errorMessage = "strict mode set and neither the response nor the assertion is signed";
				log.error("strict mode set and neither the response nor the assertion is signed");
				throw new BaseException("strict mode set and neither the response nor the assertion is signed");
			}

			// Signatures are only verified in strict mode. In non-strict mode a signed message is
			// accepted without any check. Fields decoded above, other than the result, remain set
			// even if verification fails.
			if (assertion.isSigned() && strictMode) {
				try {
					validator.validate (assertion);
				} catch (ValidationException ex) {
					result = EDUGAIN_NAMESPACE_RESULT_FAULT;
					errorReason = EDUGAIN_NAMESPACE_RESULT_TRUST_ERROR;
					errorMessage = "strict mode set and assertion validation failed: "+ex.getLocalizedMessage();
					log.error("strict mode set and assertion validation failed");
					throw new BaseException("strict mode set and assertion validation failed: "+ex.getLocalizedMessage());
				}
			}

			try {
				// The status is turned into DOM to reach its StatusDetail child; the first element
				// whose node name is exactly StatusDetail supplies additionalData, and its text
				// content includes the text of nested elements such as the AdditionalData element
				// written by toSAML1.
				Element status = (Element)response.getStatus().toDOM();
				NodeList nodes = status.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					if (nodes.item(i).getNodeName().equals("StatusDetail") && nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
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

			// Issue instant is read only after the assertion signature check, so a failed
			// assertion check leaves the previous issued value.
			issued = response.getIssueInstant();
			
			// The response signature is checked last, after every field has been filled, and a
			// failure resets result to FAULT.
			if (response.isSigned() && strictMode) {
				try {
					validator.validate(response);
				} catch (ValidationException ex) {
					result = EDUGAIN_NAMESPACE_RESULT_FAULT;
					errorReason = EDUGAIN_NAMESPACE_RESULT_TRUST_ERROR;
					errorMessage = "strict mode set and response validation failed: "+ex.getLocalizedMessage();
					log.error("strict mode set and response validation failed");
					throw new BaseException("strict mode set and response validation failed: "+ex.getLocalizedMessage());
				}
			}

            log.debug("AuthorizationResponse built: "+responseID);
	}
	
	/**
	 * Decode a SAML response message containing an AuthorizationResponse<br>
	 * This method always fails.<br>
	 * @param response The SAML response message to decode (not used)
	 * @throws BaseException
	 */	
	public void fromSAML (org.opensaml.saml2.core.Response response) throws BaseException {
		// Records the input and a FAULT result with an INCOMPATIBLE_VERSIONS reason before
		// throwing, so callers can read why decoding failed.
		if (response == null) {
            log.error("null response");
			throw new BaseException ("null response");
		}
        log.debug("Response to decode: "+response.toString());

		samlObject = response;
		
		result = EDUGAIN_NAMESPACE_RESULT_FAULT;
		
		// this method always fails in the current implementation
		
		errorReason = EDUGAIN_NAMESPACE_RESULT_INCOMPATIBLE_VERSIONS;
		errorMessage = "SAML version 2 unsupported";
		log.error("SAML version 2 unsupported");
		throw new BaseException ("SAML version 2 unsupported");

	}
	
	/**
	 * Encode the AuthorizationResponse in SAML
	 * @return The SAML response message, or null if no known SAML version is configured
	 */	
	public Object toSAML () throws BaseException {
        log.debug("AuthorizationResponse to encode: "+getResponseID());
		
		// Fields are checked in this order and the first missing one raises; issued,
		// resultMessage, interfaces and additionalData are optional.
		if (responseID == null) {
			log.error("'ResponseID' field cannot be empty");
			throw new BaseException ("'ResponseID' field cannot be empty");
		}
		if (producerId == null) {
			log.error("'ProducerID' field cannot be empty");
			throw new BaseException ("'ProducerID' field cannot be empty");
		}
		if (consumerId == null) {
			log.error("'ConsumerID' field cannot be empty");
			throw new BaseException ("'ConsumerID' field cannot be empty");
		}
		if (notBefore == null) {
			log.error("'NotBefore' field cannot be empty");
			throw new BaseException ("'NotBefore' field cannot be empty");
		}
		if (notOnOrAfter == null) {
			log.error("'NotOnOrAfter' field cannot be empty");
			throw new BaseException ("'NotOnOrAfter' field cannot be empty");
		}
		if (inResponseTo == null) {
			log.error("'InResponseTo' field cannot be empty");
			throw new BaseException ("'InResponseTo' field cannot be empty");
		}
		if (resource == null) {
			log.error("'Resource' field cannot be empty");
			throw new BaseException ("'Resource' field cannot be empty");
		}
		if (result == null) {
			log.error("'Result' field cannot be empty");
			throw new BaseException ("'Result' field cannot be empty");
		}
		// Only null is rejected; an empty list passes and produces a statement with no actions.
		if (actions == null) {
			log.error("'Actions' field cannot be empty");
			throw new BaseException ("'Actions' field cannot be empty");
		}
		if (subjectHandle == null) {
			log.error("'SubjectHandle' field cannot be empty");
			throw new BaseException ("'SubjectHandle' field cannot be empty");
		}
		
		Object response = null;

		// SAML 1.0 and 1.1 both go to toSAML1 with minor version 0 or 1, and 2.0 goes to toSAML2,
		// which throws; any other configured version leaves response null.
		if (Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_10)) response = toSAML1(0);
		if (Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_11)) response = toSAML1(1);
		if (Configurator.getInstance().getVersion().equals(SAMLVersion.VERSION_20)) response = toSAML2(0);
		
		// samlObject is overwritten with whatever was built, including null when no version
		// matched.
		samlObject = response;
		return response;
	}

	private SAMLResponse toSAML1 (int minor) throws BaseException {
		SAMLSigner signer = null;

		// The signer is created before anything is built, so a signer that cannot be created stops
		// encoding at once.
		if (strictMode) {
			try {
				signer = new SAMLSigner();
			} catch (ValidationException ex) {
				log.error("cannot instantiate SAML signer");
				throw new BaseException("cannot instantiate SAML signer");
			}
		}

		SAMLResponse response = new SAMLResponse();
		response.setIssueInstant(issued);
		response.setId(responseID);
		response.setInResponseTo(inResponseTo);

		SAMLAssertion assertion = new SAMLAssertion();

		assertion.setMinorVersion(minor);
		assertion.setIssueInstant(issued);
		assertion.setNotBefore(notBefore);
		assertion.setNotOnOrAfter(notOnOrAfter);
		assertion.setIssuer(producerId.toString());

		SAMLAudienceRestrictionCondition condition = new SAMLAudienceRestrictionCondition();
		condition.addAudience(consumerId.toASCIIString());
		try {
			assertion.addCondition(condition);
		} catch (SAMLException ex) {
			log.error("cannot add condition to assertion");
			throw new BaseException ("cannot add condition to assertion");
		}

		SAMLAuthorizationDecisionStatement statement = new SAMLAuthorizationDecisionStatement();

		SAMLSubject subject = new SAMLSubject();
		SAMLNameIdentifier name = new SAMLNameIdentifier();
		name.setName(subjectHandle);
		try {
			subject.setNameIdentifier(name);
			statement.setSubject(subject);
		} catch (SAMLException ex) {
			log.error("cannot add subject to the statement");
			throw new BaseException ("cannot add subject to the statement");
		}

		statement.setResource(resource.toASCIIString());

		// Success first, then the eduGAIN result: the order fromSAML expects when it reads the
		// codes back.
		ArrayList<QName> codes = new ArrayList<QName>();
		codes.add(SAMLException.SUCCESS);
		codes.add(result);

		// Interfaces are only encoded for CONNECT_TO; for other results they are logged and
		// dropped.
		if (!result.equals(EDUGAIN_NAMESPACE_RESULT_CONNECT_TO) && interfaces != null) log.warn("Interfaces set, but Result is not ConnectTo, ignoring");
		// Maps the result to the SAML decision, the reverse of the checks in fromSAML; any other
		// result, FAULT included, cannot be encoded and raises.
		if (result.equals(EDUGAIN_NAMESPACE_RESULT_CONNECT_TO)) statement.setDecision("Indeterminate");
		else if (result.equals(EDUGAIN_NAMESPACE_RESULT_ACCEPTED)) statement.setDecision("Permit");
		else if (result.equals(EDUGAIN_NAMESPACE_RESULT_DENY) || result.equals(EDUGAIN_NAMESPACE_RESULT_INVALID_CREDENTIALS)) statement.setDecision("Deny");
		else {
			log.error("invalid result "+result.toString());
			throw new BaseException ("invalid result "+result.toString());
		}

		// interfaces are carried in the outer part of the SAML response
		// they are simply set into the resultMessage field
		
		if (result.equals(EDUGAIN_NAMESPACE_RESULT_CONNECT_TO)) {
			// Joins the interfaces with single spaces, e.g. urn:a and urn:b give "urn:a urn:b",
			// and overwrites resultMessage; an empty list gives an empty string, and null
			// interfaces keep the existing resultMessage.
			if (interfaces != null) {
				Iterator ifaces = interfaces.iterator();
				String message = "";

				while (ifaces.hasNext()) {
					message += ((URI)ifaces.next()).toString();
					if (ifaces.hasNext()) message += " ";
				}
				resultMessage = message;
			}
		}

		// Built only after resultMessage is final, so for CONNECT_TO the status message carries
		// the interface list.
		SAMLException status = new SAMLException(codes, resultMessage);

		try {
			// The actions list is passed to the statement only after all required fields and the
			// decision have been settled.
			statement.setActions(actions);
		} catch (SAMLException ex) {
			log.error("unexpected error while adding actions");
			throw new BaseException ("unexpected error while adding actions");
		}

		try {
			assertion.addStatement(statement);
		} catch (SAMLException ex) {
			log.error("cannot add statement to the assertion");
			throw new BaseException ("cannot add statement to the assertion");
		}

		// When additionalData is set, the status is edited as DOM and then reloaded.
		if (additionalData != null) {
			try {
				Element element = (Element)status.toDOM();
				Document document = element.getOwnerDocument();
				// StatusDetail is created in the SAML 1.0 protocol namespace with the unprefixed
				// name StatusDetail, matching the node-name test in fromSAML; the explicit xmlns
				// attribute declares the edugain prefix on the data element.
				Element statusDetail = document.createElementNS("urn:oasis:names:tc:SAML:1.0:protocol", "StatusDetail");
				Element data = (Element) statusDetail.appendChild(document.createElementNS(BaseDefinitions.EDUGAIN_NS, "edugain:AdditionalData"));
				data.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:edugain", BaseDefinitions.EDUGAIN_NS);
				data.setTextContent(additionalData);
				element.appendChild(statusDetail);
				// Reloading the status from the edited element is what makes the added
				// StatusDetail part of the status object set on the response.
				status.fromDOM(element);
			} catch (SAMLException ex) {
				log.error("cannot add additional data to the response");
				throw new BaseException ("cannot add additional data to the response");
			}
		}

		try {
			response.setStatus(status);
		} catch (SAMLException ex) {
			log.error("cannot add status to response");
			throw new BaseException ("cannot add status to response");
		}

		// The assertion is signed before it is added to the response.
		if (strictMode) {
			try {
				signer.sign(assertion);
			} catch (ValidationException ex) {
				log.error("strict mode set and cannot sign SAML assertion");
				throw new BaseException ("strict mode set and cannot sign SAML assertion");
			}
		}
		try {
			response.addAssertion(assertion);
		} catch (SAMLException ex) {
            log.error("cannot add assertion to response");
			throw new BaseException ("cannot add assertion to response");
		}

		// The response is signed only after the signed assertion has been added to it.
		if (strictMode) {
			try {
				signer.sign(response);
			} catch (ValidationException ex) {
				log.error("strict mode set and cannot sign SAML response");
				throw new BaseException ("strict mode set and cannot sign SAML response");
			}
		}

        log.debug("SAMLResponse built: "+response.getId());
		return response;
	}

	/**
	 * Overwrites result with FAULT and sets an INCOMPATIBLE_VERSIONS reason before throwing, so a
	 * failed SAML 2 encode also changes this object's result.
	 */
	private org.opensaml.saml2.core.Response toSAML2 (int minor) throws BaseException {
		// this method always fails in the current implementation

		result = EDUGAIN_NAMESPACE_RESULT_FAULT;
		errorReason = EDUGAIN_NAMESPACE_RESULT_INCOMPATIBLE_VERSIONS;
		errorMessage = "SAML version 2 unsupported";
		log.error("SAML version 2 unsupported");
		throw new BaseException ("SAML version 2 unsupported");

	}

}
