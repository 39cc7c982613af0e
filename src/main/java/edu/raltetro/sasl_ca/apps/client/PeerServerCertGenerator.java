package edu.raltetro.sasl_ca.apps.client;

import cdc.standard.CDCStandardProvider;

import codec.pkcs10.CertificationRequest;

import edu.raltetro.sasl_ca.ClientProtocolHandler;
import edu.raltetro.sasl_ca.util.Util;

import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;

public class PeerServerCertGenerator {
    
    private static ClientProtocolHandler cph;
    private static Subject subj;
    
    private static final Logger logger = Logger.getLogger(PeerServerCertGenerator.class);
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        Security.addProvider(new CDCStandardProvider());
        
        // The saslca.client.config system property selects a file path; otherwise the classpath
        // default file is used.
        String filename = System.getProperty(ClientConfiguration.clientConfigSystemProperty);
        ClientConfiguration config;
        if (filename == null) config = new ClientConfiguration();
        else config = new ClientConfiguration(filename);
        
        //This is by way of a formal JAAS login
        subj = Util.jaasLogin(config.getCallbackHandler());
        
        cph = new ClientProtocolHandler(config);
        
        //peer server settings from the system properties
        String peerServerHostname = System.getProperty("lionshare.PeerServerHostname");
        // None of these properties is checked; a missing one fails later with a
        // NullPointerException.
        String peerServerKeyStoreName = System.getProperty("lionshare.PeerServerKeyStore");
        String peerServerKeyStoreAlias = System.getProperty("lionshare.PeerServerAlias");
        String peerServerKeyStorePass = System.getProperty("lionshare.PeerServerKeyStorePass");
        String peerServerKeyStoreEntryPass = System.getProperty("lionshare.PeerServerKeyStoreEntryPass");
        
        //Make a new peer server certificate for the running host
        logger.info("Making a PeerServer cert for hostname " + peerServerHostname);
        
        //create keypair to use
        KeyPair kp = Util.generateKeyPair(config.getKeyAlgorithm(),
                config.getKeySize());

        //generate CSR and add it to list
        CertificationRequest csr = ClientProtocolHandler.generateCSR("CN=peerserver:" + peerServerHostname, kp,
                "SHA1withRSA");
        
        cph.addCSR(csr);
        
        //connect to CA server and get the signed cert chains
        logger.info("Connecting to " + config.getServerName() + ":" + config.getServerPort());
        Map<CertificationRequest, X509Certificate[]> certMap =
        Subject.doAs(subj, cph);
        
        X509Certificate[] certChain = certMap.get(csr);
        
        //write the cert out to a JKS keystore
        KeyStore ks = KeyStore.getInstance("JKS");
        // Loading with null creates an empty keystore, required before entries can be set.
        ks.load(null);
        
        // load the CA cert into the trust store
        java.security.cert.X509Certificate rootCert = certChain[certChain.length - 1];
        System.out.println("Adding trusted root cert for : " + rootCert.getSubjectDN().getName());
        KeyStore.TrustedCertificateEntry entry = new KeyStore.TrustedCertificateEntry(rootCert);
        // Trusted cert entries carry no key, so a null password is used here.
        KeyStore.PasswordProtection prot = new KeyStore.PasswordProtection(null);
        ks.setEntry("rootcert", entry, prot);
        
        //now store the key and cert chain
        ks.setKeyEntry(peerServerKeyStoreAlias, kp.getPrivate(), peerServerKeyStoreEntryPass.toCharArray(), certChain);
        FileOutputStream out = new FileOutputStream(peerServerKeyStoreName);
        ks.store(out, peerServerKeyStorePass.toCharArray());
        out.close();
    }
    
}
