/*
 * Creates the server's symmetric encryption key and MAC key and stores them in an existing
 * keystore file. All settings come from sasl-ca.properties on the system classpath. The keystore
 * is opened with its password, and a SecureRandom is built from the optional PRNG settings. A key
 * is generated for each algorithm, and both keys are written as password-protected secret-key
 * entries. The whole keystore is then saved back over the same file.
 */
package edu.raltetro.sasl_ca.apps.server;

import edu.raltetro.sasl_ca.util.Util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class sasl_ca_gensecret {
  
  public static void main(String[] args) throws Exception {
    ClassLoader loader = ClassLoader.getSystemClassLoader();
    // getResourceAsStream yields null when the resource is absent, and Properties.load then fails
    // before any key is made.
    InputStream propsFile =
      loader.getResourceAsStream("sasl-ca.properties");
    Properties props = new Properties();
    props.load(propsFile);
    propsFile.close();
    
    final String ksType = loadProperty(props, "sasl-ca.properties", "saslca.KeyStore.Type", true);
    final String ksFilename = loadProperty(props, "sasl-ca.properties", "saslca.KeyStore.File", true);
    final String ksPassword = loadProperty(props, "sasl-ca.properties", "saslca.KeyStore.Password", true);
    String encryptionAlgorithm = loadProperty(props, "sasl-ca.properties", "saslca.CryptoHandleAlg", true);
    // Only the algorithm part of a transformation is kept, so AES/CBC/PKCS5Padding becomes AES,
    // because KeyGenerator takes a bare algorithm name.
    encryptionAlgorithm = encryptionAlgorithm.split("/")[0];
    final String encryptionAlias = loadProperty(props, "sasl-ca.properties", "saslca.KeyStore.EncryptionKeyAlias", true);
    final String encryptionPassword = loadProperty(props, "sasl-ca.properties", "saslca.KeyStore.EncryptionKeyPassword", true);
    final String macAlgorithm = loadProperty(props, "sasl-ca.properties", "saslca.CryptoHandleMAC", true);
    final String macAlias = loadProperty(props, "sasl-ca.properties", "saslca.KeyStore.MACKeyAlias", true);
    final String macPassword = loadProperty(props, "sasl-ca.properties", "saslca.KeyStore.MACKeyPassword", true);
    
    // The PRNG settings are optional, so both may be null when handed to getSecureRandom.
    String prngAlgorithm = loadProperty(props, "sasl-ca.properties", "saslca.PRNGAlgorithm", false);
    String prngProvider = loadProperty(props, "sasl-ca.properties", "saslca.PRNGProvider", false);
    
    KeyStore ks = KeyStore.getInstance(ksType);
    loadKeyStore(ks, ksFilename, ksPassword);
    
    SecureRandom sr = Util.getSecureRandom(prngAlgorithm, prngProvider);
    
    System.out.println("generating encryption key for algorithm " + encryptionAlgorithm);
    SecretKey encryptionKey = genKey(encryptionAlgorithm, sr);
    System.out.println("generating mac key for algorithm " + macAlgorithm);
    SecretKey macKey = genKey(macAlgorithm, sr);
    
    writeData(ks, ksFilename, ksPassword,
      encryptionKey, encryptionAlias, encryptionPassword,
      macKey, macAlias, macPassword
    );
  }
  
  private static void loadKeyStore(KeyStore ks, String keyStoreFile,
    String keyStorePassword) throws Exception {
    
    // Load the KeyStore
    FileInputStream fis = null;
    try {
      // The keystore file must already exist; otherwise FileInputStream throws
      // FileNotFoundException.
      fis = new FileInputStream(keyStoreFile);
      ks.load(fis, keyStorePassword.toCharArray());
    } finally {
      if(fis != null) {
        fis.close();
      }
    }
  }
  
  /**
   * Returns the named property, or null when it is missing and cantbenull is false; a missing
   * required property throws IllegalArgumentException naming the file and key.
   */
  private static String loadProperty(Properties props, String propsFilename,
    String propertyName, boolean cantbenull) throws IllegalArgumentException {
    
    String value = props.getProperty(propertyName);
    if( (value == null) && (cantbenull) ) {
      throw new IllegalArgumentException(propsFilename + ":" + propertyName + " isn't present.");
    }
    
    return value;
  }
  
  private static SecretKey genKey(String algorithm, SecureRandom sr)
    throws Exception {
    KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
    // Only the randomness source is set here, so the key size is the provider's default for the
    // algorithm.
    keyGen.init(sr);
    return keyGen.generateKey();
  }
  
  private static void writeData(KeyStore ks, String ksFilename, String ksPassword,
    SecretKey encryptionKey, String encryptionAlias, String encryptionPassword,
    SecretKey macKey, String macAlias, String macPassword) throws Exception {
    
    KeyStore.SecretKeyEntry encryptionEntry = new KeyStore.SecretKeyEntry(encryptionKey);
    KeyStore.PasswordProtection encPP = new KeyStore.PasswordProtection(encryptionPassword.toCharArray());
    // setEntry replaces any entry already under this alias, and throws KeyStoreException if the
    // keystore type does not support secret-key entries.
    ks.setEntry(encryptionAlias, encryptionEntry, encPP);
    
    KeyStore.SecretKeyEntry macEntry = new KeyStore.SecretKeyEntry(macKey);
    KeyStore.PasswordProtection macPP = new KeyStore.PasswordProtection(macPassword.toCharArray());
    ks.setEntry(macAlias, macEntry, macPP);
    
    // The file is written only after both entries are set; the store is saved whole with the
    // keystore password, replacing the file read earlier.
    FileOutputStream fos = new FileOutputStream(ksFilename);
    ks.store(fos, ksPassword.toCharArray());
    fos.flush();
    fos.close();
  }
}
