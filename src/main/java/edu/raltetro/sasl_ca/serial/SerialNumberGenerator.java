package edu.raltetro.sasl_ca.serial;

import edu.raltetro.sasl_ca.PluggableComponent;

import java.math.BigInteger;

/**
 * This interface specifies behavior for accessing the CA server's serial number generation mechanism. An implementor is responsible for
 * providing a means of generating serial numbers that will not be reissued for this certification authority.
 * 
 * Additionally, an implementor must ensure that the implementation is thread-safe.
 * 
 */
public interface SerialNumberGenerator extends PluggableComponent {
    /**
     * This method gets the next Serial Number. The implementer is responsible for making this method thread-safe.
     * 
     * @return BigInteger the next available serial number; should never return null
     * @throws SerialNumberGeneratorException if an implementation encounters an error that impedes its ability to compute the next
     *                 serial number
     */
    public BigInteger getSerialNumber() throws SerialNumberGeneratorException;

}// end public interface SerialNumberGenerator
