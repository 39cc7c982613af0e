/*
 * Checked exception for failures while setting up a principal mapper; each constructor hands its
 * message and cause unchanged to Exception.
 */
package edu.raltetro.sasl_ca.mapper;

/** Simple exception for setting up a principal mapper. */
public class PrincipalMapperSetupException extends Exception {
    
    public PrincipalMapperSetupException() {
        super();
    }
    
    public PrincipalMapperSetupException(String msg) {
        super(msg);
    }
    
    public PrincipalMapperSetupException(Throwable ex) {
        super(ex);
    }
    
    public PrincipalMapperSetupException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
