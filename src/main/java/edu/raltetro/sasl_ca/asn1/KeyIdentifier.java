/*
 * Computes a key identifier as the SHA-1 digest of a public key's encoded form, giving 20 bytes.
 */
package edu.raltetro.sasl_ca.asn1;

import edu.raltetro.sasl_ca.util.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

public class KeyIdentifier {
  private KeyIdentifier() {
    // Used as a stub constructor to keep developers from instantiating
    // this class
  }
  
  private static final String ALG_NAME = "SHA-1";
  
  /**
   * MessageDigest instances hold state and are not thread-safe, so each thread gets its own; a
   * null from the factory stays cached for that thread.
   */
  private static final ThreadLocal<MessageDigest> digestFactory = new ThreadLocal<MessageDigest>() {
    @Override
    protected MessageDigest initialValue() {
      return Util.getMessageDigest(ALG_NAME, null);
    }
  };
  
  public static byte[] getKeyIdentifier(PublicKey key)
    throws NoSuchAlgorithmException, IllegalArgumentException {
    if(key == null) {
      throw new IllegalArgumentException("Must specify a non-null public key");
    }
    MessageDigest md = digestFactory.get();
    if(md == null) {
      throw new NoSuchAlgorithmException("No JCE providers for " + ALG_NAME + " are registered");
    }
    
    // reset clears any leftover input before hashing.
    md.reset();
    
    return md.digest(key.getEncoded());
  }
  
}
