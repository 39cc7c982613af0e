/*
 * Requests two certificates, an identity one and an opaque one, from the CA and saves the results
 * to the working directory. Configuration supplies the key algorithm, key size and a callback
 * handler. The handler drives a JAAS login, and the protocol handler then runs as the logged-in
 * subject with both CSRs queued on it. The returned map is keyed by the CSR objects themselves, so
 * lookups must use the same instances passed to addCSR. For each CSR found, the chain is checked,
 * every certificate is written in encoded form and the matching private key is written beside it.
 */
package edu.raltetro.sasl_ca.apps.client;

import cdc.standard.CDCStandardProvider;

import codec.pkcs10.CertificationRequest;

import edu.raltetro.sasl_ca.ClientProtocolHandler;
import edu.raltetro.sasl_ca.util.Util;

import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import org.apache.log4j.Logger;

public class sasl_ca_client {
  private static ClientProtocolHandler cph;
  private static Subject subj;
  private static String keyAlgorithm;
  private static int keySize;
  
  private static final Logger logger =
    Logger.getLogger(sasl_ca_client.class);
  
  public static void main(String[] args) throws Exception {
    // The provider is added before any key or CSR work so that later algorithm lookups in this run
    // can use it.
    Security.addProvider(new CDCStandardProvider());
    ClientConfiguration config = new ClientConfiguration();
    cph = new ClientProtocolHandler(config);
    
    keyAlgorithm = config.getKeyAlgorithm();
    keySize = config.getKeySize();
    
    CallbackHandler handler = config.getCallbackHandler();
    subj = Util.jaasLogin(handler);
    logger.debug(subj);
    KeyPair identityKeyPair = Util.generateKeyPair(keyAlgorithm, keySize);
    KeyPair opaqueKeyPair = Util.generateKeyPair(keyAlgorithm, keySize);
    
    CertificationRequest identityCSR =
      ClientProtocolHandler.generateCSR("CN=identity", identityKeyPair, "SHA1withRSA");
    CertificationRequest opaqueCSR =
      ClientProtocolHandler.generateCSR("CN=opaque", opaqueKeyPair, "SHA1withRSA");
    
    cph.addCSR(identityCSR);
    cph.addCSR(opaqueCSR);
    // doAs runs the handler under the subject's access-control context; both CSRs must be queued
    // on the handler before this call.
    Map<CertificationRequest, X509Certificate[]> certMap =
      Subject.doAs(subj, cph);
    
    // The map should contain two entries: for the identityCSR
    // and the opaqueCSR
    
    X509Certificate[] certChain = null;
    
    certChain = certMap.get(identityCSR);
    boolean valid = Util.verifyCertChain(certChain);
    logger.info("Identity cert chain is valid: " + valid);
    
    // Files are numbered in chain order from 0, so a two-certificate chain gives identity.cert.0
    // and identity.cert.1; existing files with these names are overwritten.
    int i = 0;
    if(certChain != null) {
      for(X509Certificate cert : certMap.get(identityCSR)) {
        FileOutputStream out = new FileOutputStream("identity.cert." + i++);
        System.out.println("writing cert for " + cert.getSubjectX500Principal().getName());
        out.write(cert.getEncoded());
        out.close();
      }
      
      FileOutputStream out = new FileOutputStream("identity.key");
      out.write(identityKeyPair.getPrivate().getEncoded());
      out.close();
    } else {
      logger.error("Error obtaining identity cert");
    }
    
    certChain = certMap.get(opaqueCSR);
    valid = Util.verifyCertChain(certChain);
    logger.info("Opaque cert chain is valid: " + valid);
    
    if(certChain != null) {
      // The counter restarts so the opaque files are also numbered from 0.
      i = 0;
      for(X509Certificate cert : certMap.get(opaqueCSR)) {
        FileOutputStream out = new FileOutputStream("opaque.cert." + i++);
        System.out.println("writing cert for " + cert.getSubjectX500Principal().getName());
        out.write(cert.getEncoded());
        out.close();
      }
      
      FileOutputStream out = new FileOutputStream("opaque.key");
      out.write(opaqueKeyPair.getPrivate().getEncoded());
      out.close();
    } else {
      logger.error("Error obtaining opaque cert");
    }
    
    
  }
}
