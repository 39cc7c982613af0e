/*
 * Defines the checked exception raised when an alternative-name extension cannot be built.
 */
package edu.raltetro.sasl_ca.asn1;

public class AltNameException extends Exception {
  public AltNameException() {
    
  }
  
  public AltNameException(String msg) {
    super(msg);
  }
  
  public AltNameException(Throwable t) {
    super(t);
  }
  
  public AltNameException(String msg, Throwable t) {
    super(msg, t);
  }
  
}
