/*
 * Runs the SASL CA server inside this JVM and drives it through its client programs, the client
 * library, the PLAIN mechanism, a test harness and finally its certificate database. startServer
 * prepares everything in a temporary folder: a key store from ca, an empty ban list, a peer server
 * list, copies of the conf/ settings on the class path with the temporary paths and a free port,
 * and a PKCS12 trust store holding ca's certificate. The tests run in name order and share that
 * one server and its files. Ban-list changes are undone before a test ends, t12 stops the server,
 * and t13 then opens its database to search the certificates the earlier tests left there. Client
 * programs write certificate and key files into the working directory; cleanUp deletes them along
 * with the settings copies and the admin bean.
 */
package edu.raltetro.sasl_ca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import codec.pkcs10.CertificationRequest;

import edu.raltetro.sasl_ca.apps.client.ClientConfiguration;
import edu.raltetro.sasl_ca.apps.client.EduGAINClient;
import edu.raltetro.sasl_ca.apps.client.PeerServerCertGenerator;
import edu.raltetro.sasl_ca.apps.client.StressTest;
import edu.raltetro.sasl_ca.apps.client.sasl_ca_client;
import edu.raltetro.sasl_ca.apps.client.subject.MyOwnCallbackHandler;
import edu.raltetro.sasl_ca.apps.server.ServerShutdown;
import edu.raltetro.sasl_ca.apps.server.sasl_ca_gensecret;
import edu.raltetro.sasl_ca.apps.server.sasl_ca_server;
import edu.raltetro.sasl_ca.certdb.DatabaseRecord;
import edu.raltetro.sasl_ca.certdb.provider.BerkeleyCertDB;
import edu.raltetro.sasl_ca.certdb.provider.DBDumper;
import edu.raltetro.sasl_ca.certdb.search.CertTypeSearchCriteria;
import edu.raltetro.sasl_ca.certdb.search.ExpirationDateRangeSearchCriteria;
import edu.raltetro.sasl_ca.certdb.search.InetAddressCriteria;
import edu.raltetro.sasl_ca.certdb.search.IssuanceDateRangeSearchCriteria;
import edu.raltetro.sasl_ca.certdb.search.SearchCriteria;
import edu.raltetro.sasl_ca.certdb.search.SerialNumberCriteria;
import edu.raltetro.sasl_ca.certdb.search.UserNameCriteria;
import edu.raltetro.sasl_ca.mechanisms.PlainSaslServer;
import edu.raltetro.sasl_ca.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.sasl.SaslException;

import org.bouncycastle.asn1.x500.X500Name;
import org.branono.client.testHarness.UbCSaslTest;
import org.branono.standin.AuthService;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The SASL CA's jobs and those of its client test UbCSaslTest, in order, against one server in this JVM on a free loopback port, with the
 * settings of conf/ (paths moved to a temporary folder) and the JAAS file conf/jaas.conf.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaslCaServerTest {
    /**
     * JUnit creates this folder before startServer and deletes it after cleanUp; it holds every
     * file the server and the tests write, apart from the settings copies and the client programs'
     * output.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Signing authority shared by all tests: the server loads its key store, its certificate is
     * the only trust anchor, and its public key verifies every issued certificate.
     */
    static TestCA ca;
    /**
     * dir is the temporary folder's root; classpath is the location the test classes were loaded
     * from, where settings() writes the programs' properties files.
     */
    static File dir, classpath;
    /**
     * Loopback port picked once by freePort and written into both the server and client settings.
     */
    static int port;
    /**
     * Name of the server's admin bean; t02 reads and sets its pool sizes and cleanUp unregisters
     * it.
     */
    static final ObjectName ADMIN = name("edu.raltetro.sasl_ca:type=admin");

    /**
     * Wraps ObjectName's checked exception so the name can initialize a static final field.
     */
    static ObjectName name(String s) {
        try {
            return new ObjectName(s);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Binding port 0 lets the system choose an unused loopback port; the socket is closed at once
     * so the server can bind that same port later.
     */
    static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /** Writes conf/name, with the changes given, where the programs find it: on the class path. */
    static void settings(String name, String... changes) throws IOException {
        // Starts from the shipped copy in conf/, so keys not named in changes keep their values.
        Properties p = new Properties();
        InputStream in = new FileInputStream("conf/" + name);
        p.load(in);
        in.close();
        // changes holds key, value pairs and must have an even length, since an odd last key makes
        // changes[i + 1] out of range; for example "saslca.ServerPort", "40000" overrides one key.
        for (int i = 0; i < changes.length; i += 2) {
            p.setProperty(changes[i], changes[i + 1]);
        }
        // The result overwrites any earlier copy in the class-path location; cleanUp deletes it.
        OutputStream out = new FileOutputStream(new File(classpath, name));
        p.store(out, null);
        out.close();
    }

    /**
     * Path of a file inside the temporary folder, as written into settings and system properties.
     */
    static String path(String name) {
        return new File(dir, name).getPath();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Order matters below: the key store, database directory, policy files and settings must
        // all exist before the server's init reads them.
        dir = tmp.getRoot();
        // Resolves the location the test classes were loaded from, so files written there can be
        // found as class-path resources.
        classpath = new File(SaslCaServerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        port = freePort();
        ca = new TestCA();
        // The server's key store is written from ca; gensecret and the server later add entries to
        // the same file, which t01 and t02 check.
        ca.store(new File(dir, "sasl-ca.jceks"));
        new File(dir, "certdb").mkdir();
        // An empty ban list bans nobody; t07 and t08a rewrite it and both end by emptying it
        // again.
        Files.write(Paths.get(path("banned.txt")), new byte[0]);
        // testuser may get peer server certificates for localhost only, until t07 adds a second
        // host; t04 and t09 rely on the localhost entry.
        Files.write(Paths.get(path("peers.txt")), "testuser:localhost\n".getBytes("US-ASCII"));
        // Moves every server path into the temporary folder and switches to the sequential serial
        // number generator, whose serial.dat file t12 locks to see whether the server let go of
        // it.
        settings("sasl-ca.properties", "saslca.ServerPort", "" + port, "saslca.KeyStore.File", path("sasl-ca.jceks"),
                "saslca.CertDB.BerkeleyDB.EnvironmentPath", path("certdb"), "BannedUsers.File", path("banned.txt"),
                "PeerServer.File", path("peers.txt"),
                "saslca.SerialNumberGenerator", "edu.raltetro.sasl_ca.serial.SequentialSerialNumberGenerator",
                "saslca.SerialNumberGenerator.SeqSNG.File", path("serial.dat"));
        // Clients read the same port; 1024 bits is also the size keys() generates.
        settings("sasl-ca-client.properties", "saslca.ServerPort", "" + port, "saslca.KeyStrength", "1024");
        // The JAAS logins in this JVM, the client's in request() and PLAIN's in t10, read
        // conf/jaas.conf.
        System.setProperty("java.security.auth.login.config", "conf/jaas.conf");
        // Drops any JAAS configuration already loaded so the next lookup reads the file just
        // named; t10 later swaps and restores it.
        Configuration.setConfiguration(null);
        // The default TLS trust for clients in this JVM becomes a PKCS12 file holding only
        // ca.cert, so the STARTTLS certificate that ca signs is accepted.
        System.setProperty("javax.net.ssl.trustStore", path("trust.p12"));
        System.setProperty("javax.net.ssl.trustStorePassword", TestCA.PASSWORD);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null);
        trust.setCertificateEntry("saslca", ca.cert);
        trust.store(new FileOutputStream(path("trust.p12")), TestCA.PASSWORD.toCharArray());

        // Runs before the server starts; t01 finds the handleenc and handlemac keys it adds to
        // sasl-ca.jceks.
        sasl_ca_gensecret.main(new String[0]);
        // as jsvc starts it: init and start return, the server runs in its own threads
        sasl_ca_server server = new sasl_ca_server();
        server.init(new DaemonContext() {
            public DaemonController getController() {
                return null;
            }

            public String[] getArguments() {
                return new String[0];
            }
        });
        server.start();
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        // Removes the settings copies so other test classes on the same class path don't load this
        // run's port and paths.
        new File(classpath, "sasl-ca.properties").delete();
        new File(classpath, "sasl-ca-client.properties").delete();
        // Unregistering the admin bean lets another server in the same JVM register that name
        // again.
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        if (mbeans.isRegistered(ADMIN)) {
            mbeans.unregisterMBean(ADMIN);
        }
        // Certificate and key files that the client programs wrote into the working directory in
        // t03 and t05.
        for (String f : new String[] { "identity.cert.0", "identity.cert.1", "identity.key", "opaque.cert.0", "opaque.cert.1", "opaque.key" }) {
            new File(f).delete();
        }
    }

    /**
     * Loads one certificate from a file the client programs wrote, closing the stream even when
     * parsing fails.
     */
    static X509Certificate read(String file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
    }

    /**
     * A fresh 1024-bit RSA pair for requests and renewals.
     */
    static KeyPair keys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    /** One session through the client library, as the client programs run it: a chain (or null) per subject. */
    static X509Certificate[][] request(KeyPair kp, String... subjects) throws Exception {
        // One ClientProtocolHandler carries all CSRs through a single session.
        ClientConfiguration config = new ClientConfiguration();
        ClientProtocolHandler cph = new ClientProtocolHandler(config);
        CertificationRequest[] csrs = new CertificationRequest[subjects.length];
        for (int i = 0; i < subjects.length; i++) {
            csrs[i] = ClientProtocolHandler.generateCSR(subjects[i], kp, "SHA256withRSA");
            cph.addCSR(csrs[i]);
        }
        // The handler runs as the subject of a JAAS login through the configured callback handler;
        // its result is keyed by the CSR objects, so the lookups below use the same instances and
        // a refused subject yields null.
        Map<CertificationRequest, X509Certificate[]> certs = Subject.doAs(Util.jaasLogin(config.getCallbackHandler()), cph);
        // Chains come back in the order of subjects, e.g. request(kp, "CN=opaque",
        // "CN=identity")[1] is the identity chain.
        X509Certificate[][] chains = new X509Certificate[subjects.length][];
        for (int i = 0; i < subjects.length; i++) {
            chains[i] = certs.get(csrs[i]);
        }
        return chains;
    }

    @Test
    public void t01_gensecretAddedTheHandleKeys() throws Exception {
        // Reads the key store after gensecret ran in startServer; both keys must open with
        // TestCA.PASSWORD.
        KeyStore ks = KeyStore.getInstance("JCEKS");
        ks.load(new FileInputStream(path("sasl-ca.jceks")), TestCA.PASSWORD.toCharArray());
        assertTrue(ks.entryInstanceOf("handleenc", KeyStore.SecretKeyEntry.class));
        assertEquals("AES", ks.getKey("handleenc", TestCA.PASSWORD.toCharArray()).getAlgorithm());
        assertEquals("HmacSHA256", ks.getKey("handlemac", TestCA.PASSWORD.toCharArray()).getAlgorithm());
    }

    @Test
    public void t02_serverIssuedItsStarttlsCertificateAndRegisteredItsBean() throws Exception {
        KeyStore ks = KeyStore.getInstance("JCEKS");
        ks.load(new FileInputStream(path("sasl-ca.jceks")), TestCA.PASSWORD.toCharArray());
        // The server issued itself a CN=localhost certificate under the alias STARTTLS at start;
        // verifying it with ca's public key shows ca signed it.
        X509Certificate tls = (X509Certificate) ks.getCertificate("STARTTLS");
        assertEquals("CN=localhost", tls.getSubjectX500Principal().getName());
        tls.verify(ca.keys.getPublic());

        // CorePoolSize starts at 2 and stays 3 after this test for the rest of the run, since the
        // server is shared; MaximumPoolSize is 4.
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        assertEquals(2, mbeans.getAttribute(ADMIN, "CorePoolSize"));
        mbeans.setAttribute(ADMIN, new Attribute("CorePoolSize", 3));
        assertEquals(3, mbeans.getAttribute(ADMIN, "CorePoolSize"));
        assertEquals(4, mbeans.getAttribute(ADMIN, "MaximumPoolSize"));
    }

    @Test
    public void t03_clientGetsIdentityAndOpaqueCertificates() throws Exception {
        // Writes each chain as .cert.0 (the leaf) and .cert.1 (the issuer, ca.cert) plus a .key
        // file, all in the working directory.
        sasl_ca_client.main(new String[0]);
        X509Certificate identity = read("identity.cert.0"), opaque = read("opaque.cert.0");
        identity.verify(ca.keys.getPublic());
        opaque.verify(ca.keys.getPublic());
        assertEquals(ca.cert, read("identity.cert.1"));
        assertEquals("C=US,ST=PA,L=Example Town,O=Example,OU=SASL CA,CN=Test User(testuser)/testuser@example.org",
                identity.getSubjectX500Principal().getName());
        // An opaque subject is a single CN of at least 40 letters, digits, underscores or dashes.
        assertTrue(opaque.getSubjectX500Principal().getName().matches("CN=[A-Za-z0-9_-]{40,}"));
        assertTrue(new File("opaque.key").length() > 0 && new File("identity.key").length() > 0);
    }

    @Test
    public void t04_peerServerCertGeneratorWritesKeyStore() throws Exception {
        // The generator takes its host, key store file, alias and both passwords from system
        // properties, which stay set for the rest of the run.
        System.setProperty("lionshare.PeerServerHostname", "localhost");
        System.setProperty("lionshare.PeerServerKeyStore", path("peer.jks"));
        System.setProperty("lionshare.PeerServerAlias", "peer");
        System.setProperty("lionshare.PeerServerKeyStorePass", "storepass");
        System.setProperty("lionshare.PeerServerKeyStoreEntryPass", "keypass");
        PeerServerCertGenerator.main(new String[0]);
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(path("peer.jks")), "storepass".toCharArray());
        // The key store must hold ca.cert as rootcert and the localhost key under alias peer,
        // opened with its own entry password.
        assertEquals(ca.cert, ks.getCertificate("rootcert"));
        X509Certificate cert = (X509Certificate) ks.getCertificateChain("peer")[0];
        assertEquals("CN=localhost", cert.getSubjectX500Principal().getName());
        assertNotNull(ks.getKey("peer", "keypass".toCharArray()));

        // peers.txt lists only localhost for testuser at this point, so other.example.org is
        // refused; that run may end in a NullPointerException, which is ignored, and only the
        // unchanged bytes of peer.jks count.
        byte[] before = Files.readAllBytes(Paths.get(path("peer.jks")));
        System.setProperty("lionshare.PeerServerHostname", "other.example.org");
        try {
            PeerServerCertGenerator.main(new String[0]);
        } catch (NullPointerException refused) {
        }
        assertArrayEquals("a refusal rewrote the key store", before, Files.readAllBytes(Paths.get(path("peer.jks"))));
    }

    @Test
    public void t05_eduGainClientGetsEdugainCertificate() throws Exception {
        // Overwrites the identity.cert.0 that t03 left with this client's certificate.
        EduGAINClient.main(new String[0]);
        X509Certificate cert = read("identity.cert.0");
        cert.verify(ca.keys.getPublic());
        assertEquals("", cert.getSubjectX500Principal().getName());
        assertTrue(cert.getCriticalExtensionOIDs().contains("2.5.29.17"));
        // Index 1 of an entry from getSubjectAlternativeNames is its value, here a URI string
        // whose prefix carries the percent-encoded component URN.
        assertTrue(cert.getSubjectAlternativeNames().iterator().next().get(1).toString()
                .startsWith("http://registry.edugain.org/resolver?urn=urn%3Aexample%3Aedugain%3Acomponent%3A"));
    }

    @Test
    public void t06_stressTestWritesTimings() throws Exception {
        // Settings go through system properties; one run of two threads with two CSRs each must
        // leave four lines, each a positive whole number.
        System.setProperty("numRuns", "1");
        System.setProperty("numThreads", "2");
        System.setProperty("numCSR", "2");
        System.setProperty("file", path("timings.txt"));
        StressTest.main(new String[0]);
        List<String> lines = Files.readAllLines(Paths.get(path("timings.txt")));
        assertEquals(4, lines.size());
        for (String line : lines) {
            assertTrue(line, Long.parseLong(line) > 0);
        }
    }

    @Test
    public void t07_policiesRefuseAndFollowTheirFiles() throws Exception {
        KeyPair kp = keys();
        // Refusing one subject leaves the rest of the session intact: the peer server CSR gets
        // null, the opaque one a chain.
        X509Certificate[][] got = request(kp, "CN=peerserver:other.example.org", "CN=opaque");
        assertNull("peer server host not in the file", got[0]);
        assertNotNull(got[1]);

        // The pauses around the rewrites give the server time to notice the changed files; every
        // assertion after them relies on it having reread both.
        Thread.sleep(20);
        Files.write(Paths.get(path("banned.txt")), "testuser\n".getBytes("US-ASCII"));
        Files.write(Paths.get(path("peers.txt")), "testuser:localhost\ntestuser:other.example.org\n".getBytes("US-ASCII"));
        Thread.sleep(200);
        // A ban stops identity and opaque certificates, but not the peer server certificate for
        // the host just added.
        got = request(kp, "CN=identity", "CN=opaque", "CN=peerserver:other.example.org");
        assertNull("banned user", got[0]);
        assertNull("banned user", got[1]);
        assertNotNull("host added to the file", got[2]);

        // Emptying the ban list again restores testuser for all later tests; peers.txt keeps its
        // second host.
        Files.write(Paths.get(path("banned.txt")), new byte[0]);
        Thread.sleep(200);
        assertNotNull(request(kp, "CN=opaque")[0]);
    }

    @Test
    public void t08_refreshRenewsOpaqueAndIdentityButNotExpiredCertificates() throws Exception {
        // old signs the renewal requests and next is the key the renewed certificates must carry.
        KeyPair old = keys(), next = keys();
        X509Certificate[][] got = request(old, "CN=opaque", "CN=identity");
        ClientProtocolHandler cph = new ClientProtocolHandler(new ClientConfiguration());
        for (int i = 0; i < 2; i++) {
            String type = i == 0 ? "CN=opaque" : "CN=identity";
            // Each renewal must be a ca-signed certificate for the new public key with a new
            // serial number.
            X509Certificate renewed = cph.refreshCertificate(got[i][0], type, old.getPrivate(), next.getPublic(), "SHA256withRSA")[0];
            renewed.verify(ca.keys.getPublic());
            assertEquals(next.getPublic(), renewed.getPublicKey());
            assertFalse(renewed.getSerialNumber().equals(got[i][0].getSerialNumber()));
        }
        // A further renewal of the identity certificate keeps its subject.
        assertEquals(got[1][0].getSubjectX500Principal(),
                cph.refreshCertificate(got[1][0], "CN=identity", old.getPrivate(), next.getPublic(), "SHA256withRSA")[0].getSubjectX500Principal());

        // A certificate for the same subject and old key, signed by ca with validity argument
        // -30000, which the test treats as expired; renewing it must throw
        // ClientProtocolHandlerException.
        X509Certificate expired = ca.sign(new X500Name(got[1][0].getSubjectX500Principal().getName()), old, -30000);
        try {
            cph.refreshCertificate(expired, "CN=identity", old.getPrivate(), next.getPublic(), "SHA256withRSA");
            fail("expired certificate renewed");
        } catch (ClientProtocolHandlerException expected) {
        }
    }

    @Test
    public void t08a_identityCertificateNamesItsOwnUserAndRenewsOnlyForThem() throws Exception {
        KeyPair old = keys();
        // Connects directly with a second user's name and password, without the JAAS login of
        // request(), and limits STARTTLS to TLS 1.2.
        ClientProtocolHandler alice = new ClientProtocolHandler("localhost", port, new MyOwnCallbackHandler("alice", "alice-password"), null);
        alice.setStartTLSProtocols(new String[] { "TLSv1.2" });
        CertificationRequest csr = ClientProtocolHandler.generateCSR("CN=identity", old, "SHA256withRSA");
        alice.addCSR(csr);
        X509Certificate cert = alice.run().get(csr)[0];
        // The identity subject carries that user's own name, not testuser's.
        assertEquals("C=US,ST=PA,L=Example Town,O=Example,OU=SASL CA,CN=Alice Example(alice)/alice@example.org",
                cert.getSubjectX500Principal().getName());

        // Banning the user after issuance must also stop renewal of the certificate it already
        // holds; finally lifts the ban and waits, so the later tests see an empty list.
        Files.write(Paths.get(path("banned.txt")), "alice\n".getBytes("US-ASCII"));
        Thread.sleep(200);
        try {
            alice.refreshCertificate(cert, "CN=identity", old.getPrivate(), keys().getPublic(), "SHA256withRSA");
            fail("banned alice renewed her certificate");
        } catch (ClientProtocolHandlerException expected) {
        } finally {
            Files.write(Paths.get(path("banned.txt")), new byte[0]);
            Thread.sleep(200);
        }
    }

    @Test
    public void t09_certificateTypeFollowsTheRequestSubject() throws Exception {
        // One session asks for all four types; the subject alone picks each one's type.
        X509Certificate[][] got = request(keys(), "CN=opaque", "CN=identity", "CN=peerserver:localhost", "CN=edugain");
        // Extended key usages are compared as strings, so both the set and the order per type must
        // match.
        assertEquals("[1.3.6.1.5.5.7.3.8, 1.3.6.1.5.5.7.3.2]", got[0][0].getExtendedKeyUsage().toString());
        assertEquals("[1.3.6.1.5.5.7.3.8, 1.3.6.1.5.5.7.3.1, 1.3.6.1.5.5.7.3.2]", got[1][0].getExtendedKeyUsage().toString());
        assertEquals("[1.3.6.1.5.5.7.3.1]", got[2][0].getExtendedKeyUsage().toString());
        // A peer server certificate's subject is the host after the prefix, here CN=localhost.
        assertEquals("CN=localhost", got[2][0].getSubjectX500Principal().getName());
        // Index 1 of getKeyUsage is nonRepudiation: set for the edugain certificate, clear for the
        // identity one.
        assertTrue(got[3][0].getKeyUsage()[1]);
        assertFalse(got[1][0].getKeyUsage()[1]);
    }

    @Test
    public void t10_plainRefusesToActForAnotherUser() throws Exception {
        // A PLAIN message is authorization id, user and password split by NUL bytes; an empty
        // authorization id means acting as oneself, so the authorization id becomes testuser.
        byte[] self = "\0testuser\0PASSWORD_PLACEHOLDER".getBytes("UTF-8");
        PlainSaslServer plain = new PlainSaslServer(new PSUCallbackHandler());
        plain.evaluateResponse(self);
        assertEquals("testuser", plain.getAuthorizationID());
        // each of two stacked login modules asks for the password
        final Configuration jaas = Configuration.getConfiguration();
        // Wraps the loaded configuration so the PLAIN login context lists the same entry twice;
        // the run must then authenticate without an exception.
        final AppConfigurationEntry users = jaas.getAppConfigurationEntry(PlainSaslServer.jaasLoginContextName)[0];
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return name.equals(PlainSaslServer.jaasLoginContextName) ? new AppConfigurationEntry[] { users, users } : jaas.getAppConfigurationEntry(name);
            }
        });
        try {
            new PlainSaslServer(new PSUCallbackHandler()).evaluateResponse(self);
        } finally {
            // The real configuration is restored even if the stacked run fails, since later logins
            // still go through it.
            Configuration.setConfiguration(jaas);
        }
        try {
            // An authorization id naming another user must be refused even with testuser's correct
            // password.
            new PlainSaslServer(new PSUCallbackHandler()).evaluateResponse("bob\0testuser\0PASSWORD_PLACEHOLDER".getBytes("UTF-8"));
            fail("testuser may act as bob");
        } catch (SaslException expected) {
        }
        try {
            new PlainSaslServer(new PSUCallbackHandler()).evaluateResponse("\0testuser\0wrong".getBytes("UTF-8"));
            fail("wrong password accepted");
        } catch (SaslException expected) {
        }
    }

    @Test
    public void t11_starttlsEncryptsTheSession() throws Exception {
        // Relay on another free loopback port: the client talks to it, and it passes every byte on
        // to the server.
        final ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final ByteArrayOutputStream seen = new ByteArrayOutputStream();
        Thread t = new Thread() {
            public void run() {
                try {
                    // Accepts the one client, opens the server connection and copies each
                    // direction in its own thread; any error ends the relay quietly.
                    Socket client = relay.accept(), server = new Socket("localhost", port);
                    Thread up = pipe(client.getInputStream(), server.getOutputStream(), seen);
                    pipe(server.getInputStream(), client.getOutputStream(), seen).join();
                    up.join();
                } catch (Exception ex) {
                }
            }
        };
        t.start();
        ClientProtocolHandler cph = new ClientProtocolHandler("localhost", relay.getLocalPort(),
                new MyOwnCallbackHandler("testuser", "PASSWORD_PLACEHOLDER"), null);
        cph.setStartTLSProtocols(new String[] { "TLSv1.2" });
        cph.addCSR(ClientProtocolHandler.generateCSR("CN=opaque", keys(), "SHA256withRSA"));
        assertNotNull(cph.run().values().iterator().next());
        // Waits up to 5 s for the relay to finish after the session ends.
        t.join(5000);
        relay.close();
        // ISO-8859-1 maps each byte to one character, so binary TLS records decode without error
        // and the plain-text commands stay searchable.
        String traffic = new String(seen.toByteArray(), "ISO-8859-1");
        // The STARTTLS answer travels in clear, while the later commands must not appear, as they
        // go only through TLS.
        assertTrue(traffic.contains("A12 STARTTLS GRANTED"));
        assertFalse(traffic.contains("A05 START_AUTHENTICATION"));
        assertFalse(traffic.contains("C01 REQUEST_CERTIFICATE"));
    }

    @Test
    public void t11b_starttlsWorksWithTheDefaultProtocols() throws Exception {
        // Without setStartTLSProtocols the handshake uses the default protocols.
        ClientProtocolHandler cph = new ClientProtocolHandler("localhost", port,
                new MyOwnCallbackHandler("testuser", "PASSWORD_PLACEHOLDER"), null);
        cph.addCSR(ClientProtocolHandler.generateCSR("CN=opaque", keys(), "SHA256withRSA"));
        assertNotNull(cph.run().values().iterator().next());
    }

    /**
     * Copies in to out until end of stream, writing each chunk into seen first; seen is locked
     * because both directions write to it.
     */
    static Thread pipe(final InputStream in, final OutputStream out, final ByteArrayOutputStream seen) {
        Thread t = new Thread() {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    for (int n; (n = in.read(buf)) > 0;) {
                        synchronized (seen) {
                            seen.write(buf, 0, n);
                        }
                        out.write(buf, 0, n);
                    }
                    // Closing out passes the end of stream on, so the opposite pipe and the relay
                    // thread can finish.
                    out.close();
                } catch (IOException ex) {
                }
            }
        };
        t.start();
        return t;
    }

    /** UbCSaslTest.main with the nine arguments; what it prints. */
    static String harness(String operation, String endpoint) throws Exception {
        // Stdout is swapped for a UTF-8 buffer, and stdout and the protocol property are both
        // restored in finally, so a failing run leaves the JVM as it was.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("saslca.STARTTLS.Protocols", "TLSv1.2");
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // Arguments in order: host, port, trust store file, its password and type, user,
            // password, operation and endpoint.
            UbCSaslTest.main(new String[] { "localhost", "" + port, path("trust.p12"), TestCA.PASSWORD, "PKCS12", "testuser",
                    "PASSWORD_PLACEHOLDER", operation, endpoint });
        } finally {
            System.setOut(stdout);
            System.clearProperty("saslca.STARTTLS.Protocols");
        }
        return printed.toString("UTF-8");
    }

    @Test
    public void t11a_harnessGetsAnIdentityCertificate() throws Exception {
        // Checks the printed issuer, subject and alternative name lines of the identity
        // certificate.
        String out = harness("get", "http://localhost/");
        assertTrue(out, out.contains("Issuer DN: O=Test, CN=Test SASL-CA\n"));
        assertTrue(out, out.contains("Subject DN: C=US, ST=PA, L=Example Town, O=Example, OU=SASL CA, CN=Test User(testuser)/testuser@example.org\n"));
        assertTrue(out, out.contains("Subject Alternative Name:http://www.example.org/\n"));
    }

    @Test
    public void t11b_harnessSignsAnAuthNEERequestThatTheServiceAccepts() throws Exception {
        // start(0) lets the service choose its port and returns it; stop runs in finally so the
        // port is released.
        AuthService service = new AuthService();
        int servicePort = service.start(0);
        try {
            String out = harness("authn", "http://localhost:" + servicePort + "/");
            // The answer is an AuthNEEResponse whose datum carries the identity certificate's
            // subject.
            assertTrue(out, out.contains("type=\"AuthNEEResponse\""));
            assertTrue(out, out.contains("<nmwgr:datum>C=US,ST=PA,L=Example Town,O=Example,OU=SASL CA,CN=Test User(testuser)/testuser@example.org</nmwgr:datum>"));
        } finally {
            service.stop();
        }
    }

    @Test
    public void t12_serverShutdownStopsTheServerAndReleasesItsParts() throws Exception {
        // Stops the shared server; t13 depends on it being down.
        ServerShutdown.main(new String[0]);
        // The server holds a lock on serial.dat while it runs; within one JVM a lock still held
        // shows as OverlappingFileLockException, so the loop retries every 100 ms, at most 100
        // times, about 10 s.
        FileChannel serial = FileChannel.open(Paths.get(path("serial.dat")), StandardOpenOption.WRITE);
        FileLock lock = null;
        for (int i = 0; lock == null && i < 100; i++) {
            try {
                lock = serial.tryLock();
            } catch (OverlappingFileLockException stillHeld) {
                Thread.sleep(100);
            }
        }
        assertNotNull("serial number file still locked", lock);
        serial.close();
        try {
            // Connecting must now be refused, showing the listening socket was closed.
            new Socket("localhost", port).close();
            fail("server still listening");
        } catch (ConnectException expected) {
        }
    }

    /** All records of the stopped server's CertDB; the search with each criterion must agree with a scan of them. */
    static List<DatabaseRecord> all;
    /**
     * Opened by t13 over the stopped server's database directory and disposed at its end.
     */
    static BerkeleyCertDB db;

    /**
     * Compares serial numbers as sorted strings, so order doesn't matter but duplicates do;
     * several criteria must all match, as the empty result for testuser plus the STARTTLS serial
     * shows.
     */
    static void search(Predicate<DatabaseRecord> expected, SearchCriteria... criteria) throws Exception {
        List<String> want = new ArrayList<String>(), got = new ArrayList<String>();
        for (DatabaseRecord r : all) {
            if (expected.test(r)) {
                want.add(r.getCertificate().getSerialNumber().toString());
            }
        }
        for (DatabaseRecord r : db.getCertificates(criteria)) {
            got.add(r.getCertificate().getSerialNumber().toString());
        }
        java.util.Collections.sort(want);
        java.util.Collections.sort(got);
        assertEquals(want, got);
    }

    @Test
    public void t13_dbDumperAndSearchFindEveryCertificate() throws Exception {
        // DBDumper takes its database directory and output file from system properties; the size
        // check below expects one line per record.
        System.setProperty("envPath", path("certdb"));
        System.setProperty("outputFile", path("dump.txt"));
        DBDumper.main(new String[0]);
        List<String> dump = Files.readAllLines(Paths.get(path("dump.txt")));

        db = new BerkeleyCertDB();
        Map<String, String> props = new HashMap<String, String>();
        props.put("x.EnvironmentPath", path("certdb"));
        // Settings are read by prefix: with the prefix x. the key x.EnvironmentPath names the
        // database directory.
        db.initialize("x.", props);
        try {
            // t1 lies 10 × 365 × 86,400,000 ms, about ten years, ahead; the L suffix keeps the
            // product in long, since 315,360,000,000 is beyond int.
            final Date t0 = new Date(0), t1 = new Date(System.currentTimeMillis() + 10 * 365 * 86400000L);
            // Issuance between the epoch and t1 covers every record, giving the full scan that
            // search() checks against.
            all = java.util.Arrays.asList(db.getCertificates(new SearchCriteria[] { new IssuanceDateRangeSearchCriteria(t0, t1) }));
            assertEquals(dump.size(), all.size());
            // The earlier tests issued more than 20 certificates, and the server's own STARTTLS
            // certificate appears exactly once, as a peerserver record.
            assertTrue(all.size() > 20);
            assertEquals(1, dump.stream().filter(l -> l.contains(" - sasl-ca-starttls - peerserver - ")).count());
            // Nothing issued in this run has expired, so expiry between now and t1 finds every
            // record.
            assertEquals(all.size(), db.getCertificates(new SearchCriteria[] { new ExpirationDateRangeSearchCriteria(new Date(), t1) }).length);

            final DatabaseRecord tls = db.getCertificates(new SearchCriteria[] { new UserNameCriteria("sasl-ca-starttls") })[0];
            // mid is the issuance time of the middle record; the range t0 to mid must match
            // exactly the records issued before mid, so records at mid itself are excluded.
            final Date mid = all.get(all.size() / 2).getCertificate().getNotBefore();
            search(r -> r.getUsername().equals("testuser"), new UserNameCriteria("testuser"));
            search(r -> r.getCertificate().equals(tls.getCertificate()), new SerialNumberCriteria(tls.getCertificate().getSerialNumber()));
            // testuser never holds the STARTTLS certificate, so both criteria together find
            // nothing.
            search(r -> false, new UserNameCriteria("testuser"), new SerialNumberCriteria(tls.getCertificate().getSerialNumber()));
            search(r -> r.getCertType() == CertType.edugain, new CertTypeSearchCriteria("edugain"));
            search(r -> r.getCertType() == CertType.identity && r.getUsername().equals("testuser"), new CertTypeSearchCriteria("identity"), new UserNameCriteria("testuser"));
            search(r -> InetAddress.getLoopbackAddress().equals(r.getInetAddress()), new InetAddressCriteria(InetAddress.getLoopbackAddress()));
            search(r -> r.getCertificate().getNotBefore().before(mid), new IssuanceDateRangeSearchCriteria(t0, mid));
            // An unknown user gives an empty result, not an error.
            search(r -> false, new UserNameCriteria("nobody"));
        } finally {
            db.dispose();
        }
    }
}
