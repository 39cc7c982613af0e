/*
 * Stands in for the eduGAIN metadata service (MDS), the REST server that MetaDataPublisher,
 * MetaDataRequester and RESTClientImpl talk to; no package registry serves it.
 */
package net.melrotec.edugain.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.metadata.HLPattern;
import net.melrotec.edugain.meta.query.MetaDataUnmarshaller;
import net.melrotec.edugain.validation.SAMLSigner;

import org.apache.log4j.Logger;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.impl.EntitiesDescriptorBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.util.XMLHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * One HTTP server on loopback that keeps SAML 2 metadata per federation and entity, in memory:
 * <ul>
 * <li>POST base/fed/entity (form field metadata: an EntityDescriptor) stores the entity;
 * POST base/fed (an EntitiesDescriptor) stores each of its entities, named by its entityID less
 * the prefix urn:geant:edugain:component:fed: ;</li>
 * <li>GET base answers all entities in one EntitiesDescriptor, GET base/fed those of a federation
 * (named fed), GET base/fed/entity the EntityDescriptor;</li>
 * <li>GET base[/fed]?name=value&amp;... searches: it answers the entities with a home locator
 * pattern of type name that matches a value (MatchingAlgo regexp: a Java regular expression,
 * otherwise equality); a search or federation without entity is answered 404, as an unknown one;</li>
 * <li>DELETE base/fed/entity and base/fed remove.</li>
 * </ul>
 * With a signer, the answers are signed (an entity published signed is answered as published).
 */
public class MetaDataService {

    private static Logger log = Logger.getLogger(MetaDataService.class);

    private final HttpServer server;
    private final String base;
    private final SAMLSigner signer;
    private final MetaDataUnmarshaller unmarshaller = new MetaDataUnmarshaller();
    private final Map<String, Map<String, String>> federations = new TreeMap<String, Map<String, String>>();

    /**
     * @param port the loopback port, 0 for any free one
     * @param base the path of the service, for example /mds
     * @param signer signs the answers, or null
     */
    public MetaDataService(int port, String base, SAMLSigner signer) throws IOException {
        this.base = base;
        this.signer = signer;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(base, this::handle);
        server.start();
    }

    public URL getBaseUrl() throws IOException {
        return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), server.getAddress().getPort(), base);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            List<String> path = new ArrayList<String>();
            for (String part : ex.getRequestURI().getRawPath().substring(base.length()).split("/")) {
                if (part.length() > 0) {
                    path.add(URLDecoder.decode(part, "UTF-8"));
                }
            }
            String query = ex.getRequestURI().getRawQuery();
            String method = ex.getRequestMethod();
            if (path.size() > 2) {
                respond(ex, 404, "no such path");
            } else if (method.equals("POST") && path.size() > 0) {
                String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int status = store(path, field(form, "metadata"));
                respond(ex, status, status == 200 ? "stored" : "not SAML 2 metadata of the path's kind");
            } else if (method.equals("DELETE") && path.size() > 0) {
                Map<String, String> fed = federations.get(path.get(0));
                boolean found = fed != null && (path.size() == 1 ? federations.remove(path.get(0)) != null : fed.remove(path.get(1)) != null);
                respond(ex, found ? 200 : 404, found ? "deleted" : "not found");
            } else if (method.equals("GET") && path.size() == 2) {
                Map<String, String> fed = federations.get(path.get(0));
                String entity = fed == null ? null : fed.get(path.get(1));
                if (entity == null) {
                    respond(ex, 404, "not found");
                } else {
                    respond(ex, 200, answer(parse(entity)));
                }
            } else if (method.equals("GET")) {
                String fedName = path.isEmpty() ? null : path.get(0);
                if (fedName != null && !federations.containsKey(fedName)) {
                    respond(ex, 404, "not found");
                    return;
                }
                EntitiesDescriptor answer = new EntitiesDescriptorBuilder().buildObject();
                answer.setName(fedName);
                for (Map.Entry<String, Map<String, String>> fed : federations.entrySet()) {
                    if (fedName == null || fedName.equals(fed.getKey())) {
                        for (String entity : fed.getValue().values()) {
                            EntityDescriptor ed = parse(entity);
                            if (query == null || matches(ed, query)) {
                                answer.getEntityDescriptors().add(ed);
                            }
                        }
                    }
                }
                if (answer.getEntityDescriptors().isEmpty() && (fedName != null || query != null)) {
                    respond(ex, 404, "not found");
                } else {
                    respond(ex, 200, answer(answer));
                }
            } else {
                respond(ex, 405, "not supported");
            }
        } catch (Exception e) {
            log.error("cannot answer " + ex.getRequestURI() + ": " + e);
            respond(ex, 400, "cannot answer: " + e.getMessage());
        }
    }

    private int store(List<String> path, String metadata) throws Exception {
        XMLObject root = metadata == null ? null : unmarshaller.unmarshallMetaData(new StringBuffer(metadata));
        if (!(root instanceof EntityDescriptor && path.size() == 2 || root instanceof EntitiesDescriptor && path.size() == 1)) {
            return 400;
        }
        if (!federations.containsKey(path.get(0))) {
            federations.put(path.get(0), new LinkedHashMap<String, String>());
        }
        Map<String, String> fed = federations.get(path.get(0));
        if (path.size() == 2) {
            fed.put(path.get(1), metadata);
        } else {
            String prefix = "urn:geant:edugain:component:" + path.get(0) + ":";
            for (EntityDescriptor ed : ((EntitiesDescriptor) root).getEntityDescriptors()) {
                String id = ed.getEntityID();
                fed.put(id.startsWith(prefix) ? id.substring(prefix.length()) : id, XMLHelper.nodeToString(ed.getDOM()));
            }
        }
        return 200;
    }

    /** Whether a home locator pattern of the entity matches one of the name=value pairs. */
    private boolean matches(EntityDescriptor ed, String query) throws Exception {
        BEMetaData be = unmarshaller.mapToBEMetaData(ed);
        for (String pair : query.split("&")) {
            String name = URLDecoder.decode(pair.substring(0, Math.max(pair.indexOf('='), 0)), "UTF-8");
            String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
            for (HLPattern p : be.getHLPatterns()) {
                if (p.getHlType().equals(name) && ("regexp".equalsIgnoreCase(p.getMatchingAlgo())
                        ? value.matches(p.getValue()) : value.equals(p.getValue()))) {
                    return true;
                }
            }
        }
        return false;
    }

    private EntityDescriptor parse(String xml) throws Exception {
        return (EntityDescriptor) unmarshaller.unmarshallMetaData(new StringBuffer(xml));
    }

    private String answer(SignableSAMLObject root) throws Exception {
        if (signer != null && !root.isSigned()) {
            signer.sign(root);
        } else if (root.getDOM() == null) {
            Configuration.getMarshallerFactory().getMarshaller(root).marshall(root);
        }
        return XMLHelper.nodeToString(root.getDOM());
    }

    private static String field(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void respond(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 && body.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Starts the service: [port [base path]], by default 8080 and /mds. It signs its answers with
     * the key of the eduGAIN settings (-Dedugain.config=file) when they name one.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String base = args.length > 1 ? args[1] : "/mds";
        SAMLSigner signer = null;
        try {
            signer = new SAMLSigner();
        } catch (Exception ex) {
            System.out.println("answers are not signed: " + ex.getMessage());
        }
        MetaDataService service = new MetaDataService(port, base, signer);
        System.out.println("metadata service at " + service.getBaseUrl());
    }
}
