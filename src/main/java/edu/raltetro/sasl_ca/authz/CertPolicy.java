package edu.raltetro.sasl_ca.authz;

import codec.pkcs10.CertificationRequest;

import edu.raltetro.sasl_ca.CertType;
import edu.raltetro.sasl_ca.PluggableComponent;

import java.util.Map;

/**
 * A pluggable rule consulted before a certificate request is signed; approval is signalled by
 * returning normally.
 */
public interface CertPolicy extends PluggableComponent {
	/**
	 * goes through the steps necessary to initialize an instance of CertPolicy based on the configuration data given by properties
	 * 
	 * @param prefix the prefix for configuration keys in CertPolicy
	 * @param properties the configuration data
	 * @throws CertPolicySetupException
	 */
	public void initialize(String prefix, Map<String,String> properties) throws CertPolicySetupException;
	
	/**
	 * determines whether or not a certificate signing request is authorized under the current policy
	 * 
	 * silently returns if the request is authorized, and throws an exception explaining the denial if it is not permitted
	 * 
	 * @param certType the type of certificate in question
	 * @param csr the certificate signing request object
	 * @param username the username of the client who made this request
	 * @throws CertPolicyAuthorizationException
	 */
	public void isCSRAuthorized(CertType certType, CertificationRequest csr, String username) throws CertPolicyAuthorizationException;
}
