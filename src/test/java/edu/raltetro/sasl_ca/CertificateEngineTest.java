/*
 * Exercises CertificateEngine against a throwaway CA. makeCA writes the CA keystore and a resolver
 * file into a class-wide temporary folder, and the engine helpers build an engine whose properties
 * point at those files. Each test makes CSRs with ClientProtocolHandler.generateCSR and checks the
 * results: the identity certificate's fields, the raw store with its serial numbers, and the
 * opaque handle's round trip, tamper check and expiry.
 */
package edu.raltetro.sasl_ca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.raltetro.sasl_ca.authz.CertPolicy;
import edu.raltetro.sasl_ca.certdb.CertDB;
import edu.raltetro.sasl_ca.certdb.provider.RawCertDB;
import edu.raltetro.sasl_ca.certdb.provider.TextSummaryCertDB;
import edu.raltetro.sasl_ca.serial.HashedTimeSerialNumberGenerator;
import edu.raltetro.sasl_ca.serial.SerialNumberGenerator;
import edu.raltetro.sasl_ca.serial.UUIDSerialNumberGenerator;

import codec.pkcs10.CertificationRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CertificateEngine on a CA made in a temporary folder. */
public class CertificateEngineTest {
    /**
     * Created once for the class and removed after the last test; every engine built here reads
     * ca.jceks and resolver.txt from it, so makeCA must run before any engine is made.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static TestCA ca;
    static KeyPair user;

    @BeforeClass
    public static void makeCA() throws Exception {
        ca = new TestCA();
        ca.store(new File(tmp.getRoot(), "ca.jceks"));
        // The resolver lists cn as its only attribute and gives the test principal a cn value;
        // with saslca.CN set to attribute, that value is what the identity test finds in the
        // subject CN.
        Files.write(new File(tmp.getRoot(), "resolver.txt").toPath(),
                "attributes=cn\nalice.cn=Alice Example\n".getBytes("UTF-8"));
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        user = gen.generateKeyPair();
    }

    /**
     * Fresh random AES and HmacSHA256 keys are made on each call, so a handle made by one
     * CryptoShibHandle cannot be read by another; the opaque test passes 1 and sleeps 1.1 s to see
     * the handle refused.
     */
    static CryptoShibHandle handles(int lifetime) throws Exception {
        return new CryptoShibHandle("AES/CBC/PKCS5Padding", null, KeyGenerator.getInstance("AES").generateKey(),
                "HmacSHA256", null, KeyGenerator.getInstance("HmacSHA256").generateKey(), lifetime);
    }

    /**
     * Defaults to a TextSummaryCertDB, whose logger the identity test listens to, and a
     * hashed-time serial generator.
     */
    static CertificateEngine engine(CryptoShibHandle handles, int opaqueLifetime) throws Exception {
        HashedTimeSerialNumberGenerator sng = new HashedTimeSerialNumberGenerator();
        sng.initialize("x.", null);
        return engine(handles, opaqueLifetime, new TextSummaryCertDB(), sng);
    }

    static CertificateEngine engine(CryptoShibHandle handles, int opaqueLifetime, CertDB db, SerialNumberGenerator sng) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("saslca.CertSigningAlgorithm", "SHA256withRSA");
        p.put("saslca.KeyStore.Type", "JCEKS");
        p.put("saslca.KeyStore.File", new File(tmp.getRoot(), "ca.jceks").getPath());
        p.put("saslca.KeyStore.Alias", "saslca");
        p.put("saslca.KeyStore.Password", TestCA.PASSWORD);
        p.put("saslca.KeyStore.PrivateKeyPassword", TestCA.PASSWORD);
        // Lifetimes here are in seconds: IdentityCertLifetime 60 yields the 60000 ms validity
        // checked in the identity test.
        p.put("saslca.OpaqueCertLifetime", "" + opaqueLifetime);
        p.put("saslca.IdentityCertLifetime", "60");
        p.put("saslca.PeerServerCertLifetime", "0");
        p.put("saslca.ResolverFile", new File(tmp.getRoot(), "resolver.txt").getPath());
        p.put("saslca.CN", "attribute");
        p.put("saslca.CN.value", "cn");
        p.put("saslca.O.value", "Test");
        p.put("saslca.Principal.value", "alice");
        p.put("saslca.mail.value", "alice@example.org");
        p.put("saslca.URL.value", "http://example.org/");
        return new CertificateEngine(p, new ArrayList<CertPolicy>(), handles, sng, db);
    }

    /**
     * Re-decodes the DER bytes with the JDK's own CertificateFactory, so the assertions check what
     * a JDK client would read rather than the engine's object.
     */
    static X509Certificate parse(X509Certificate cert) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }

    @Test
    public void issuesIdentityCertificateThatTheJdkVerifies() throws Exception {
        StringWriter log = new StringWriter();
        // Captures what TextSummaryCertDB logs, so the summary line for the issued certificate can
        // be checked.
        Logger.getLogger("TextSummaryCertDBLogger").addAppender(new WriterAppender(new SimpleLayout(), log));
        // The CSR's subject is CN=identity, yet the issued subject comes from the engine's
        // properties and the resolver, as the assertions below show.
        CertificationRequest csr = ClientProtocolHandler.generateCSR("CN=identity", user, "SHA1withRSA");
        X509Certificate[] chain = engine(handles(60), 60).createCertificate(csr, CertType.identity, "alice", null, null);
        assertTrue(log.toString(), log.toString().contains(" - alice - identity - O=Test, CN=Alice Example(alice)"));

        X509Certificate cert = parse(chain[0]);
        cert.verify(ca.keys.getPublic());
        // The chain holds the new certificate first and the CA certificate second.
        assertEquals(ca.cert, chain[1]);
        // getName returns RFC 2253 form, which lists the RDNs in the reverse of their encoded
        // order.
        assertEquals("O=Test,CN=Alice Example(alice)/alice@example.org", cert.getSubjectX500Principal().getName());
        assertEquals(ca.cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertEquals(user.getPublic(), cert.getPublicKey());
        // -1 means the certificate is not a CA.
        assertEquals(-1, cert.getBasicConstraints());
        assertTrue(cert.getExtendedKeyUsage().contains("1.3.6.1.5.5.7.3.2"));
        assertTrue(cert.getCriticalExtensionOIDs().contains("2.5.29.37"));
        assertTrue(cert.getSubjectAlternativeNames().toString().contains("alice@example.org"));
        assertTrue(cert.getNotAfter().getTime() - cert.getNotBefore().getTime() == 60000);
    }

    @Test
    public void rawCertDBAndUuidSerialNumbersWhenChosen() throws Exception {
        File raw = tmp.newFolder("raw");
        RawCertDB db = new RawCertDB();
        // The map key begins with the prefix passed first, as x.MAC does for the serial generator
        // below; the path is where each issued certificate is written.
        db.initialize("RawCertDB", Collections.singletonMap("RawCertDBLoggingPath", raw.getPath()));
        UUIDSerialNumberGenerator sng = new UUIDSerialNumberGenerator();
        sng.initialize("x.", Collections.singletonMap("x.MAC", "02:00:00:00:00:01"));
        CertificateEngine engine = engine(handles(60), 60, db, sng);
        CertificationRequest csr = ClientProtocolHandler.generateCSR("CN=opaque", user, "SHA1withRSA");
        X509Certificate a = engine.createCertificate(csr, CertType.opaque, "alice", null, null)[0];
        X509Certificate b = engine.createCertificate(csr, CertType.opaque, "alice", null, null)[0];
        // Serials must be positive, and two certificates from the same CSR must still get
        // different ones.
        assertTrue(a.getSerialNumber().signum() > 0 && !a.getSerialNumber().equals(b.getSerialNumber()));
        // RawCertDB stores each certificate's DER encoding in a file named by its serial in
        // decimal.
        assertArrayEquals(b.getEncoded(), Files.readAllBytes(new File(raw, b.getSerialNumber().toString()).toPath()));
    }

    @Test
    public void opaqueHandleLeadsBackToItsUserAndRefusesTamperingAndAge() throws Exception {
        // The handle lifetime and the opaque certificate lifetime are both 1, short enough for the
        // sleep below to outlast them.
        CryptoShibHandle handles = handles(1);
        CertificateEngine engine = engine(handles, 1);
        KeyPair next = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate old = engine.createCertificate(
                ClientProtocolHandler.generateCSR("CN=opaque", user, "SHA1withRSA"), CertType.opaque, "alice", null, null)[0];
        // The renewal CSR asks for the new public key but is signed with the old certificate's
        // private key.
        CertificationRequest csr = ClientProtocolHandler.generateCSR("CN=opaque", next.getPublic(), user.getPrivate(), "SHA1withRSA");

        X509Certificate renewed = engine.refreshCertificate(old, csr, CertType.opaque, null, null)[0];
        // substring(3) drops the leading CN= so only the handle is decoded; renewal must carry the
        // same principal forward.
        assertEquals("alice", handles.getPrincipal(renewed.getSubjectX500Principal().getName().substring(3)));

        String handle = old.getSubjectX500Principal().getName().substring(3);
        // Flips the character at index 10 between A and B, e.g. ...A... becomes ...B..., so the
        // handle differs in exactly one character.
        char c = handle.charAt(10);
        String tampered = handle.substring(0, 10) + (c == 'A' ? 'B' : 'A') + handle.substring(11);
        try {
            // The certificate holding the tampered handle is properly signed by the test CA, so
            // only the handle's own check can refuse it.
            engine.refreshCertificate(ca.sign(new X500Name("CN=" + tampered), user, 60000), csr, CertType.opaque, null, null);
            fail("tampered handle accepted");
        } catch (CertificateEngineException expected) {
        }
        // 1100 ms is longer than the one-second lifetimes set above, so the untouched old
        // certificate must now be refused.
        Thread.sleep(1100);
        try {
            engine.refreshCertificate(old, csr, CertType.opaque, null, null);
            fail("expired handle accepted");
        } catch (CertificateEngineException expected) {
        }
    }
}
