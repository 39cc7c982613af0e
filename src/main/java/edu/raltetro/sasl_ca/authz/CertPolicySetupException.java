/*
 * Checked exception that CertPolicy.initialize throws when a policy's configuration is missing or
 * unusable.
 */
package edu.raltetro.sasl_ca.authz;

public class CertPolicySetupException extends Exception {
	public CertPolicySetupException() {
		super();
	}
	
	public CertPolicySetupException(String message) {
		super(message);
	}
	
	public CertPolicySetupException(Throwable t) {
		super(t);
	}
	
	public CertPolicySetupException(String message, Throwable t) {
		super(message,t);
	}
}
