/*
 * Exercises the reference LS client in two ways. Helper methods build nmwg messages, optionally
 * wrapped in SOAP, and feed them straight to JaxbTools and TopologyElements with no network
 * involved. A LookupServices server, started from stubs/lookup-services.txt before every test in
 * the class, answers raw, discovery and query calls at base plus paths such as /gLS and
 * /hLS/north. Results are compared as sets of ServiceImpl, so the tests expect two services with
 * the same endpoint to be equal whatever their names.
 */
package org.branono.ri.lsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import javax.xml.bind.JAXBContext;

import org.branono.lsclient.DiscoveryStep;
import org.branono.lsclient.LsClient;
import org.branono.lsclient.LsClientProvider;
import org.branono.lsclient.LsQueryException;
import org.branono.lsclient.data.EventType;
import org.branono.lsclient.data.LookupService;
import org.branono.lsclient.data.Service;
import org.branono.lsclient.data.ServiceType;
import org.branono.lsclient.data.TopologyElement;
import org.branono.ri.lsclient.data.EventTypeImpl;
import org.branono.ri.lsclient.data.ServiceTypeImpl;
import org.branono.ri.lsclient.data.TopologyElementImpl;
import org.branono.ri.lsclient.level1.TopologyElements;
import org.branono.ri.lsclient.level1.jaxb.Datum;
import org.branono.ri.lsclient.level1.jaxb.JaxbTools;
import org.branono.ri.lsclient.level1.jaxb.ServiceImpl;
import org.branono.ri.lsclient.level1.jaxb.ServiceMeasurementMetadataImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ls.standin.LookupServices;

public class LsClientTest {

    /**
     * These are the namespaces bound to the nmwg and psservice prefixes in message(), and the nmtb
     * namespace expected in the summary XML.
     */
    private static final String NMWG = "http://ggf.org/ns/nmwg/base/2.0/";
    private static final String PS = "http://ggf.org/ns/nmwg/tools/org/branono/service/1.0/";
    private static final String NMTB = "http://ogf.org/schema/network/topology/base/20070828/";

    /**
     * Each metadata also carries an eventType nested inside a foreign element of its subject. The
     * tests expect only the metadata's direct eventType to count, so the nested "ignored" never
     * causes a refusal.
     */
    private static String metadata(String id, String eventType) {
        return "<nmwg:metadata id=\"" + id + "\">\n  <nmwg:subject id=\"s" + id + "\"><x:any xmlns:x=\"urn:x\">"
                + "<nmwg:eventType>ignored</nmwg:eventType></x:any></nmwg:subject>\n"
                + "  <nmwg:eventType>" + eventType + "</nmwg:eventType>\n</nmwg:metadata>\n";
    }

    /**
     * The single data element always refers to m1, however many metadata elements come before it.
     */
    private static String message(String metadatas, String data) {
        return "<nmwg:message xmlns:nmwg=\"" + NMWG + "\" xmlns:psservice=\"" + PS + "\" type=\"LSQueryResponse\">\n"
                + metadatas + "<nmwg:data id=\"d1\" metadataIdRef=\"m1\">" + data + "</nmwg:data>\n</nmwg:message>";
    }

    /**
     * Wraps the body in a SOAP 1.1 envelope with an empty header.
     */
    private static String soap(String body) {
        return "<?xml version=\"1.0\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Header/><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /**
     * Every service gets the description "d".
     */
    private static String service(String name, String type, String url) {
        return "<psservice:service><psservice:serviceName>" + name + "</psservice:serviceName>"
                + "<psservice:accessPoint>" + url + "</psservice:accessPoint><psservice:serviceType>" + type
                + "</psservice:serviceType><psservice:serviceDescription>d</psservice:serviceDescription>"
                + "</psservice:service>\n";
    }

    /**
     * These endpoints are only parsed and are never contacted.
     */
    private static final String SERVICES = service("LS one", "hLS", "http://127.0.0.1:8090/ls")
            + service("LS two", "gLS", "http://127.0.0.1:8091/ls");

    /**
     * The JAXB context knows only ServiceImpl, and the message is read from a String.
     */
    private static Collection<ServiceImpl> services(String xml) throws Exception {
        return JaxbTools.unMarshallBranonoMessage(JAXBContext.newInstance(ServiceImpl.class),
                new StringReader(xml), ServiceImpl.class);
    }

    /** An LS query answer, inside a SOAP envelope, gives its services; a bare message the same. */
    @Test
    public void servicesOfQueryResponse() throws Exception {
        String msg = message(metadata("m1", "success.ls.query"), SERVICES);
        List<ServiceImpl> got = new ArrayList<ServiceImpl>(services(soap(msg)));
        assertEquals(2, got.size());
        assertEquals("LS one", got.get(0).getName());
        assertEquals("hLS", got.get(0).getType());
        assertEquals("d", got.get(0).getDescription());
        // Both spellings of the accessor, getEndPoint and getEndpoint, are exercised.
        assertEquals(URI.create("http://127.0.0.1:8090/ls"), got.get(0).getEndPoint());
        assertEquals("gLS", got.get(1).getType());
        assertEquals(URI.create("http://127.0.0.1:8091/ls"), got.get(1).getEndpoint());
        // The bare message read from UTF-8 bytes must give an equal list in the same order as the
        // SOAP-wrapped one.
        assertEquals(got, new ArrayList<ServiceImpl>(JaxbTools.unMarshallBranonoMessage(
                JAXBContext.newInstance(ServiceImpl.class), new ByteArrayInputStream(msg.getBytes("UTF-8")),
                ServiceImpl.class)));
        // no results: an empty collection
        assertTrue(services(soap(message(metadata("m1", " error.ls.query.empty_results "), ""))).isEmpty());
    }

    /** A discovery summary gives its datums. */
    @Test
    public void datumsOfDiscoveryResponse() throws Exception {
        // A discovery summary is recognised by this eventType URI.
        String summary = "http://ogf.org/ns/nmwg/tools/org/branono/service/lookup/discovery/summary/2.0";
        String msg = message(metadata("m1", summary),
                "<psservice:datum>http://127.0.0.1:8090/ls</psservice:datum><psservice:datum>x</psservice:datum>");
        Collection<Datum> got = JaxbTools.unMarshallBranonoMessage(JAXBContext.newInstance(Datum.class),
                new StringReader(soap(msg)), Datum.class);
        List<String> values = new ArrayList<String>();
        for (Datum d : got)
            values.add(d.getValue());
        // The datums are expected in document order, and "x" is kept even though it is no URL.
        assertEquals(java.util.Arrays.asList("http://127.0.0.1:8090/ls", "x"), values);
    }

    /** Any other eventType, in any metadata, is refused; unMarshall doesn't look at them. */
    @Test
    public void wrongEventTypeRefused() throws Exception {
        // The first metadata succeeds and the second does not, so any refusal must come from the
        // second.
        String two = message(metadata("m1", "success.ls.query") + metadata("m2", "error.ls.query.ls_error"), SERVICES);
        // The third answer removes the whitespace between tags, so the refusal must not depend on
        // the text nodes between metadata elements.
        String[] answers = { message(metadata("m1", "error.ls.query.ls_error"), SERVICES), two,
                two.replaceAll(">\\s+<", "><") };
        for (String answer : answers) {
            try {
                services(soap(answer));
                fail("accepted " + answer);
            } catch (LsQueryException e) {
                // The message names the failing eventType in parentheses.
                assertEquals("no success (error.ls.query.ls_error)", e.getMessage());
            }
        }
        // Unlike unMarshallBranonoMessage, unMarshall returns both services even from an error
        // answer.
        assertEquals(2, JaxbTools.unMarshall(JAXBContext.newInstance(ServiceImpl.class),
                new StringReader(soap(answers[0])), ServiceImpl.class).size());
    }

    /**
     * The anonymous TopologyElement only supplies getURI.
     */
    private static String xml(final String urn) {
        return TopologyElements.toSummerisedXml(new TopologyElement() {
            public URI getURI() {
                return URI.create(urn);
            }
        });
    }

    /** Domain and node URNs become nmtb elements; the last pair decides. */
    @Test
    public void summarisedXml() {
        // A domain URN gives an nmtb:domain with a dns name.
        assertEquals("<nmtb:domain xmlns:nmtb=\"" + NMTB + "\"><nmtb:name type=\"dns\">example.net</nmtb:name></nmtb:domain>",
                xml("urn:ogf:network:domain=example.net"));
        // With both domain and node present, the node pair comes last and decides, giving an ipv4
        // address for a dotted IPv4 value.
        assertEquals("<nmtb:address xmlns:nmtb=\"" + NMTB + "\" type=\"ipv4\">127.0.0.1</nmtb:address>",
                xml("urn:ogf:network:domain=example.net:node=127.0.0.1"));
        // A node value that is not a dotted IPv4 address, here host1, is expected with the type
        // ipv6.
        assertEquals("<nmtb:address xmlns:nmtb=\"" + NMTB + "\" type=\"ipv6\">host1</nmtb:address>",
                xml("urn:ogf:network:node=host1"));
        // These are refused: a URI that is not a URN, a URN outside the ogf network namespace, and
        // an ogf URN with an unknown key.
        String[] bad = { "http://example.net/", "urn:isbn:network:domain=a", "urn:ogf:network:colour=red" };
        for (String urn : bad) {
            try {
                xml(urn);
                fail(urn);
            } catch (IllegalArgumentException e) {
                // refused
            }
        }
        try {
            // A trailing port pair gives UnsupportedOperationException rather than
            // IllegalArgumentException.
            xml("urn:ogf:network:domain=example.net:node=r1:port=1");
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("Case Port is not implemented", e.getMessage());
        }
    }

    /**
     * Started before every test in the class, including the ones that make no network calls.
     */
    private LookupServices standIn;
    private String base;

    @Before
    public void startStandIn() throws Exception {
        // The path is relative to the working directory of the test run.
        standIn = new LookupServices(new File("stubs/lookup-services.txt"));
        // The port returned by start(0) goes into base, and ls() appends paths such as /gLS to it.
        base = "http://localhost:" + standIn.start(0);
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /**
     * A ServiceImpl holding only an endpoint serves as a lookup service to query.
     */
    private ServiceImpl ls(String path) {
        return new ServiceImpl(URI.create(base + path));
    }

    /**
     * A HashSet drops order and duplicates, so comparisons made with it ignore both.
     */
    private static <T> Set<T> set(T... values) {
        return new HashSet<T>(Arrays.asList(values));
    }

    private static Set<TopologyElement> element(String urn) {
        return Collections.<TopologyElement> singleton(new TopologyElementImpl(URI.create(urn)));
    }

    /**
     * An empty filter set puts no restriction on a query. For example, getContent(south,
     * ANY_EVENT, ANY_TYPE) is expected to find two metadata items.
     */
    private static final Set<EventType> ANY_EVENT = Collections.emptySet();
    private static final Set<ServiceType> ANY_TYPE = Collections.emptySet();

    /** The registered client is the reference one. */
    @Test
    public void clientRegistered() {
        assertTrue(LsClientProvider.getClient() instanceof LsClientImpl);
    }

    /** A raw query comes back as the lookup service's answer, unparsed. */
    @Test
    public void rawQuery() throws Exception {
        // The subject's eventType limits the query to Hades services, and LsClientImpl.QUERY marks
        // the metadata as a query.
        String request = "<nmwg:message xmlns:nmwg=\"" + NMWG + "\" type=\"LSQueryRequest\"><nmwg:metadata id=\"m1\">"
                + "<nmwg:subject id=\"s1\"><nmwg:eventType>http://ggf.org/ns/nmwg/tools/hades/</nmwg:eventType>"
                + "</nmwg:subject><nmwg:eventType>" + LsClientImpl.QUERY + "</nmwg:eventType></nmwg:metadata>"
                + "<nmwg:data id=\"d1\" metadataIdRef=\"m1\"/></nmwg:message>";
        // The delimiter \A matches only at the start of the input, so next() returns the whole
        // answer as one token.
        Scanner answer = new Scanner(LsClientProvider.getClient().getRawQueryResult(ls("/hLS/north"), request), "UTF-8");
        String text = answer.useDelimiter("\\A").next();
        answer.close();
        // Because of the Hades filter in the request, North-utilization stays out of the answer.
        assertTrue(text, text.contains("<nmwg:eventType>success.ls.query</nmwg:eventType>")
                && text.contains("North-Hades") && !text.contains("North-utilization"));
    }

    /** Discovery names the home lookup services of a domain and of an address; a dead one is a failed step. */
    @Test
    public void discovery() throws Exception {
        // The port is bound on loopback and then closed, so nothing listens on it and requests to
        // dead are expected to fail.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        LookupService dead = new ServiceImpl(URI.create("http://localhost:" + socket.getLocalPort() + "/gLS"));
        socket.close();
        LsClient client = LsClientProvider.getClient();
        // A LinkedHashSet keeps the order gLS, dead, hLS/north, which is the order the three
        // discovery steps are checked in below.
        client.setKnownLookupServices(new LinkedHashSet<LookupService>(Arrays.asList(ls("/gLS"), dead, ls("/hLS/north"))));
        assertEquals(set(ls("/hLS/south")), client.discover(element("urn:ogf:network:domain=south.ls.test"), ANY_EVENT, ANY_TYPE));
        List<DiscoveryStep> steps = new ArrayList<DiscoveryStep>();
        // Each known lookup service yields one step, so there are three.
        for (DiscoveryStep step : client.startDiscovery(element("urn:ogf:network:node=127.0.1.7"), ANY_EVENT, ANY_TYPE))
            steps.add(step);
        assertEquals(3, steps.size());
        // Both gLS and the north hLS name hLS/north as the home of address 127.0.1.7.
        assertEquals(set(ls("/hLS/north")), steps.get(0).getServices());
        // The step for the dead service reports failure instead of throwing, and keeps an
        // LsQueryException.
        assertTrue(steps.get(1).hasFailed() && steps.get(1).getException() instanceof LsQueryException);
        assertEquals(set(ls("/hLS/north")), steps.get(2).getServices());
    }

    /** Level 1 and level 2 queries list the matching services and metadata; an unknown domain none. */
    @Test
    public void queries() throws Exception {
        LsClient client = LsClientProvider.getClient();
        Set<TopologyElement> north = element("urn:ogf:network:domain=north.ls.test");
        Set<EventType> hades = Collections.<EventType> singleton(new EventTypeImpl("http://ggf.org/ns/nmwg/tools/hades/"));
        // This is a level 1 query sent directly to hLS/north with the Hades filter.
        Set<Service> located = client.getLSQueryLocation(ls("/hLS/north"), north, hades, ANY_TYPE);
        // Port 8090 here is data from the lookup file and not a running service.
        assertEquals(set(new ServiceImpl(URI.create("http://localhost:8090/services/MA/HADES/GEANT"))), located);
        assertEquals("North-Hades", ((ServiceImpl) located.iterator().next()).getName());
        // Only the first metadata item is checked, and it is cast to the reference implementation
        // to read its details.
        ServiceMeasurementMetadataImpl m = (ServiceMeasurementMetadataImpl) client
                .getLSQueryContent(ls("/hLS/north"), north, hades, ANY_TYPE).iterator().next();
        // The metadata covers both the domain and node 127.0.1.1.
        assertEquals(set(new TopologyElementImpl(URI.create("urn:ogf:network:domain=north.ls.test")),
                new TopologyElementImpl(URI.create("urn:ogf:network:node=127.0.1.1"))), m.getTopologyElements());
        assertEquals(hades, m.getEventTypes());
        assertTrue(client.getLSQueryLocation(ls("/hLS/north"), element("urn:ogf:network:domain=nowhere.test"),
                ANY_EVENT, ANY_TYPE).isEmpty());

        // getLocation and getContent start from the known lookup services, which are limited here
        // to /gLS.
        client.setKnownLookupServices(Collections.<LookupService> singleton(ls("/gLS")));
        Set<TopologyElement> south = set((TopologyElement) new TopologyElementImpl(URI.create("urn:ogf:network:domain=south.ls.test")),
                new TopologyElementImpl(URI.create("urn:ogf:network:node=127.0.2.9")));
        Set<URI> endPoints = new HashSet<URI>();
        // The MP type filter leaves one endpoint for south. Endpoints are collected into a set so
        // that the comparison ignores order.
        for (Service s : client.getLocation(south, ANY_EVENT, Collections.<ServiceType> singleton(new ServiceTypeImpl("MP"))))
            endPoints.add(s.getEndPoint());
        assertEquals(Collections.singleton(URI.create("http://localhost:8091/services/LG")), endPoints);
        // Without filters, south has two metadata items.
        assertEquals(2, client.getContent(south, ANY_EVENT, ANY_TYPE).size());
        // An unknown domain gives an empty set rather than an exception.
        assertTrue(client.getLocation(element("urn:ogf:network:domain=nowhere.test"), ANY_EVENT, ANY_TYPE).isEmpty());
    }
}
