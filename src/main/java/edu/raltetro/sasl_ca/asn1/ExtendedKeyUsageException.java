/*
 * Defines a checked exception for extended key usage errors, offering the four usual constructor
 * forms.
 */
package edu.raltetro.sasl_ca.asn1;

public class ExtendedKeyUsageException extends Exception {
  public ExtendedKeyUsageException() {
	super();
  }
  
  public ExtendedKeyUsageException(String msg) {
	super(msg);
  }
  
  public ExtendedKeyUsageException(Throwable t) {
	super(t);
  }
  
  public ExtendedKeyUsageException(String msg, Throwable t) {
	super(msg, t);
  }
  
}
