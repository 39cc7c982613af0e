/*
 * Round-trips eduGAIN authentication, authorization and attribute messages through SAML. Each
 * message is filled in, turned into a SAML object with toSAML, written to bytes, parsed back by
 * SAMLRequest or SAMLResponse and decoded into a fresh message, once in plain and once in strict
 * mode. The later tests edit the serialised XML or the validity window, then use refused to check
 * that decoding fails with the expected text and leaves the expected error reason and result.
 * Configuration comes from the properties TestPki builds for the home component, applied before
 * every test.
 */
package net.melrotec.edugain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.xml.namespace.QName;

import net.melrotec.edugain.base.AttributeResponse;
import net.melrotec.edugain.base.AttributeValues;
import net.melrotec.edugain.base.AuthenticationRequest;
import net.melrotec.edugain.base.AuthenticationResponse;
import net.melrotec.edugain.base.AuthorizationRequest;
import net.melrotec.edugain.base.AuthorizationResponse;
import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.base.Configurator;
import net.melrotec.edugain.base.Response;
import net.melrotec.edugain.meta.metadata.HomeLocator;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opensaml.SAMLObject;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;

/**
 * Jobs 1 to 3 of the eduGAIN messages (encode, serialise, parse, decode; plain and strict), then
 * the rules they rest on: strict-mode refusals, expiry and result codes.
 */
public class MessagesTest {

    /**
     * Holds the files TestPki writes; created once for the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String HOME = "urn:geant:edugain:component:fedA:home";
    static final String SP = "urn:geant:edugain:component:fedA:sp";
    static final String NS = "urn:mace:shibboleth:1.0:attributeNamespace:uri";
    static final String RWEDC = "urn:oasis:names:tc:SAML:1.0:action:rwedc";

    static Properties home;

    @BeforeClass
    public static void pki() throws Exception {
        home = new TestPki(tmp.getRoot(), "Test CA").component("home", HOME);
    }

    @Before
    public void settings() {
        // Called before every test, so each test starts from the home component's settings.
        Configurator.getInstance(home);
    }

    /** Serialises a SAML object and parses it back, as the receiving side does. */
    static byte[] wire(Object saml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((SAMLObject) saml).toStream(out);
        return out.toByteArray();
    }

    static SAMLRequest request(Object saml) throws Exception {
        // Takes either XML text, for messages edited as strings, or a SAML object, which wire
        // serialises first; both are parsed from bytes as a receiver would parse them.
        return new SAMLRequest(new ByteArrayInputStream(saml instanceof String ? ((String) saml).getBytes("UTF-8") : wire(saml)));
    }

    static SAMLResponse response(Object saml) throws Exception {
        // Unlike request, this accepts only a SAML object; edited XML goes through the String
        // overload further down.
        return new SAMLResponse(new ByteArrayInputStream(wire(saml)));
    }

    static <R extends Response> R fill(R rsp, QName result) throws Exception {
        // fill sets _q1 as InResponseTo, which the tamper test later rewrites to _q2.
        rsp.setResponseID("_r1");
        rsp.setInResponseTo("_q1");
        rsp.setProducerId(new URI(HOME));
        rsp.setConsumerId(new URI(SP));
        // The window opens a minute ago and closes five minutes from now, so a response decoded at
        // once falls inside it.
        rsp.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        rsp.setNotOnOrAfter(new Date(System.currentTimeMillis() + 300000));
        rsp.setResult(result);
        return rsp;
    }

    static void assertHeader(Response sent, Response got) {
        assertEquals(sent.getResponseID(), got.getResponseID());
        assertEquals(sent.getInResponseTo(), got.getInResponseTo());
        assertEquals(sent.getProducerId(), got.getProducerId());
        assertEquals(sent.getConsumerId(), got.getConsumerId());
        assertEquals(sent.getNotBefore(), got.getNotBefore());
        assertEquals(sent.getNotOnOrAfter(), got.getNotOnOrAfter());
        // Issued is compared too although fill does not set it, so it must survive encoding and
        // decoding as well.
        assertEquals(sent.getIssued(), got.getIssued());
        assertEquals(sent.getResult(), got.getResult());
    }

    @Test
    public void authenticationRequestAndResponseRoundTrip() throws Exception {
        // Each round trip runs twice: strict is set on the encoder and passed to the decoding
        // constructor, so both sides use the same mode.
        for (boolean strict : new boolean[] { false, true }) {
            AuthenticationRequest req = new AuthenticationRequest();
            req.generateRequestID();
            req.setProducerId(new URI(SP));
            req.setConsumerId(new URI(HOME));
            req.setAuthType("urn:oasis:names:tc:SAML:1.0:cm:bearer");
            req.setAuthMethod(new URI("urn:oasis:names:tc:SAML:1.0:am:password"));
            req.setAuthenticatingPrincipal("alice");
            req.setHomeSite("https://home.example/authn");
            req.addHomeLocator(new HomeLocator("domain", "example.org"));
            req.setCacheReference("cache-1");
            req.setStrictMode(strict);
            // toSAML builds the SAML object, request serialises and reparses it, and the
            // constructor decodes it under the same mode.
            AuthenticationRequest got = new AuthenticationRequest(request(req.toSAML()), strict);
            assertEquals(req.getRequestID(), got.getRequestID());
            assertEquals(req.getIssued(), got.getIssued());
            assertEquals(req.getAuthType(), got.getAuthType());
            assertEquals(req.getAuthMethod(), got.getAuthMethod());
            assertEquals("alice", got.getAuthenticatingPrincipal());
            assertEquals(req.getHomeSite(), got.getHomeSite());
            assertEquals("cache-1", got.getCacheReference());
            // Exactly one home locator was added, so the list must come back with one entry
            // holding its name and value.
            assertEquals(1, got.getHomeLocators().size());
            assertEquals("domain", got.getHomeLocators().get(0).getName());
            assertEquals("example.org", got.getHomeLocators().get(0).getValue());

            AuthenticationResponse rsp = fill(new AuthenticationResponse(), Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED);
            rsp.setSubjectHandle("handle-1");
            rsp.addAttributeValue(NS, "urn:mace:dir:attribute-def:eduPersonAffiliation", new String[] { "member", "staff" });
            rsp.setAdditionalData("more");
            rsp.setStrictMode(strict);
            AuthenticationResponse back = new AuthenticationResponse(response(rsp.toSAML()), strict);
            assertHeader(rsp, back);
            assertEquals("handle-1", back.getSubjectHandle());
            assertEquals("more", back.getAdditionalData());
            AttributeValues values = back.getAttributeValueList().get(0);
            assertEquals(NS, values.getNameSpace());
            assertEquals("urn:mace:dir:attribute-def:eduPersonAffiliation", values.getName());
            assertEquals(Arrays.asList("member", "staff"), values.getValues());
        }
    }

    @Test
    public void authorizationRequestAndResponseRoundTrip() throws Exception {
        for (boolean strict : new boolean[] { false, true }) {
            AuthorizationRequest req = new AuthorizationRequest();
            req.generateRequestID();
            req.setProducerId(new URI(SP));
            req.setConsumerId(new URI(HOME));
            req.setResource(new URI("https://sp.example/data"));
            req.addAction(RWEDC, "Read");
            req.addAction(RWEDC, "Write");
            // Write is added and then removed, so only Read should arrive, as the size check below
            // requires.
            req.removeAction("Write");
            req.addAttributeValue(new AttributeValues(NS, "urn:mace:dir:attribute-def:mail", new String[] { "a@example.org" }));
            req.setSubjectHandle("handle-1");
            req.addPolicyReference("policy-1");
            req.setAttributeAuthority(new URI("https://home.example/aa"));
            req.setCacheReference("cache-1");
            req.setStrictMode(strict);
            AuthorizationRequest got = new AuthorizationRequest(request(req.toSAML()), strict);
            assertEquals(req.getRequestID(), got.getRequestID());
            assertEquals(req.getIssued(), got.getIssued());
            assertEquals(req.getResource(), got.getResource());
            assertEquals(1, got.getActions().size());
            assertEquals("Read", got.getActions().get(0).getData());
            assertEquals("handle-1", got.getSubjectHandle());
            assertEquals(Arrays.asList("policy-1"), got.getPolicyReference());
            assertEquals(req.getAttributeAuthority(), got.getAttributeAuthority());
            assertEquals("cache-1", got.getCacheReference());
            assertEquals(Arrays.asList("a@example.org"), got.getAttributeValueList().get(0).getValues());

            AuthorizationResponse rsp = fill(new AuthorizationResponse(), Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED);
            rsp.setSubjectHandle("handle-1");
            rsp.setResource(new URI("https://sp.example/data"));
            rsp.addAction(RWEDC, "Read");
            rsp.addAction(RWEDC, "Delete");
            // As in the request, Delete is removed before encoding, which leaves Read alone.
            rsp.removeAction("Delete");
            rsp.setAdditionalData("more");
            rsp.setStrictMode(strict);
            AuthorizationResponse back = new AuthorizationResponse(response(rsp.toSAML()), strict);
            assertHeader(rsp, back);
            assertEquals("handle-1", back.getSubjectHandle());
            assertEquals(rsp.getResource(), back.getResource());
            assertEquals(1, back.getActions().size());
            assertEquals("Read", back.getActions().get(0).getData());
            assertEquals("more", back.getAdditionalData());
        }
    }

    @Test
    public void attributeResponseRoundTrip() throws Exception {
        for (boolean strict : new boolean[] { false, true }) {
            AttributeResponse rsp = fill(new AttributeResponse(), Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED);
            rsp.setSubjectHandle("handle-1");
            // The two values under one attribute must come back in the order given.
            rsp.addAttributeValue(NS, "urn:mace:dir:attribute-def:mail", new String[] { "a@example.org", "b@example.org" });
            rsp.setStrictMode(strict);
            AttributeResponse back = new AttributeResponse(response(rsp.toSAML()), strict);
            assertHeader(rsp, back);
            assertEquals("handle-1", back.getSubjectHandle());
            assertEquals("urn:mace:dir:attribute-def:mail", back.getAttributeValueList().get(0).getName());
            assertEquals(Arrays.asList("a@example.org", "b@example.org"), back.getAttributeValueList().get(0).getValues());
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so the steps below can be lambdas
     * that build or decode messages.
     */
    interface Decode {
        void run() throws Exception;
    }

    /** Runs a step that must fail with a BaseException whose message holds the given text. */
    static void refused(String message, Decode step) throws Exception {
        try {
            step.run();
        } catch (BaseException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
            return;
        }
        fail("accepted, expected: " + message);
    }

    /**
     * fromSAML is called on the concrete type; any Response that is neither an authentication nor
     * an authorization response is cast to AttributeResponse, so another type would throw
     * ClassCastException, which refused does not catch.
     */
    static void decode(Response r, SAMLResponse saml) throws BaseException {
        if (r instanceof AuthenticationResponse) {
            ((AuthenticationResponse) r).fromSAML(saml);
        } else if (r instanceof AuthorizationResponse) {
            ((AuthorizationResponse) r).fromSAML(saml);
        } else {
            ((AttributeResponse) r).fromSAML(saml);
        }
    }

    /** An accepted authorization of "Read" on https://sp.example/data. */
    static AuthorizationResponse readAccess() throws Exception {
        AuthorizationResponse authz = fill(new AuthorizationResponse(), Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED);
        authz.setSubjectHandle("handle-1");
        authz.setResource(new URI("https://sp.example/data"));
        authz.addAction(RWEDC, "Read");
        return authz;
    }

    /**
     * An attribute response carrying one mail value, with the result given, so tests can try both
     * allowed and refused results.
     */
    static AttributeResponse attributes(QName result) throws Exception {
        AttributeResponse attr = fill(new AttributeResponse(), result);
        attr.setSubjectHandle("handle-1");
        attr.addAttributeValue(NS, "urn:mace:dir:attribute-def:mail", new String[] { "a@example.org" });
        return attr;
    }

    @Test
    public void strictModeRefusesUnsignedAndTamperedMessages() throws Exception {
        // With signed=false the request is encoded without strict mode and comes out unsigned;
        // with signed=true it is encoded in strict mode and then edited.
        for (boolean signed : new boolean[] { false, true }) {
            AuthorizationRequest req = new AuthorizationRequest();
            req.setRequestID("_q1");
            req.setProducerId(new URI(SP));
            req.setConsumerId(new URI(HOME));
            req.setResource(new URI("https://sp.example/data"));
            req.addAction(RWEDC, "Read");
            req.addAttributeValue(new AttributeValues(NS, "urn:mace:dir:attribute-def:mail", new String[] { "a@example.org" }));
            req.setSubjectHandle("handle-1");
            req.setStrictMode(signed);
            // Kept as text so it can be edited, and held in a variable the lambdas below can
            // capture.
            String xml = new String(wire(req.toSAML()), "UTF-8");
            if (!signed) {
                // Plain decoding must accept the unsigned request; only the strict decoder refuses
                // it.
                new AuthorizationRequest(request(xml), false);
                refused("not signed", () -> new AuthorizationRequest(request(xml), true));
            } else {
                // Changing the resource after encoding must make the strict check fail.
                String tampered = xml.replace("https://sp.example/data", "https://sp.example/other");
                refused("validation failed", () -> new AuthorizationRequest(request(tampered), true));
            }
        }

        AuthorizationResponse authz = readAccess();
        SAMLResponse plain = response(authz.toSAML());
        AuthorizationResponse decoded = new AuthorizationResponse();
        decoded.setStrictMode(true);
        // The response was encoded without strict mode, so neither it nor its assertion is signed,
        // and the strict decoder must refuse it.
        refused("neither the response nor the assertion is signed", () -> decoded.fromSAML(plain));
        // A failed decode still leaves its outcome on the object: TRUST_ERROR as the error reason
        // and FAULT as the result.
        assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_TRUST_ERROR, decoded.getErrorReason());
        assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_FAULT, decoded.getResult());

        SAMLResponse plainAttr = response(attributes(Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED).toSAML());
        AttributeResponse decodedAttr = new AttributeResponse();
        decodedAttr.setStrictMode(true);
        // For an attribute response the refusal mentions only the assertion.
        refused("assertion is not signed", () -> decodedAttr.fromSAML(plainAttr));
        assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_TRUST_ERROR, decodedAttr.getErrorReason());
    }

    @Test
    public void expiredAndNotYetValidResponsesAreRefused() throws Exception {
        long now = System.currentTimeMillis();
        // Two windows, each five minutes long: one ended five minutes ago and one starts five
        // minutes from now; both must be refused with the same expired text and reason.
        long[][] windows = { { now - 600000, now - 300000 }, { now + 300000, now + 600000 } };
        for (long[] window : windows) {
            AuthenticationResponse authn = fill(new AuthenticationResponse(), Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED);
            authn.setSubjectHandle("handle-1");
            AuthorizationResponse authz = readAccess();
            // sent and received are parallel: each message is decoded into a fresh object of its
            // own type.
            Response[] sent = { authn, authz, attributes(Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED) };
            Response[] received = { new AuthenticationResponse(), new AuthorizationResponse(), new AttributeResponse() };
            for (int i = 0; i < sent.length; i++) {
                sent[i].setNotBefore(new Date(window[0]));
                sent[i].setNotOnOrAfter(new Date(window[1]));
                SAMLResponse saml = response(sent[i].toSAML());
                // A local copy of the target, so the lambda can capture it.
                Response r = received[i];
                refused("expired", () -> decode(r, saml));
                // Even the not-yet-valid window is reported as EXPIRED_MESSAGE.
                assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_EXPIRED_MESSAGE, r.getErrorReason());
            }
        }
    }

    /**
     * Parses XML text that a test has edited; calls with a SAML object still resolve to the Object
     * overload above.
     */
    static SAMLResponse response(String xml) throws Exception {
        return new SAMLResponse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void aValidityWindowMayOmitEitherBound() throws Exception {
        AuthorizationResponse authz = readAccess();
        // Index 0 holds an authorization response and index 1 an attribute response, both from the
        // default encoding.
        String[] xml = { new String(wire(authz.toSAML()), "UTF-8"),
                new String(wire(attributes(Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED).toSAML()), "UTF-8") };
        for (String bound : new String[] { "NotBefore", "NotOnOrAfter" }) {
            // The regex removes every attribute named by bound, together with its value and
            // leading space; decoding must still succeed without it.
            new AuthorizationResponse(response(xml[0].replaceAll(" " + bound + "=\"[^\"]*\"", "")));
            new AttributeResponse(response(xml[1].replaceAll(" " + bound + "=\"[^\"]*\"", "")));
        }
        // the bound that is present is still checked
        AttributeResponse past = attributes(Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED);
        // NotOnOrAfter 30 s in the past, with NotBefore stripped below, leaves only an upper
        // bound, and that bound alone must cause the refusal.
        past.setNotOnOrAfter(new Date(System.currentTimeMillis() - 30000));
        String expired = new String(wire(past.toSAML()), "UTF-8").replaceAll(" NotBefore=\"[^\"]*\"", "");
        refused("expired", () -> new AttributeResponse(response(expired)));
    }

    @Test
    public void aFailedSignatureCheckLeavesNoDecision() throws Exception {
        AuthorizationResponse authz = readAccess();
        // Strict mode on the encoder produces a message that the strict decoder checks, so the
        // edits below must fail that check.
        authz.setStrictMode(true);
        String signed = new String(wire(authz.toSAML()), "UTF-8");
        // a changed assertion, then a changed response around an intact assertion
        String[][] tampered = { { "https://sp.example/data", "https://sp.example/other", "assertion validation failed" },
                { "InResponseTo=\"_q1\"", "InResponseTo=\"_q2\"", "response validation failed" } };
        for (String[] t : tampered) {
            SAMLResponse saml = response(signed.replace(t[0], t[1]));
            AuthorizationResponse decoded = new AuthorizationResponse();
            decoded.setStrictMode(true);
            refused(t[2], () -> decoded.fromSAML(saml));
            // A failed check sets the result to FAULT, so no decision from the message remains.
            assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_FAULT, decoded.getResult());
        }
        AuthenticationResponse authn = fill(new AuthenticationResponse(), Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED);
        authn.setSubjectHandle("handle-1");
        Response[] sent = { authn, attributes(Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED) };
        Response[] received = { new AuthenticationResponse(), new AttributeResponse() };
        for (int i = 0; i < sent.length; i++) {
            sent[i].setStrictMode(true);
            // Reuses the second row: the response's InResponseTo is rewritten while its assertion
            // is left untouched.
            SAMLResponse saml = response(new String(wire(sent[i].toSAML()), "UTF-8").replace(tampered[1][0], tampered[1][1]));
            Response r = received[i];
            r.setStrictMode(true);
            refused("response validation failed", () -> decode(r, saml));
            assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_FAULT, r.getResult());
        }
    }

    @Test
    public void resultCodesTravelWithTheirDecisions() throws Exception {
        AuthorizationResponse deny = fill(new AuthorizationResponse(), Response.EDUGAIN_NAMESPACE_RESULT_DENY);
        deny.setSubjectHandle("handle-1");
        deny.setResource(new URI("https://sp.example/data"));
        deny.addAction(RWEDC, "Read");
        SAMLResponse saml = response(deny.toSAML());
        // wire also works on the received SAMLResponse; the XML must carry the decision as
        // Decision="Deny".
        assertTrue(new String(wire(saml), "UTF-8").contains("Decision=\"Deny\""));
        assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_DENY, new AuthorizationResponse(saml).getResult());

        AttributeResponse connect = attributes(Response.EDUGAIN_NAMESPACE_RESULT_CONNECT_TO);
        // A CONNECT_TO result carries a list of interface URIs, here two, which must come back
        // equal.
        connect.setInterfaces(new java.util.ArrayList<URI>(Arrays.asList(new URI("https://aa1.example/"), new URI("https://aa2.example/"))));
        AttributeResponse back = new AttributeResponse(response(connect.toSAML()));
        assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_CONNECT_TO, back.getResult());
        assertEquals(connect.getInterfaces(), back.getInterfaces());

        // results that the message type does not carry are refused on encoding
        deny.setResult(Response.EDUGAIN_NAMESPACE_RESULT_REDIRECT_USER_TO);
        // deny was already encoded once with an allowed result; only the result has changed, and
        // now toSAML must refuse it.
        refused("invalid result", () -> deny.toSAML());
        connect.setResult(Response.EDUGAIN_NAMESPACE_RESULT_DENY);
        refused("invalid result", () -> connect.toSAML());
        // FAULT is refused for an authentication response that is otherwise built like the
        // accepted ones.
        AuthenticationResponse authn = fill(new AuthenticationResponse(), Response.EDUGAIN_NAMESPACE_RESULT_FAULT);
        authn.setSubjectHandle("handle-1");
        refused("invalid result", () -> authn.toSAML());
    }
}
