/*
 * Builds a throwaway PKI in a folder. The constructor makes a self-signed RSA CA, stores it in
 * trust.jks, writes components.txt with one accepted pattern, and writes an empty CRL to
 * crl/ca.crl. component() issues end-entity certificates signed by that CA into key stores named
 * after their alias, and returns Configurator properties naming all these files. revoke() adds a
 * serial and rewrites the CRL. The CA and every component draw serials from one counter, so each
 * certificate of one TestPki has its own serial, which the CRL entries rely on.
 */
package net.melrotec.edugain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import net.melrotec.edugain.base.Configurator;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A test PKI made at run time in a folder: a CA in a trust store, its CRL, the valid component
 * patterns, and component keys whose certificates carry the component name in the subject
 * alternative name that Validator reads (and "localhost" for TLS).
 */
public class TestPki {

    /**
     * One password for every key store and key entry; certificate() uses it to reopen the stores.
     */
    public static final String PASSWD = "secret";

    /**
     * A long constant, so products such as days * DAY are computed in long and do not overflow
     * int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    public final File dir;
    public final X509Certificate caCert;
    private final KeyPair caKeys;
    private final X500Name caName;
    /**
     * Serials listed in every CRL written; it starts empty, so the constructor writes a CRL with
     * no entries.
     */
    private final List<BigInteger> revoked = new ArrayList<BigInteger>();
    /**
     * Next serial to issue: the CA takes 1, the first component 2.
     */
    private long serial = 1;

    public TestPki(File dir, String caName) throws Exception {
        this.dir = dir;
        // The crl folder must exist before writeCrl writes crl/ca.crl into it.
        new File(dir, "crl").mkdirs();
        this.caName = new X500Name("CN=" + caName);
        caKeys = keys();
        // Self-signed, as issuer and subject are both caName; valid from a day ago until a day
        // ahead, so it is current as soon as it is made.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(this.caName, BigInteger.valueOf(serial++),
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + DAY), this.caName, caKeys.getPublic());
        // Critical basic constraints marking the certificate as a CA, so certificates it signs can
        // chain to it.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        caCert = new JcaX509CertificateConverter().getCertificate(b.build(signer()));
        KeyStore trust = KeyStore.getInstance("JKS");
        // load(null, null) initialises an empty key store; entries cannot be set before it.
        trust.load(null, null);
        trust.setCertificateEntry("ca", caCert);
        store(trust, new File(dir, "trust.jks"));
        // A comment line, then a regular expression accepting any name under
        // urn:geant:edugain:component:; "urn:example:odd" in TrustTest does not match it.
        Files.write(new File(dir, "components.txt").toPath(), "# accepted\nurn:geant:edugain:component:.*\n".getBytes());
        // An initial CRL, so a validator finds one from the start, before anything is revoked.
        writeCrl();
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // Each call makes a new 2048-bit RSA pair, one for the CA and one for each component.
        g.initialize(2048);
        return g.generateKeyPair();
    }

    private ContentSigner signer() throws Exception {
        // A new signer per call, always with the CA's private key, for certificates and CRLs
        // alike.
        return new JcaContentSignerBuilder("SHA256WithRSA").build(caKeys.getPrivate());
    }

    private static void store(KeyStore ks, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, PASSWD.toCharArray());
        }
    }

    /**
     * Issues a certificate for the component, valid from notBefore for the given days, with its key
     * in its own key store, and returns the Configurator settings that sign with it.
     */
    public Properties component(String alias, String component, Date notBefore, int days) throws Exception {
        KeyPair kp = keys();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(serial++),
                notBefore, new Date(notBefore.getTime() + days * DAY), new X500Name("CN=" + alias), kp.getPublic());
        // Non-critical subject alternative names: a URI with the component name appended, and the
        // DNS name localhost.
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
            new GeneralName(GeneralName.uniformResourceIdentifier, "https://registry.edugain.org/resolver?urn=" + component),
            new GeneralName(GeneralName.dNSName, "localhost") }));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(signer()));
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        // The key entry carries the chain component certificate then CA certificate, under the
        // alias that PROPS_CERT_CHAIN_ALIAS names.
        ks.setKeyEntry(alias, kp.getPrivate(), PASSWD.toCharArray(), new Certificate[] { cert, caCert });
        // The store file is named after the alias, so issuing twice under one alias overwrites the
        // earlier store.
        File file = new File(dir, alias + ".jks");
        store(ks, file);
        Properties p = new Properties();
        p.setProperty(Configurator.PROPS_KEYSTORE_FILE, file.getPath());
        p.setProperty(Configurator.PROPS_KEYSTORE_PASSWD, PASSWD);
        p.setProperty(Configurator.PROPS_CERT_CHAIN_ALIAS, alias);
        p.setProperty(Configurator.PROPS_TRUSTSTORE_FILE, new File(dir, "trust.jks").getPath());
        p.setProperty(Configurator.PROPS_TRUSTSTORE_PASSWD, PASSWD);
        p.setProperty(Configurator.PROPS_CRL_DIR, new File(dir, "crl").getPath());
        p.setProperty(Configurator.PROPS_VALID_COMPONENTS_FILE, new File(dir, "components.txt").getPath());
        p.setProperty(Configurator.PROPS_SAML_VERSION, "1.1");
        return p;
    }

    public Properties component(String alias, String component) throws Exception {
        return component(alias, component, new Date(System.currentTimeMillis() - DAY), 2);
    }

    /** The certificate of a component made by {@link #component}. */
    public static X509Certificate certificate(Properties p) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        // Reads the key store file and alias back from the properties, so it works for properties
        // made by component, whose stores use PASSWD.
        try (java.io.InputStream in = new java.io.FileInputStream(p.getProperty(Configurator.PROPS_KEYSTORE_FILE))) {
            ks.load(in, PASSWD.toCharArray());
        }
        return (X509Certificate) ks.getCertificate(p.getProperty(Configurator.PROPS_CERT_CHAIN_ALIAS));
    }

    /** Lists the certificate in the CA's CRL. */
    public void revoke(X509Certificate cert) throws Exception {
        // The CRL is rebuilt from the whole list, so earlier revocations stay listed.
        revoked.add(cert.getSerialNumber());
        writeCrl();
    }

    private void writeCrl() throws Exception {
        Date now = new Date();
        // thisUpdate is now and nextUpdate a day ahead; each listed serial is revoked as of now
        // with reason key compromise.
        X509v2CRLBuilder b = new X509v2CRLBuilder(caName, now);
        b.setNextUpdate(new Date(now.getTime() + DAY));
        for (BigInteger s : revoked) {
            b.addCRLEntry(s, now, CRLReason.keyCompromise);
        }
        // Overwrites crl/ca.crl with the DER encoding each time.
        Files.write(new File(dir, "crl/ca.crl").toPath(), b.build(signer()).getEncoded());
    }
}
