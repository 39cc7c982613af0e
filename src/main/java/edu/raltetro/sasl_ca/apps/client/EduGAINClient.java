/*
 * Requests one certificate for a freshly generated key pair from the SASL-CA server and saves the
 * result as DER files. Configuration comes from the default properties file plus system
 * properties. Instead of a JAAS login, a Subject carrying only a UserID principal runs the
 * ClientProtocolHandler through Subject.doAs. The returned map is keyed by CSR, so the chain is
 * looked up with the same CSR object that was added. That chain is then checked, logged, and
 * written one file per certificate along with the private key.
 */
package edu.raltetro.sasl_ca.apps.client;

import cdc.standard.CDCStandardProvider;

import codec.pkcs10.CertificationRequest;

import edu.raltetro.sasl_ca.ClientProtocolHandler;
import edu.raltetro.sasl_ca.apps.client.subject.UserID;
import edu.raltetro.sasl_ca.util.Util;

import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;

public class EduGAINClient {

    // stateful variables
    private static ClientProtocolHandler cph;
    private static Subject subj;
    private static String keyAlgorithm;
    private static int keySize;
    
    private static final Logger logger = Logger.getLogger(sasl_ca_client.class);

    public static void main(String[] args) throws Exception {
        Security.addProvider(new CDCStandardProvider()); // for RSA keygen
        
        logger.info("load the client configuration options from the system properties, or from a config file.");
        ClientConfiguration config = new ClientConfiguration();
        cph = new ClientProtocolHandler(config);
        keyAlgorithm = config.getKeyAlgorithm();
        keySize = config.getKeySize();
        config.getCallbackHandler();

        logger.info("obtain login credentials for the user.");
        // Instead of a formal JAAS login through a LoginContext, a Subject
        // holding only a user ID principal is created directly here.
        
        subj = new Subject();
        subj.getPrincipals().add(new UserID("testuser"));
        logger.debug(subj);

        logger.info("generate the keypair and create a CSR.");
        KeyPair eduGainKeyPair = Util.generateKeyPair(keyAlgorithm, keySize);
        CertificationRequest edugainCSR = ClientProtocolHandler.generateCSR("CN=edugain", eduGainKeyPair, "SHA1withRSA");

        // Queued on the handler before doAs runs it; the result map is keyed by this same CSR
        // object.
        cph.addCSR(edugainCSR);

        logger.info("actually get the certs.");

        Map<CertificationRequest, X509Certificate[]> certMap = Subject.doAs(subj, cph);
        logger.info("verify that the cert chain from the SASL-CA is valid.");
        X509Certificate[] certChain = certMap.get(edugainCSR);
        // The verification result is only logged; the files are still written when the chain is
        // not valid.
        boolean valid = Util.verifyCertChain(certChain);
        logger.info("Identity cert chain is valid: " + valid);

        logger.info("write the cert chain out to a series of DER-encoded files.");

        //write the cert out to a file
        int i = 0;
        FileOutputStream out;
        if (certChain != null) {
            for (X509Certificate cert : certMap.get(edugainCSR)) {
                // Files are numbered in chain order from 0, so a two-certificate chain yields
                // identity.cert.0 and identity.cert.1.
                out = new FileOutputStream("identity.cert." + (i++));
                // print out DN of each cert
                System.out.println("writing cert for " + cert.getSubjectX500Principal().getName());
                out.write(cert.getEncoded());
                out.close();
            }
            // write the encoded private key
            out = new FileOutputStream("identity.key");
            // The private key is written in the key's own encoded form via getEncoded, alongside
            // the certificate files.
            out.write(eduGainKeyPair.getPrivate().getEncoded());
            out.close();
        } else { 
           logger.error("Error obtaining identity cert");
        }
    }
}
