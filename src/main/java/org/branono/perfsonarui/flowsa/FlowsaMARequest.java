/*
 * Builds request XML for three query kinds: raw, statistical and top. Each builder loads an XML
 * template from the classpath and rewrites it from user data fields looked up by label, such as
 * "Routers", "Start Moment" and "Raw fields". All three replace the router list and the time
 * range. The raw builder also sets or drops the filter and aggregation rules and appends the
 * fields to show, while the top builder fills its own parameter set. The endpoint-based
 * createRequest and the namespace and request-type getters throw UnsupportedOperationException, so
 * only the user-data path builds documents; process passes reply documents on to a response
 * processor.
 */
package org.branono.perfsonarui.flowsa;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.branono.perfsonarui.AbstractMARequest;
import org.branono.perfsonarui.plugins.IBranonoResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FlowsaMARequest extends AbstractMARequest {

    /**
     * Z writes a numeric zone offset without a colon; Unix time 0 in a UTC default zone becomes
     * 1970-01-01T00:00:00+0000.
     */
    private static final String ISO8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    public FlowsaMARequest() {
    }

    @Override
    public Document createRequest(MAEndpoint endpoint, MetaDataList metaDataList, String messageType) throws Exception {
        throw new java.lang.UnsupportedOperationException("Uninplemented");
    }

    public Document createRequest(IUserData userData, String messageType) throws Exception {
        Document doc = null;

        // The query kind comes from the user data field labelled "Query" and picks the template
        // that gets rewritten.
        String typeString = userData.getQuery("Query");
        FlowsaMAUserData.QueryType type = FlowsaMAUserData.QueryType.get(typeString);
        switch (type) {
            case RAW:
                logger.debug("Creating raw request.");
                doc = createRawRequest(userData);
                break;
            case STATISTICAL:
                logger.debug("Creating statistics request.");
                doc = createStatRequest(userData);
                break;
            case TOP:
                logger.debug("Creating top request.");
                doc = createTopRequest(userData);
                break;
            // Any other kind is only logged, and the method returns a null document.
            default :
                logger.error("Querytype not supported: " + type + ".");
        }
        return doc;
    }

    protected Document createRawRequest(IUserData userData) {
        // Resolved through the class loader, so the path is taken from the classpath root and has
        // no leading slash.
        String inputFile = "org/branono/perfsonarui/flowsa/raw.xml";
        // parseXmlFile returns null when the template cannot be parsed.
        Document doc = parseXmlFile(inputFile);

        // Replace Router values
        replaceRouters(doc, userData);
        replaceGenericParameters(doc, userData);
        replaceFilterAndAggregationRule(doc, userData);
        // Field parameters are appended after the rule parameters have been set or removed.
        addParameters(doc, userData);

        // Only the raw document is normalized; this merges adjacent text nodes left behind by the
        // edits.
        doc.normalize();
        return doc;
    }

    protected Document createStatRequest(IUserData userData) {
        String inputFile = "org/branono/perfsonarui/flowsa/stat.xml";
        Document doc = parseXmlFile(inputFile);

        // Replace Router values
        replaceRouters(doc, userData);
        // Statistical requests need only the routers and the time range; the other template
        // parameters are sent as they are.
        replaceGenericParameters(doc, userData);

        return doc;
    }

    protected Document createTopRequest(IUserData userData) {
        String inputFile = "org/branono/perfsonarui/flowsa/top.xml";
        Document doc = parseXmlFile(inputFile);

        // Replace Router values
        replaceRouters(doc, userData);
        replaceGenericParameters(doc, userData);

        
        // Top specific
        NodeList nodes = doc.getElementsByTagName("nmwg:parameter");
        Element toBeRemovedAggregation = null;
        Element toBeRemovedFilter = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            Element nop = (Element) nodes.item(i);
            String nameAtr = nop.getAttribute("name");
            if (nameAtr.equals("aggregationRule")) {
                String v = userData.getQuery("Top Aggregation rule");
                // A missing, empty or "N/A" rule drops the whole parameter from the request
                // instead of sending an empty rule.
                if (v == null || v.equals("") || v.equals("N/A")) {
                    toBeRemovedAggregation = nop;
                } else {
                    // The value replaces the text of the parameter's first child, so the template
                    // must give each of these parameters a child node.
                    nop.getFirstChild().setTextContent(v);
                }
            } else if (nameAtr.equals("filterRule")) {
                String v = userData.getQuery("Top Filter rule");
                if (v == null || v.equals("") || v.equals("N/A")) {
                    toBeRemovedFilter = nop;
                } else {
                    nop.getFirstChild().setTextContent(v);
                }
                
            } else if (nameAtr.equals("topStatistic")) {
                nop.getFirstChild().setTextContent(userData.getQuery("Top fields"));
            } else if (nameAtr.equals("orderBy")) {
                nop.getFirstChild().setTextContent(userData.getQuery("Top Order by"));
            } else if (nameAtr.equals("splitProtocol")) {
                nop.getFirstChild().setTextContent(userData.getQuery("Top Group Transport ports"));
            } else if (nameAtr.equals("topN")) {
                nop.getFirstChild().setTextContent(userData.getQuery("Top Numbers"));
            }  else if (nameAtr.equals("filterRule")) {
                nop.getFirstChild().setTextContent(userData.getQuery("Top Filter rule"));
            } else if (nameAtr.equals("aggregationRule")) {
                nop.getFirstChild().setTextContent(userData.getQuery("Top Aggregation rule"));
            }
        }
        // Only the last matching element is remembered, so if the template held two
        // aggregationRule parameters only one would be removed.
        if (toBeRemovedAggregation != null) {
            toBeRemovedAggregation.getParentNode().removeChild(toBeRemovedAggregation);
        }
        if (toBeRemovedFilter != null) {
            toBeRemovedFilter.getParentNode().removeChild(toBeRemovedFilter);
        }

        return doc;
    }

    @Override
    public String getMessageNamespace() {
        throw new java.lang.UnsupportedOperationException("Uninplemented");
    }

    @Override
    public String[] getNamespaces() {
        throw new java.lang.UnsupportedOperationException("Uninplemented");
    }

    @Override
    public String getRequestType() {
        throw new java.lang.UnsupportedOperationException("Uninplemented");
    }

    public void process(IUserData userData, Document doc, IBranonoResponse processor) throws Exception {
        logger.debug(doc);
        // The request passes itself so the processor knows which request produced the document.
        processor.process(this, userData, doc);
    }

    /**
     * Works like the top builder's rule handling but reads the "Raw" labels, and the removals are
     * deferred for the same live-list reason.
     */
    private void replaceFilterAndAggregationRule(Document doc, IUserData userData) {
        // Raw specific
        NodeList nodes = doc.getElementsByTagName("nmwg:parameter");
        Element toBeRemovedAggregation = null;
        Element toBeRemovedFilter = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            Element nop = (Element) nodes.item(i);
            String nameAtr = nop.getAttribute("name");
            if (nameAtr.equals("aggregationRule")) {
                String v = userData.getQuery("Raw Aggregation rule");
                if (v == null || v.equals("") || v.equals("N/A")) {
                    toBeRemovedAggregation = nop;
                } else {
                    nop.getFirstChild().setTextContent(v);
                }
            } else if (nameAtr.equals("filterRule")) {
                String v = userData.getQuery("Raw Filter rule");
                if (v == null || v.equals("") || v.equals("N/A")) {
                    toBeRemovedFilter = nop;
                } else {
                    nop.getFirstChild().setTextContent(v);
                }

            }

        }
        if (toBeRemovedAggregation != null) {
            toBeRemovedAggregation.getParentNode().removeChild(toBeRemovedAggregation);
        }
        if (toBeRemovedFilter != null) {
            toBeRemovedFilter.getParentNode().removeChild(toBeRemovedFilter);
        }
    }

    private void replaceGenericParameters(Document doc, IUserData userData) {
        
        // A non-numeric Start or End Moment is logged and swallowed. If the start time was already
        // written when the end time fails, the document keeps the new start and the template's
        // end.
        try {
            replaceSubjectTimeRange(doc, userData);
        } catch (NumberFormatException e) {
            logger.fatal("internal error can't parse UNIXtime");
        }
    }

    private void replaceRouters(Document doc, IUserData userData) {

        // Only the first network element is used, and all of its children are removed, including
        // whitespace text, before the routers are added.
        Node network = doc.getElementsByTagName("nmwgtopo3:network").item(0);
        // clearing children
        while (network.getChildNodes().getLength() > 0) {
            network.removeChild(network.getFirstChild());
        }

        int routerid = 1;
        // Split on single spaces: "r1 r2" gives router1 and router2, while "r1  r2" gives three
        // nodes, with router2 holding an empty host name.
        String[] routers = userData.getQuery("Routers").split(" ");
        for (int i = 0; i < routers.length; i++) {
            String router = routers[i];
            // Created with the topology namespace and a local name only, without the prefix used
            // in the template.
            Element routerNode = doc.createElementNS("http://ggf.org/ns/nmwg/topology/base/3.0/", "node");
            routerNode.setAttribute("id", "router" + routerid);
            Element routerSubNode = doc.createElementNS("http://ggf.org/ns/nmwg/topology/base/3.0/", "hostName");
            routerSubNode.appendChild(doc.createTextNode(router));
            routerNode.appendChild(routerSubNode);
            network.appendChild(routerNode);
            routerid++;
        }

    }

    private void replaceSubjectTimeRange(Document doc, IUserData userData) throws NumberFormatException {
        NodeList nodes = doc.getElementsByTagName("nmwg:parameter");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element nop = (Element) nodes.item(i);
            String nameAtr = nop.getAttribute("name");
            final DateFormat ISO8601 = new SimpleDateFormat(ISO8601_PATTERN);
            if (nameAtr.equals("startTime")) {
                // Moments are Unix seconds and are multiplied by 1000 for Date: 1200000000 becomes
                // 1200000000000 ms, formatted in the default time zone.
                long time = Long.parseLong(userData.getQuery("Start Moment"));
                // The first nmtm:time inside the parameter receives the formatted instant as its
                // value attribute.
                Element startNode = (Element) nop.getElementsByTagName("nmtm:time").item(0);
                startNode.setAttribute("value", ISO8601.format(new Date(time * 1000)));
            } else if (nameAtr.equals("endTime")) {
                long time = Long.parseLong(userData.getQuery("End Moment"));
                Element endNode = (Element) nop.getElementsByTagName("nmtm:time").item(0);
                endNode.setAttribute("value", ISO8601.format(new Date(time * 1000)));
            }
        }
    }

    private void addParameters(Document doc, IUserData userData) {
        Node parameters = doc.getElementsByTagName("flow:parameters").item(0);

        // Each space-separated name becomes an empty parameter element, so "a b" adds showFielda
        // and showFieldb to the first flow:parameters element.
        String[] fields = userData.getQuery("Raw fields").split(" ");
        for (String field : fields) {
            Element fieldNode = doc.createElementNS("http://ggf.org/ns/nmwg/base/2.0/", "parameter");
            fieldNode.setAttribute("name", "showField" + field);
            parameters.appendChild(fieldNode);
        }
    }

    private Document parseXmlFile(String inputFile) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives parsed elements namespace URIs, in the same form as the nodes
        // added later with createElementNS.
        documentBuilderFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder;
        Document doc = null;
        // A missing resource gives a null stream, which DocumentBuilder.parse rejects with
        // IllegalArgumentException; that exception is not caught below and propagates.
        InputStream is = getClass().getClassLoader().getResourceAsStream(inputFile);
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            doc = documentBuilder.parse(is);
        } catch (SAXException ex) {
            logger.error("cannot parse template", ex);
        } catch (IOException ex) {
            logger.error("cannot parse template", ex);
        } catch (ParserConfigurationException ex) {
            logger.error("cannot parse template", ex);
        }

        return doc;
    }
}
