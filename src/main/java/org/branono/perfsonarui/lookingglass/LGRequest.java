/*
 * Builds looking-glass request messages as NMWG XML and sends them through an Axis call, reporting
 * the outcome to listeners. createRequest(IUserData, String) produces either a fixed
 * MetadataKeyRequest or a SetupDataRequest with one metadata/data pair per device named in the
 * "endpoint" query. Any other message type yields null. run sends the inherited requestMessage
 * with the configured timeout and fires completed and result events, or exception events. process
 * prints the response and then forwards it to the listener.
 */
package org.branono.perfsonarui.lookingglass;

import java.io.StringWriter;
import java.util.StringTokenizer;

import javax.xml.soap.SOAPEnvelope;

import org.apache.axis.Message;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.DOMOutputter;
import org.branono.perfsonarui.aa.AABranonoRequest;
import org.branono.perfsonarui.plugins.IBranonoResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.w3c.dom.Document;

public class LGRequest extends AABranonoRequest {

    /**
     * This namespace is used only for the endPoint element, under the "nmwgtopo" prefix; all other
     * elements use the inherited NMWG2 namespace.
     */
    private static String NMWG2TOPO = "http://ggf.org/ns/nmwg/topology/2.0/";

    public LGRequest() {
    }

    @Override
    public Document createRequest(IUserData uData, String messageType) throws Exception {
        Document doc = null;
        org.jdom.Document jdoc = null;

        // The MetadataKeyRequest ignores uData entirely. It always has one metadata element with
        // subject "server" and a single parameter "SES".
        if ("MetadataKeyRequest".equals(messageType)) {
            jdoc = new org.jdom.Document();
            Element msg = new Element("message", Namespace.getNamespace("nmwg", NMWG2));
            msg.setAttribute("id", "msg1");
            msg.setAttribute("type", messageType);

            Element metadata = new Element("metadata", Namespace.getNamespace("nmwg", NMWG2));
            metadata.setAttribute("id", "meta1");
            msg.addContent(metadata);

            Element subject = new Element("subject", Namespace.getNamespace("nmwg", NMWG2));
            subject.setAttribute("id", "server");
            metadata.addContent(subject);

            Element params = new Element("parameters", Namespace.getNamespace("nmwg", NMWG2));
            params.setAttribute("id", "params1");
            subject.addContent(params);

            Element param = new Element("parameter", Namespace.getNamespace("nmwg", NMWG2));
            param.setAttribute("id", "param1");
            param.setText("SES");
            params.addContent(param);

            Element data = new Element("data", Namespace.getNamespace("nmwg", NMWG2));
            data.setAttribute("id", "data1");
            // A data element is tied to its metadata by a metadataIdRef that equals the metadata
            // id, here meta1.
            data.setAttribute("metadataIdRef", "meta1");
            msg.addContent(data);

            jdoc.setRootElement(msg);

            DOMOutputter domout = new DOMOutputter();
            // The JDOM tree is converted to a W3C DOM Document because that is the method's return
            // type.
            doc = domout.output(jdoc);
        } else if ("SetupDataRequest".equals(messageType)) {
            jdoc = new org.jdom.Document();
            Element msg = new Element("message", Namespace.getNamespace("nmwg", NMWG2));
            msg.setAttribute("id", "msg1");
            msg.setAttribute("type", messageType);

            // StringTokenizer treats each character of "@@@" as a delimiter and skips empty
            // tokens, so "r1@@@r2" yields "r1" and "r2".
            String devices = uData.getQuery("endpoint");
            StringTokenizer tok = new StringTokenizer(devices, "@@@");
            // The counter numbers every element id per device: the first device gets meta1,
            // subject1, params1 and data1, the second gets meta2 and so on.
            int i = 1;
            while (tok.hasMoreTokens()) {
                String device = tok.nextToken();
                Element metadata = new Element("metadata", Namespace.getNamespace("nmwg", NMWG2));
                metadata.setAttribute("id", "meta" + i);

                Element subject = new Element("subject", Namespace.getNamespace("nmwg", NMWG2));
                subject.setAttribute("id", "subject" + i);

                Element endpoint = new Element("endPoint", Namespace.getNamespace("nmwgtopo", NMWG2TOPO));
                endpoint.setAttribute("type", "hostname");
                endpoint.setText(device);

                subject.addContent(endpoint);
                metadata.addContent(subject);

                Element params = new Element("parameters", Namespace.getNamespace("nmwg", NMWG2));
                params.setAttribute("id", "params" + i);

                // A parameter element is added only when the "parameters" query is non-empty.
                // Otherwise the parameters element is still added but stays empty.
                if (uData.getQuery("parameters") != null && !uData.getQuery("parameters").equals("")) {
                    Element param = new Element("parameter", Namespace.getNamespace("nmwg", NMWG2));
                    param.setAttribute("id", "param" + i);
                    param.setText(uData.getQuery("parameters"));
                    params.addContent(param);
                }

                metadata.addContent(params);

                Element eventType = new Element("eventType", Namespace.getNamespace("nmwg", NMWG2));
                // Every device's eventType carries the same selected command.
                eventType.setText(uData.getQuery("command"));

                metadata.addContent(eventType);

                Element data = new Element("data", Namespace.getNamespace("nmwg", NMWG2));
                data.setAttribute("id", "data" + i);
                // The post-increment happens after "meta" + i is built, so data2 still refers to
                // meta2 and the next device starts at 3.
                data.setAttribute("metadataIdRef", "meta" + (i++));

                // Each metadata element is followed directly by its data element, in device order.
                msg.addContent(metadata);
                msg.addContent(data);
            }

            jdoc.setRootElement(msg);

            DOMOutputter domout = new DOMOutputter();
            doc = domout.output(jdoc);

        }

        // The result is null for a message type other than the two handled above.
        return doc;
    }

    @Override
    public Document createRequest(MAEndpoint endpoint, MetaDataList query, String messageType) throws Exception {
        // This overload is not used for looking-glass requests and always returns null.
        return null;
    }

    public String getMessageNamespace() {
        return null;
    }

    public String[] getNamespaces() {
        return null;
    }

    public String getRequestType() {
        return "lg";
    }

    /**
     * Writes the serialized response to standard output and hands it to the listener.
     */
    public void process(IUserData uData, Document response, IBranonoResponse listener) throws Exception {
        System.out.print("[LGRequest] The response is:");
        StringWriter sw = new StringWriter();
        XMLSerializer ser = new XMLSerializer(sw, new OutputFormat(response));
        ser.serialize(response.getDocumentElement());
        String XMLStr = sw.toString();
        System.out.println(XMLStr);
        listener.process(this, uData, response);
    }

    /**
     * Sends the prepared request message and notifies the listeners about
     * the result or the exception.
     */
    public void run() {
        long startTime = System.currentTimeMillis();

        this.setInterrupted(false);
        Object resultObject = null;

        try {

            logger.debug("Sending request to\t" + getActive_endpoint());

            // The inherited timeout is applied to the call before each send.
            call.setTimeout(new Integer(timeout));

            // If prepareEnvelope yields an envelope, it is sent wrapped in an Axis Message;
            // otherwise requestMessage itself is passed as the single call argument.
            SOAPEnvelope envelope = prepareEnvelope(requestMessage);
            System.out.println("[LGRequest] requestMessage: " + requestMessage);
            if (envelope != null) {
                resultObject = call.invoke(new Message(envelope));
            } else {
                resultObject = call.invoke(new Object[]{requestMessage});
            }

            //Send notification, the result was received
            if (!isInterrupted()) {
                logger.debug("request completed");
                fireAxisCallCompleted(query);
                fireAxisCallResult(query, resultObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!isInterrupted()) {
                //Send notification, there was a call exception
                logger.error("request exception");
                // A batch of queries, when set, receives the exception instead of the single
                // query. Service time is then recorded whether or not the call failed, and queries
                // is cleared so the next run falls back to query.
                if (queries != null) {
                    fireAxisCallException(queries, e);
                } else {
                    fireAxisCallException(query, e);
                }
            }
        }

        //set service time
        query.setServiceTime(System.currentTimeMillis() - startTime);

        //cleanup
        queries = null;
    }
}
