/*
 * Defines the checked exception raised for an invalid keyUsage bit index or a failure while
 * building the extension.
 */
package edu.raltetro.sasl_ca.asn1;

public class KeyUsageException extends Exception {
  public KeyUsageException() {
    
  }
  
  public KeyUsageException(String s) {
    super(s);
  }
  
  public KeyUsageException(String s, Throwable t) {
    super(s, t);
  }
  
  public KeyUsageException(Throwable t) {
    super(t);
  }
}
