package edu.raltetro.sasl_ca.authz;

/**
 * this class is used to describe errors on the part of the requesting client, and will only be thrown when a CSR is denied.
 */
public class CertPolicyAuthorizationException extends Exception {
	/**
	 * Thrown only for a denied request, unlike setup errors, which use CertPolicySetupException.
	 */
	public CertPolicyAuthorizationException() {
		super();
	}
	
	public CertPolicyAuthorizationException(String message) {
		super(message);
	}
	
	public CertPolicyAuthorizationException(Throwable t) {
		super(t);
	}
	
	public CertPolicyAuthorizationException(String message, Throwable t) {
		super(message, t);
	}
}
