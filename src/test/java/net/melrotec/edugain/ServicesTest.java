/*
 * Starts one loopback HTTP server that hosts the library's SOAP responders, a servlet acting as
 * attribute authority and two pairs of web SSO contexts, then calls them the way a service
 * provider and a browser would. The test adaptors are named by class in context init parameters,
 * and each builds its reply through answer(), which fills in the IDs, the home and SP identities,
 * a validity window and an accepted result. The SP adaptor stores what it gets in static volatile
 * fields, and signOn reads them after its POST. Configurator is loaded with the home component's
 * properties before the server starts and again before each test. The TLS test starts and stops
 * its own servers.
 */
package net.melrotec.edugain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.melrotec.edugain.base.AttributeRequester;
import net.melrotec.edugain.base.AttributeResponse;
import net.melrotec.edugain.base.AttributeValues;
import net.melrotec.edugain.base.AuthenticationRequest;
import net.melrotec.edugain.base.AuthenticationRequestAdaptor;
import net.melrotec.edugain.base.AuthenticationRequester;
import net.melrotec.edugain.base.AuthenticationResponder;
import net.melrotec.edugain.base.AuthenticationResponse;
import net.melrotec.edugain.base.AuthorizationRequest;
import net.melrotec.edugain.base.AuthorizationRequestAdaptor;
import net.melrotec.edugain.base.AuthorizationRequester;
import net.melrotec.edugain.base.AuthorizationResponder;
import net.melrotec.edugain.base.AuthorizationResponse;
import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.base.Configurator;
import net.melrotec.edugain.base.Response;
import net.melrotec.edugain.base.SecureConnection;
import net.melrotec.edugain.base.websso.WebSSORequestAdaptor;
import net.melrotec.edugain.base.websso.WebSSORequestListener;
import net.melrotec.edugain.base.websso.WebSSORequester;
import net.melrotec.edugain.base.websso.WebSSOResponder;
import net.melrotec.edugain.base.websso.WebSSOResponseAdaptor;
import net.melrotec.edugain.base.websso.WebSSOResponseListener;
import net.melrotec.edugain.meta.metadata.HomeLocator;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opensaml.SAMLRequest;
import org.opensaml.provider.SOAPHTTPBindingProvider;

/**
 * Jobs 1 to 5 of the SOAP, web SSO and TLS calls, with the library's servlets in Jetty on
 * loopback and plain HTTP calls playing the browser.
 */
public class ServicesTest {

    /**
     * As a class rule the folder lasts for the whole class, so the key stores that TestPki writes
     * into it stay valid until every test has run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * HOME and SP are built by adding suffixes to FED, e.g. HOME is
     * "urn:geant:edugain:component:fedA:home"; answer() stamps these two as producer and consumer.
     */
    static final String FED = "urn:geant:edugain:component:fedA";
    static final String HOME = FED + ":home";
    static final String SP = FED + ":sp";
    /**
     * NS and MAIL are the namespace and name of the one attribute used everywhere here: the
     * authentication reply, the attribute authority's reply and the authorization request all
     * carry mail under them.
     */
    static final String NS = "urn:mace:shibboleth:1.0:attributeNamespace:uri";
    static final String MAIL = "urn:mace:dir:attribute-def:mail";

    static TestPki pki;
    static Properties home;
    static Server jetty;
    static String base;

    /** What the SP's adaptor received last. */
    static volatile AuthenticationResponse received;
    /**
     * Written on a server thread by SpAdaptor and read on the test thread, hence volatile; signOn
     * clears received first so a value left by the other sign-on test cannot pass.
     */
    static volatile String receivedTarget;

    /**
     * Generic so each caller gets its concrete response type back. The ID is "_r" followed by
     * System.nanoTime(), and the window runs from 60000 ms before now to 300000 ms after, one
     * minute back and five ahead. The result starts as accepted and AuthzAdaptor may overwrite it
     * afterwards.
     */
    static <R extends Response> R answer(R rsp, String inResponseTo) throws Exception {
        rsp.setResponseID("_r" + System.nanoTime());
        rsp.setInResponseTo(inResponseTo);
        rsp.setProducerId(new URI(HOME));
        rsp.setConsumerId(new URI(SP));
        rsp.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        rsp.setNotOnOrAfter(new Date(System.currentTimeMillis() + 300000));
        rsp.setResult(Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED);
        return rsp;
    }

    /** The home's answer to authentication queries: the handle of the principal, what it was told. */
    public static class AuthnAdaptor implements AuthenticationRequestAdaptor {
        public void setServletContext(ServletContext context) {
        }

        public AuthenticationResponse incomingAuthenticationRequest(AuthenticationRequest request) {
            try {
                AuthenticationResponse rsp = answer(new AuthenticationResponse(), request.getRequestID());
                rsp.setSubjectHandle("handle-of-" + request.getAuthenticatingPrincipal());
                rsp.setAdditionalData(request.getCacheReference() + " " + request.getHomeLocators().get(0).getValue());
                rsp.addAttributeValue(NS, MAIL, new String[] { request.getAuthenticatingPrincipal() + "@home.example" });
                return rsp;
            } catch (Exception ex) {
                // The method declares no checked exceptions, so the URI and other checked failures
                // from answer() are rethrown unchecked.
                throw new IllegalStateException(ex);
            }
        }
    }

    /** The home's authorization decisions: Read is allowed, anything else denied. */
    public static class AuthzAdaptor implements AuthorizationRequestAdaptor {
        public void setServletContext(ServletContext context) {
        }

        /**
         * Only the first action is read and echoed back. Its data decides the result: "Read" stays
         * accepted, and any other string, "Delete" in the test, sets deny. The match is
         * case-sensitive.
         */
        public AuthorizationResponse incomingAuthorizationRequest(AuthorizationRequest request) {
            try {
                AuthorizationResponse rsp = answer(new AuthorizationResponse(), request.getRequestID());
                rsp.setSubjectHandle(request.getSubjectHandle());
                rsp.setResource(request.getResource());
                rsp.addAction(request.getActions().get(0).getNamespace(), request.getActions().get(0).getData());
                if (!request.getActions().get(0).getData().equals("Read")) {
                    rsp.setResult(Response.EDUGAIN_NAMESPACE_RESULT_DENY);
                }
                return rsp;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** Plays an attribute authority: answers an authorization query with the subject's attributes. */
    public static class AttributeAuthority extends HttpServlet {
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                SOAPHTTPBindingProvider binding = new SOAPHTTPBindingProvider("urn:oasis:names:tc:SAML:1.0:bindings:SOAP-binding", null);
                SAMLRequest saml = binding.receive(req, 1);
                AuthorizationRequest query = new AuthorizationRequest(saml);
                AttributeResponse rsp = answer(new AttributeResponse(), query.getRequestID());
                rsp.setSubjectHandle(query.getSubjectHandle());
                rsp.addAttributeValue(NS, MAIL, new String[] { query.getSubjectHandle() + "@home.example" });
                rsp.setStrictMode(true);
                binding.respond(resp, (org.opensaml.SAMLResponse) rsp.toSAML(), null);
            } catch (Exception ex) {
                // doPost may only throw IOException, so every other failure is wrapped in one and
                // the request fails.
                throw new IOException(ex);
            }
        }
    }

    /** The home's web SSO: it takes the user to be alice and posts her authentication to the SP. */
    public static class HomeAdaptor implements WebSSORequestAdaptor {
        public void setServletContext(ServletContext context) {
        }

        /**
         * Ignores who the request names and always answers for "handle-of-alice". The response
         * goes to the request's shire with its resource as target, so the form that signOn parses
         * points back at the SP and carries the original page.
         */
        public void incomingAuthenticationRequest(AuthenticationRequest request, HttpServletResponse httpResponse) {
            try {
                AuthenticationResponse rsp = answer(new AuthenticationResponse(), request.getRequestID());
                rsp.setSubjectHandle("handle-of-alice");
                new WebSSOResponder().sendAuthenticationResponse(rsp, httpResponse, request.getShire(), request.getResource());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** The SP's end of web SSO. */
    public static class SpAdaptor implements WebSSOResponseAdaptor {
        public void setServletContext(ServletContext context) {
        }

        /**
         * Writes nothing to the HTTP response; it only records the response and target for
         * signOn's asserts.
         */
        public void incomingAuthenticationResponse(AuthenticationResponse response, String target, HttpServletResponse httpResponse) {
            received = response;
            receivedTarget = target;
        }
    }

    /** The SP's protected page: it sends the browser to the home for authentication. */
    public static class SpLogin extends HttpServlet {
        /**
         * The home site is always /home/sso and the shire always /sp/shire; signOn rewrites both
         * when it tests the second pair of contexts. The resource holds "+" and an escaped "="
         * ("%3D") so the final assert shows the target survives the redirect, the form and the
         * POST unchanged.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                AuthenticationRequest authn = new AuthenticationRequest();
                authn.setHomeSite(base + "/home/sso");
                authn.setShire(new URI(base + "/sp/shire"));
                authn.setResource(new URI(base + "/sp/page?sum=1+1%3D2"));
                authn.setProducerId(new URI(SP));
                new WebSSORequester().sendAuthenticationRequest(authn, resp);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }
    }

    /**
     * params are name/value pairs turned into context init parameters, e.g.
     * "request_receiver_adaptor" followed by an adaptor class name. With an odd count the last
     * params[i + 1] runs past the end of the array.
     */
    static ServletContextHandler context(String path, Class<? extends HttpServlet> servlet, String mapping, String... params) {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(path);
        context.addServlet(servlet, mapping);
        for (int i = 0; i < params.length; i += 2) {
            context.setInitParameter(params[i], params[i + 1]);
        }
        return context;
    }

    /**
     * All contexts sit in one collection that dispatches by context path, and the server is
     * started before it is returned so port() reads a bound port.
     */
    static Server start(Server server, ServletContextHandler... contexts) throws Exception {
        ContextHandlerCollection handlers = new ContextHandlerCollection();
        handlers.setHandlers(contexts);
        server.setHandler(handlers);
        server.start();
        return server;
    }

    /**
     * Each server built here has exactly one connector, so index 0 is it.
     */
    static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @BeforeClass
    public static void startServers() throws Exception {
        pki = new TestPki(tmp.getRoot(), "Test CA");
        home = pki.component("home", HOME);
        // Loads the home component's settings before any library servlet is created.
        Configurator.getInstance(home);
        ServletContextHandler sso = context("/home", WebSSORequestListener.class, "/sso",
                "request_receiver_adaptor", HomeAdaptor.class.getName(), "pass_servlet_request", "false");
        // Only the SSO contexts get a componentId attribute; the SP contexts have none.
        sso.setAttribute("componentId", HOME);
        ServletContextHandler sp = context("/sp", WebSSOResponseListener.class, "/shire",
                "response_receiver_adaptor", SpAdaptor.class.getName(), "pass_servlet_request", "false");
        // The SP context also serves the login page, so signOn always starts at /sp/login,
        // whichever shire it posts to later.
        sp.addServlet(SpLogin.class, "/login");
        // the same, without the optional pass_servlet_request
        ServletContextHandler sso2 = context("/home2", WebSSORequestListener.class, "/sso", "request_receiver_adaptor", HomeAdaptor.class.getName());
        sso2.setAttribute("componentId", HOME);
        ServletContextHandler sp2 = context("/sp2", WebSSOResponseListener.class, "/shire", "response_receiver_adaptor", SpAdaptor.class.getName());
        jetty = new Server();
        ServerConnector http = new ServerConnector(jetty);
        http.setHost("localhost");
        jetty.addConnector(http);
        start(jetty,
                context("/authn", AuthenticationResponder.class, "/*", "request_receiver_adaptor", AuthnAdaptor.class.getName()),
                context("/authz", AuthorizationResponder.class, "/*", "request_receiver_adaptor", AuthzAdaptor.class.getName()),
                context("/aa", AttributeAuthority.class, "/*"), sso, sp, sso2, sp2);
        // Known only now that the server has bound its port.
        base = "http://localhost:" + port(jetty);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        jetty.stop();
    }

    @Before
    public void settings() {
        // Reloads the home properties before each test, so each one starts from them whatever ran
        // before.
        Configurator.getInstance(home);
    }

    @Test
    public void authenticationQueryOverSoap() throws Exception {
        AuthenticationRequest req = new AuthenticationRequest();
        req.generateRequestID();
        req.setProducerId(new URI(SP));
        req.setConsumerId(new URI(HOME));
        req.setAuthType("urn:oasis:names:tc:SAML:1.0:cm:bearer");
        req.setAuthenticatingPrincipal("alice");
        req.setHomeSite(base + "/authn/");
        req.addHomeLocator(new HomeLocator("domain", "home.example"));
        req.setCacheReference("cache-1");
        // The requester posts to the home site, base + "/authn/", where AuthenticationResponder
        // passes the request to AuthnAdaptor; every assert below matches a value that adaptor
        // builds from the request.
        AuthenticationResponse rsp = (AuthenticationResponse) new AuthenticationRequester().request(req);
        assertEquals(req.getRequestID(), rsp.getInResponseTo());
        assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED, rsp.getResult());
        assertEquals("handle-of-alice", rsp.getSubjectHandle());
        assertEquals("cache-1 home.example", rsp.getAdditionalData());
        assertEquals("alice@home.example", rsp.getAttributeValueList().get(0).getValues().get(0));
    }

    /**
     * Builds a request for the given action on one resource for "handle-of-alice". It points the
     * attribute authority at /aa/, which only the attribute test uses.
     */
    static AuthorizationRequest authorization(String action) throws Exception {
        AuthorizationRequest req = new AuthorizationRequest();
        req.generateRequestID();
        req.setProducerId(new URI(SP));
        req.setConsumerId(new URI(HOME));
        req.setResource(new URI("https://sp.example/data"));
        req.addAction("urn:oasis:names:tc:SAML:1.0:action:rwedc", action);
        req.addAttributeValue(new AttributeValues(NS, MAIL, new String[] { "alice@home.example" }));
        req.setSubjectHandle("handle-of-alice");
        req.setAttributeAuthority(new URI(base + "/aa/"));
        return req;
    }

    @Test
    public void authorizationQueryOverSoap() throws Exception {
        AuthorizationRequest req = authorization("Read");
        AuthorizationResponse rsp = (AuthorizationResponse) new AuthorizationRequester().request(req, new URI(base + "/authz/"));
        assertEquals(req.getRequestID(), rsp.getInResponseTo());
        assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED, rsp.getResult());
        assertEquals("handle-of-alice", rsp.getSubjectHandle());
        assertEquals(req.getResource(), rsp.getResource());
        // Same path with action "Delete", which AuthzAdaptor answers with deny.
        AuthorizationResponse denied = (AuthorizationResponse) new AuthorizationRequester().request(authorization("Delete"), new URI(base + "/authz/"));
        assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_DENY, denied.getResult());
    }

    @Test
    public void attributeQueryToTheAttributeAuthority() throws Exception {
        AuthorizationRequest req = authorization("Read");
        // No address is passed here; the only one the request carries for this query is the
        // attribute authority set by authorization(), and AttributeAuthority's reply matches the
        // asserts.
        AttributeResponse rsp = (AttributeResponse) new AttributeRequester().request(req);
        assertEquals(req.getRequestID(), rsp.getInResponseTo());
        assertEquals("handle-of-alice", rsp.getSubjectHandle());
        assertEquals(MAIL, rsp.getAttributeValueList().get(0).getName());
        assertEquals("handle-of-alice@home.example", rsp.getAttributeValueList().get(0).getValues().get(0));
    }

    /** Posts a SAML request in a SOAP envelope as UTF-8 text/xml with no charset; returns the answer. */
    static String postSoap(String path, Object saml) throws Exception {
        java.io.ByteArrayOutputStream xml = new java.io.ByteArrayOutputStream();
        ((org.opensaml.SAMLObject) saml).toStream(xml);
        // toStream writes its own XML declaration, and a declaration is only allowed at the start
        // of a document, so the regex strips it before the SAML goes into the SOAP body; a single
        // UTF-8 declaration is put in front when the body is written.
        String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + xml.toString("UTF-8").replaceFirst("^<\\?xml[^>]*>", "") + "</soap:Body></soap:Envelope>";
        HttpURLConnection post = (HttpURLConnection) new URL(base + path).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "text/xml");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + envelope).getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws on error statuses when the body is read, so the 200 check comes
        // first and gives a clearer failure.
        assertEquals(200, post.getResponseCode());
        return new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void soapRequestsWithoutACharsetAreReadAsUtf8() throws Exception {
        AuthenticationRequest authn = new AuthenticationRequest();
        authn.generateRequestID();
        authn.setProducerId(new URI(SP));
        authn.setConsumerId(new URI(HOME));
        authn.setAuthType("urn:oasis:names:tc:SAML:1.0:cm:bearer");
        // A non-ASCII principal: "handle-of-jörg" comes back only if the server decodes the body
        // as UTF-8, since read as ISO-8859-1 the two bytes of "ö" would turn into two other
        // characters.
        authn.setAuthenticatingPrincipal("jörg");
        authn.addHomeLocator(new HomeLocator("domain", "home.example"));
        String answer = postSoap("/authn/", authn.toSAML());
        assertTrue(answer.contains("handle-of-jörg"));
        AuthorizationRequest authz = authorization("Read");
        // AuthzAdaptor echoes the subject handle, so the same check works for the authorization
        // responder.
        authz.setSubjectHandle("handle-of-jörg");
        answer = postSoap("/authz/", authz.toSAML());
        assertTrue(answer.contains("handle-of-jörg"));
    }

    /**
     * "&amp;" is replaced last so that "&amp;lt;" becomes "&lt;" and not "<"; replacing it first
     * would decode twice.
     */
    static String unescape(String s) {
        return s.replace("&#39;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    @Test
    public void webSingleSignOn() throws Exception {
        signOn("/home/sso", "/sp/shire");
    }

    @Test
    public void webSingleSignOnWithoutPassServletRequest() throws Exception {
        signOn("/home2/sso", "/sp2/shire");
    }

    /** The SP's login, then the home's SSO and the SP's shire at the given paths. */
    static void signOn(String sso, String shire) throws Exception {
        received = null;
        HttpURLConnection login = (HttpURLConnection) new URL(base + "/sp/login").openConnection();
        // Redirects are not followed so the 302 and its Location can be checked.
        login.setInstanceFollowRedirects(false);
        assertEquals(302, login.getResponseCode());
        String location = login.getHeaderField("Location");
        // SpLogin always names /home/sso, so the Location is rewritten below to the SSO path under
        // test.
        assertTrue(location, location.startsWith(base + "/home/sso?providerId="));

        HttpURLConnection homePage = (HttpURLConnection) new URL(location.replace("/home/sso", sso)).openConnection();
        String form = new String(homePage.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The patterns expect single-quoted attributes in exactly this order; the action and
        // TARGET values are HTML-escaped in the form and are unescaped before use.
        Matcher action = Pattern.compile("action='([^']*)'").matcher(form);
        Matcher saml = Pattern.compile("name='SAMLResponse' type='hidden' value='([^']*)'").matcher(form);
        Matcher target = Pattern.compile("name='TARGET' type='hidden' value='([^']*)'").matcher(form);
        assertTrue(form, action.find() && saml.find() && target.find());

        HttpURLConnection post = (HttpURLConnection) new URL(unescape(action.group(1)).replace("/sp/shire", shire)).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // Sends the form the way a browser would, as URL-encoded name=value pairs; TARGET must
            // come back as the exact resource, "+" and "%3D" included.
            out.write(("SAMLResponse=" + URLEncoder.encode(saml.group(1), "UTF-8")
                    + "&TARGET=" + URLEncoder.encode(unescape(target.group(1)), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        // By the time the POST returns 200, SpAdaptor has stored the response and target it was
        // given.
        assertEquals("handle-of-alice", received.getSubjectHandle());
        assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED, received.getResult());
        assertEquals(base + "/sp/page?sum=1+1%3D2", receivedTarget);
    }

    @Test
    public void homeLocatorsAloneGiveNoAddress() throws Exception {
        AuthenticationRequest authn = new AuthenticationRequest();
        authn.setShire(new URI(base + "/sp/shire"));
        authn.setResource(new URI(base + "/sp/page"));
        authn.addHomeLocator(new HomeLocator("domain", "home.example"));
        try {
            // No home site is set, only a home locator; fail reports the URL if one is built, and
            // its AssertionError is not a BaseException, so the catch below does not swallow it.
            fail("redirected to " + new WebSSORequester().getAuthenticationRequestURL(authn));
        } catch (BaseException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("HomeSite"));
        }
    }

    /** Serves "hello", or the UTF-8 text of the parameter say, over TLS with the key of the given component. */
    static Server https(Properties component) throws Exception {
        // Each server uses the key store that TestPki wrote for the given component, JKS type with
        // TestPki's password, on a port chosen at start.
        Server server = new Server();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(component.getProperty(Configurator.PROPS_KEYSTORE_FILE));
        ssl.setKeyStorePassword(TestPki.PASSWD);
        ssl.setKeyStoreType("JKS");
        ServerConnector connector = new ServerConnector(server, ssl);
        connector.setHost("localhost");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // The charset is declared so that "grüße" reaches the client as UTF-8 bytes.
                resp.setContentType("text/plain; charset=UTF-8");
                resp.getWriter().print(req.getParameter("say") == null ? "hello" : req.getParameter("say"));
            }
        }), "/*");
        return start(server, context);
    }

    @Test
    public void secureConnectionChecksTheServerCertificate() throws Exception {
        // The two keys differ in the component id they were issued for: one under FED, one under
        // "urn:example:odd"; only the first connection is expected to succeed.
        Server good = https(pki.component("server", FED + ":server"));
        Server odd = https(pki.component("odd", "urn:example:odd"));
        // Loads the home settings again after the two component key stores have been created.
        Configurator.getInstance(home);
        try {
            SecureConnection connection = new SecureConnection();
            connection.open(new URL("https://localhost:" + port(good) + "/"));
            assertEquals("hello", connection.getContents().toString());
            assertEquals(200, connection.getStatusCode());
            SecureConnection utf8 = new SecureConnection();
            // "%C3%BC%C3%9F" is the percent-encoded UTF-8 of "üß", so the reply must be "grüße"
            // once the response is decoded as UTF-8.
            utf8.open(new URL("https://localhost:" + port(good) + "/?say=gr%C3%BC%C3%9Fe"));
            assertEquals("grüße", utf8.getContents().toString());
            try {
                new SecureConnection().open(new URL("https://localhost:" + port(odd) + "/"));
                fail("server certificate of an unaccepted component accepted");
            } catch (BaseException expected) {
                assertEquals("cannot validate server certificate", expected.getMessage());
            }
        } finally {
            // Stopped in finally so both servers go down even when an assert fails.
            good.stop();
            odd.stop();
        }
    }
}
