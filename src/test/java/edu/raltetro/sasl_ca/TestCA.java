/*
 * Builds a test CA with a fresh 2048-bit RSA key and a self-signed certificate valid for an hour.
 * It issues certificates for other keys under the same issuer name, and it writes the CA key and
 * certificate to a JCEKS keystore that CertificateEngineTest points its engine at.
 */
package edu.raltetro.sasl_ca;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test keys: the CA's key pair and self-signed certificate, as keytool -genkeypair -ext bc:c makes them. */
public class TestCA {
    /**
     * Protects both the keystore and the key entry inside it.
     */
    public static final String PASSWORD = "changeit";
    public final KeyPair keys;
    public final X509Certificate cert;

    public TestCA() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
        // 3600 * 1000L is 3,600,000 ms, one hour.
        cert = sign(new X500Name("CN=Test SASL-CA,O=Test"), keys, 3600 * 1000L);
    }

    /** A certificate for subject and its key, issued by this CA (itself when key is the CA's own). */
    public X509Certificate sign(X500Name subject, KeyPair key, long lifetimeMillis) throws Exception {
        // The serial is the current time in milliseconds, so two certificates signed in the same
        // millisecond share one.
        long now = System.currentTimeMillis();
        // notBefore is set a minute back, so a certificate with a lifetime of 3,600,000 ms spans
        // 61 minutes in all.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Test SASL-CA,O=Test"),
                BigInteger.valueOf(now), new Date(now - 60000), new Date(now + lifetimeMillis), subject, key.getPublic());
        // Reference comparison: only the CA's own KeyPair object gets the CA extensions, and
        // another pair holding the same keys would not.
        if (key == keys) {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key.getPublic()));
        }
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /** Writes a JCEKS store holding the CA's key entry under alias "saslca". */
    public KeyStore store(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("JCEKS");
        // load(null) creates an empty store, which must happen before any entry is set.
        ks.load(null);
        ks.setKeyEntry("saslca", keys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { cert });
        FileOutputStream out = new FileOutputStream(file);
        try {
            ks.store(out, PASSWORD.toCharArray());
        } finally {
            out.close();
        }
        return ks;
    }
}
