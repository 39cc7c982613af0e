/*
 * Holds keyUsage flags in a boolean array indexed by the bit constants and wraps them as a
 * critical KeyUsage extension under OIDs.KeyUsageOID.
 */
package edu.raltetro.sasl_ca.asn1;

import codec.asn1.ASN1BitString;
import codec.x509.X509Extension;

public class KeyUsage {
  /**
   * Each constant is a bit position in the keyUsage BIT STRING, counting from the first bit.
   */
  public static final int digitalSignature = 0;
  public static final int nonRepudiation = 1;
  public static final int keyEncipherment = 2;
  public static final int dataEncipherment = 3;
  public static final int keyAgreement = 4;
  public static final int keyCertSign = 5;
  public static final int cRLSign = 6;
  public static final int encipherOnly = 7;
  public static final int decipherOnly = 8;
  
  /**
   * Eight slots cover indexes 0 to 7 and start all false by Java default; get and set turn an
   * index outside that range into KeyUsageException.
   */
  private boolean[] keyUsageBits =
    new boolean[8];
  
  public KeyUsage() {
    for(boolean usageBit : keyUsageBits) {
      usageBit = false;
    }
  }
  
  public boolean getKeyUsageBit(int usageBit)
    throws KeyUsageException {
    try {
      boolean bitSet = keyUsageBits[usageBit];
      return bitSet;
    } catch(ArrayIndexOutOfBoundsException ex) {
      throw new KeyUsageException("No such keyUsage bit: " + usageBit);
    }
  }
  
  public void setKeyUsageBit(int usageBit, boolean value)
    throws KeyUsageException {
    
    try {
      keyUsageBits[usageBit] = value;
    } catch(ArrayIndexOutOfBoundsException ex) {
      throw new KeyUsageException("No such keyUsage bit: " + usageBit);
    }
  }
  
  public X509Extension getExtension()
    throws KeyUsageException {
    
    try {
      // Set every needed bit before calling this method.
      ASN1BitString bits = new ASN1BitString(keyUsageBits);
      return new X509Extension(OIDs.KeyUsageOID, true, bits);
    } catch(Exception ex) { // no big deal, should never be thrown
      throw new KeyUsageException("Error constructing ASN1 oid for keyUsageExtension", ex);
    }
  }
}
