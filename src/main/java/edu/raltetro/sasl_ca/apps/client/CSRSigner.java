package edu.raltetro.sasl_ca.apps.client;

import cdc.standard.CDCStandardProvider;

import codec.pkcs10.CertificationRequest;
import codec.x501.Name;

import edu.raltetro.sasl_ca.ClientProtocolHandler;
import edu.raltetro.sasl_ca.util.Util;

import java.io.FileOutputStream;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import org.apache.log4j.Logger;

public class CSRSigner {
    private static ClientProtocolHandler cph;
    private static Subject subj;
    private static final Logger logger = Logger.getLogger(CSRSigner.class);

    public static void main(String[] args) throws Exception {
        // The CDC provider is registered before any CSR is decoded or rebuilt, since the codec
        // classes rely on it for key and signature algorithms.
        Security.addProvider(new CDCStandardProvider());

        //This is by way of a formal JAAS login
        ClientConfiguration config = new ClientConfiguration();
        config.getServerName();
        config.getServerPort();
        CallbackHandler cbh = config.getCallbackHandler();
        subj = Util.jaasLogin(cbh);
        cph = new ClientProtocolHandler(config);

        // read in the CSR from a file
        String csrFilename = System.getProperty("csrFilename");
        CertificationRequest csr = Util.loadCSRFromFile(csrFilename);
        if (csr == null) {
            throw new IllegalArgumentException("unable do decode CSR");
        }
        //create a new CSR which has a peer-server DN, but uses the same key as the initial CSR
        
        //read the Subject DN from the CSR
        String name = csr.getSubjectDN().getName();
        // If the DN has no "CN=", i is -1 and substring starts at 2, so the new name is built from
        // the wrong text rather than failing.
        int i = name.indexOf("CN=");
        int j = name.indexOf(",", i);
        // With no comma after the CN, the CN runs to the end of the DN string.
        if (j == -1) {
            j = name.length();
        }
        //add the prefix
        name = "CN=peerserver:" + name.substring(i + 3, j);
        
        // Only the public key is carried over; the rebuilt request reuses the key so the issued
        // cert matches the holder's existing private key.
        PublicKey pubkey = csr.getPublicKey();
        //now construct the new CSR
        csr = new CertificationRequest(pubkey, new Name(name));

        //add it to the protocol handler
        cph.addCSR(csr);

        //this should connect and kickoff the protocol
        Map<CertificationRequest, X509Certificate[]> certMap = Subject.doAs(subj, cph);

        // The lookup uses the rebuilt csr object, the same instance given to addCSR, so the map
        // key matches.
        X509Certificate[] certChain = certMap.get(csr);

        //write the cert out to a file
        FileOutputStream out = new FileOutputStream("signed.cert");
        // Only the first cert of the chain, the issued one, is written; the issuer certs are
        // dropped.
        out.write(certChain[0].getEncoded());
        out.flush();
        out.close();
    }
}
