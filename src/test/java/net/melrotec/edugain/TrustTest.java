/*
 * Runs SAMLSigner and Validator against one TestPki built for the class, and puts the home
 * component's settings back into Configurator before each test and after each signing. The helpers
 * sign a SAML 1 assertion or SAML 2 metadata with any component's settings and return text, which
 * tests parse back and hand to Validator. refused() expects a ValidationException whose message
 * contains a given fragment. The tests cover tampering, revocation, foreign CAs, expiry, component
 * patterns and a missing CRL, then the checks eduGAINComponentID makes between a signer's
 * component name and the federation and entity names in the metadata.
 */
package net.melrotec.edugain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import net.melrotec.edugain.base.Configurator;
import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.publish.MetaDataMarshaller;
import net.melrotec.edugain.meta.query.MetaDataUnmarshaller;
import net.melrotec.edugain.validation.SAMLSigner;
import net.melrotec.edugain.validation.ValidationException;
import net.melrotec.edugain.validation.Validator;
import net.melrotec.edugain.validation.eduGAINComponentID;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLSubject;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.impl.EntitiesDescriptorBuilder;
import org.opensaml.xml.util.XMLHelper;

/**
 * SAMLSigner signs a SAML 1 assertion and SAML 2 metadata, Validator accepts them and
 * refuses tampered ones, revoked certificates and untrusted issuers; then the certificate rules
 * and the component name checks that metadata lookups rest on.
 */
public class TrustTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * FED names the federation component, HOME an entity component one level below it.
     */
    static final String FED = "urn:geant:edugain:component:fedA";
    static final String HOME = FED + ":home";

    /**
     * Shared by all tests; components issued and the revocation made in one test stay in this PKI
     * for the others.
     */
    static TestPki pki;
    static Properties home;

    @BeforeClass
    public static void pki() throws Exception {
        pki = new TestPki(tmp.newFolder("pki"), "Test CA");
        home = pki.component("home", HOME);
    }

    @Before
    public void settings() {
        // Restores home's settings before each test, because
        // certificatesMustBeCurrentAndNameAnAcceptedComponent switches Configurator to settings
        // without a CRL.
        Configurator.getInstance(home);
    }

    /** A SAML 1 assertion signed with the given settings, as text. */
    static String signedAssertion(Properties signer) throws Exception {
        SAMLSubject subject = new SAMLSubject();
        subject.setNameIdentifier(new SAMLNameIdentifier("handle-1", null, null));
        SAMLAssertion assertion = new SAMLAssertion();
        assertion.setIssuer(HOME);
        assertion.addStatement(new SAMLAuthenticationStatement(subject,
                "urn:oasis:names:tc:SAML:1.0:am:password", new Date(), null, null, null));
        new SAMLSigner(signer).sign(assertion);
        // Signing may have used another component's settings; home's are put back so the steps
        // that follow run under them.
        Configurator.getInstance(home);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertion.toStream(out);
        return out.toString("UTF-8");
    }

    /** SAML 2 metadata signed with the given settings, as text. */
    static String signedMetaData(Properties signer, BEMetaData... entities) throws Exception {
        MetaDataMarshaller m = new MetaDataMarshaller();
        SignableSAMLObject root;
        // One entity gives an EntityDescriptor root; any other count, zero included, gives an
        // EntitiesDescriptor named fedA holding each entity in order.
        if (entities.length == 1) {
            root = m.mapToEntityDescriptor(entities[0]);
        } else {
            EntitiesDescriptor fed = new EntitiesDescriptorBuilder().buildObject();
            fed.setName("fedA");
            for (BEMetaData be : entities) {
                fed.getEntityDescriptors().add(m.mapToEntityDescriptor(be));
            }
            root = fed;
        }
        new SAMLSigner(signer).sign(root);
        Configurator.getInstance(home);
        return XMLHelper.nodeToString(root.getDOM());
    }

    static SignableSAMLObject parse(String xml) throws Exception {
        // Both root kinds are SignableSAMLObject, so one cast serves entity and federation text.
        return (SignableSAMLObject) new MetaDataUnmarshaller().unmarshallMetaData(new StringBuffer(xml));
    }

    static SAMLAssertion assertion(String xml) throws Exception {
        return new SAMLAssertion(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /**
     * Lets lambdas throw checked exceptions and return a value; void calls return null.
     */
    interface Check {
        Object run() throws Exception;
    }

    /**
     * Passes only on a ValidationException whose message contains the fragment; any other
     * exception propagates, and no exception at all fails.
     */
    static void refused(String message, Check check) throws Exception {
        try {
            check.run();
        } catch (ValidationException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
            return;
        }
        fail("accepted, expected: " + message);
    }

    @Test
    public void signsAndValidatesAssertionsAndMetaData() throws Exception {
        BEMetaData be = MetaDataTest.entity(HOME, "home");
        String assertion = signedAssertion(home);
        String metadata = signedMetaData(home, be);
        Validator v = new Validator();
        assertEquals(HOME, v.validate(assertion(assertion)).getURN());
        // The pattern FED:.* accepts the home component; the call without a pattern accepts it
        // too.
        assertEquals(HOME, v.validate(assertion(assertion), FED + ":.*").getURN());
        assertEquals(HOME, v.validate(parse(metadata), FED + ":.*").getURN());
        assertEquals(HOME, v.validate(parse(metadata)).getURN());

        // Changing one signed character must break the signature check.
        refused("invalid signature", () -> v.validate(assertion(assertion.replace("handle-1", "handle-2"))));
        refused("invalid signature", () -> v.validate(parse(metadata.replace("home.example/sso", "evil.example/sso"))));

        Properties revoked = pki.component("revoked", FED + ":revoked");
        String byRevoked = signedMetaData(revoked, MetaDataTest.entity(FED + ":revoked", "revoked"));
        // Accepted while the certificate is still valid, so the later refusal comes from the
        // revocation alone.
        assertEquals(FED + ":revoked", v.validate(parse(byRevoked)).getURN());
        pki.revoke(TestPki.certificate(revoked));
        refused("signed with an invalid certificate", () -> v.validate(parse(byRevoked)));
        refused("certificate revoked", () -> v.validate(TestPki.certificate(revoked)));

        // A second PKI in its own folder; its CA is not in home's trust store.
        Properties stranger = new TestPki(tmp.newFolder("other"), "Other CA").component("stranger", FED + ":stranger");
        String byStranger = signedAssertion(stranger);
        refused("signed with an invalid certificate", () -> v.validate(assertion(byStranger)));
        refused("no known issuer", () -> v.validate(TestPki.certificate(stranger)));
    }

    @Test
    public void certificatesMustBeCurrentAndNameAnAcceptedComponent() throws Exception {
        Validator v = new Validator();
        // Issued a week ago for one day, so it expired six days ago.
        Date lastWeek = new Date(System.currentTimeMillis() - 7 * 24 * 3600 * 1000L);
        refused("certificate expired", () -> v.validate(TestPki.certificate(pki.component("old", FED + ":old", lastWeek, 1))));
        // urn:example:odd does not match the pattern in components.txt.
        refused("no valid components found", () -> v.validate(TestPki.certificate(pki.component("odd", "urn:example:odd"))));
        // A fedB pattern excludes the fedA home component.
        refused("no valid components found", () -> v.validate(TestPki.certificate(home), "urn:geant:edugain:component:fedB:.*"));
        // With a null pattern the certificate check returns null rather than throwing.
        assertNull(v.validate(TestPki.certificate(home), null));

        Properties noCrl = new Properties();
        // A copy of home's settings with the CRL folder pointed at an empty folder; the Validator
        // is made after the switch.
        noCrl.putAll(home);
        noCrl.setProperty(Configurator.PROPS_CRL_DIR, tmp.newFolder("empty").getPath());
        Configurator.getInstance(noCrl);
        refused("no CRL found", () -> new Validator().validate(TestPki.certificate(home)));
    }

    @Test
    public void componentNamesAndTheMetaDataTheirSignersVouchFor() throws Exception {
        eduGAINComponentID id = new eduGAINComponentID(HOME);
        // The fixed namespace comes first, then the colon-separated values after it.
        assertEquals("urn:geant:edugain:component", id.getNameSpace());
        assertArrayEquals(new String[] { "fedA", "home" }, id.getValues());
        // Refused in turn: a wrong namespace, no value after the namespace, and an empty value
        // between two colons.
        for (String bad : new String[] { "urn:geant:edugain:other:fedA", "urn:geant:edugain:component:", FED + "::x" }) {
            try {
                new eduGAINComponentID(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }

        BEMetaData homeBe = MetaDataTest.entity(HOME, "home");
        BEMetaData otherBe = MetaDataTest.entity(FED + ":other", "other");
        // A certificate named for the federation itself, with no entity part.
        Properties federation = pki.component("federation", FED);
        eduGAINComponentID fed = new eduGAINComponentID(parse(signedMetaData(federation, homeBe, otherBe)));
        assertEquals(FED, fed.getURN());
        // The federation signer passes both the fedA check and the entity check over its two
        // entities, but not a fedB check.
        fed.checkFederationName("fedA");
        fed.checkEntityName();
        refused("not a component of federation fedB", () -> { fed.checkFederationName("fedB"); return null; });

        eduGAINComponentID one = new eduGAINComponentID(parse(signedMetaData(federation, homeBe)));
        // A federation signing one entity vouches for that entity's name, not another's.
        one.checkEntityName("home");
        refused("not of entity other", () -> { one.checkEntityName("other"); return null; });

        eduGAINComponentID self = new eduGAINComponentID(parse(signedMetaData(home, homeBe)));
        // An entity signing its own metadata passes both checks; signing two entities fails the
        // entity check.
        self.checkFederationName("fedA");
        self.checkEntityName("home");
        eduGAINComponentID both = new eduGAINComponentID(parse(signedMetaData(home, homeBe, otherBe)));
        refused("signed by another entity", () -> { both.checkEntityName(); return null; });

        Properties foreign = pki.component("foreign", "urn:geant:edugain:component:fedB");
        // A fedB signer over fedA metadata fails both checks.
        eduGAINComponentID fedB = new eduGAINComponentID(parse(signedMetaData(foreign, homeBe, otherBe)));
        refused("metadata of federation fedA signed by", () -> { fedB.checkFederationName(); return null; });
        refused("is not of federation fedB", () -> { fedB.checkEntityName(); return null; });
        // Null metadata is refused with a ValidationException.
        refused("no signed metadata", () -> new eduGAINComponentID((SignableSAMLObject) null));
    }
}
