/*
 * Turns response XML into plain Java values: a metadata key reply becomes a list of interface
 * parameter maps, and a setup data reply becomes a set of time/value series for charting. Both
 * parsers build a JDOM document with a builder that skips external entities and DTDs, then walk it
 * by element local name, so namespace prefixes are ignored. Errors are swallowed, and each parser
 * returns whatever it had gathered when parsing stopped. The utilization parser also shows a
 * dialog for document-level failures.
 */
package org.branono.perfsonarui.links;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.branono.perfsonarui.IBranonoSchema;

/**
 * Parses a response given a specific IBranonoSchema object given to this object
 * at construction.
 *
 */
public class ResponseParser {

    private IBranonoSchema schema;

    public ResponseParser(IBranonoSchema schema) {
        this.schema = schema;
        if (schema.getSchema().equals("http://schemas.branono.net/2.0")) {

        } else if (schema.getSchema().equals("NMWG2v2_netutil")) {

        } else {

        }
    }

    // Responses come from remote services, so external entities and DTDs are not loaded
    private SAXBuilder createBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    /**
     * Each metadata child of the root yields one map from the names of the interface element's
     * children to their texts. For example, ifAddress and direction children give a map with those
     * two keys. A repeated child name keeps the last text.
     */
    public ArrayList<Map<String, String>> parseMetadataKeyRequest(String response) {
        ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();

        // Any exception, such as malformed XML or a metadata without a subject or interface, ends
        // parsing. Maps added before the exception are still returned.
        try {
            SAXBuilder builder = createBuilder();

            Document doc = builder.build(new StringReader(response));
            Element root = doc.getRootElement();

            ArrayList<Element> subjectList = this.getChildrenByLocalName(root, "metadata");
            for (int i = 0; i < subjectList.size(); i++) {
                Element subject = getChildByLocalName(subjectList.get(i), "subject");
                Element interfaceElement = getChildByLocalName(subject, "interface");

                Map<String, String> interfaceParameters = new HashMap<String, String>();
                ArrayList<Element> parameters = getChildrenByLocalName(interfaceElement, "*");
                for (int j = 0; j < parameters.size(); j++) {
                    Element parameter = parameters.get(j);
                    interfaceParameters.put(parameter.getName(), parameter.getText());
                }

                result.add(interfaceParameters);
            }

        } catch (Exception e) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(baos));
        }

        return result;
    }

    public XYDataset parseUtilizationRequest(String response) {
        XYSeriesCollection result = new XYSeriesCollection();

        try {
            SAXBuilder builder = createBuilder();

            Document doc = builder.build(new StringReader(response));
            // Metadata elements are indexed by id so that each data element can find its interface
            // through metadataIdRef. A metadata without an id attribute throws and ends the whole
            // parse.
            Map<String, Element> idToMetadataMap = new HashMap<String, Element>();

            ArrayList<Element> metadataList = getChildrenByLocalName(doc.getRootElement(), "metadata");
            for (int i = 0; i < metadataList.size(); i++) {
                Element metadata = metadataList.get(i);
                idToMetadataMap.put(metadata.getAttribute("id").getValue(), metadata);
            }

            ArrayList<Element> dataList = getChildrenByLocalName(doc.getRootElement(), "data");
            for (int i = 0; i < dataList.size(); i++) {
                try {
                    Element data = dataList.get(i);

                    String metadataIdRef = data.getAttribute("metadataIdRef").getValue();

                    Element metadata = idToMetadataMap.get(metadataIdRef);
                    Element subject = getChildByLocalName(metadata, "subject");
                    Element interfaceElement = getChildByLocalName(subject, "interface");
                    String address = getChildByLocalName(interfaceElement, "ifAddress").getText();
                    String direction = getChildByLocalName(interfaceElement, "direction").getText();

                    String seriesName = address + " " + direction;
                    XYSeries series = new XYSeries(seriesName);

                    ArrayList<Element> datumList = getChildrenByLocalName(data, "datum");
                    for (int j = 0; j < datumList.size(); j++) {
                        Element datum = datumList.get(j);

                        // timeValue becomes x and value becomes y. A value of nan, in any letter
                        // case, drops only that point.
                        double time = Double.parseDouble(
                                datum.getAttribute("timeValue").getValue());

                        if(datum.getAttribute("value").getValue().equalsIgnoreCase("nan"))
                            continue;

                        double value = Double.parseDouble(
                                datum.getAttribute("value").getValue());

                        String valueUnits = datum.getAttribute("valueUnits").getValue();

                        series.add(time, value);
                    }

                    result.addSeries(series);
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            // Reached for document-level failures such as malformed XML. The dialog shows the
            // exception and the raw response, and the series added so far are still returned.
            JOptionPane.showMessageDialog(null,
                    "Setup Data Request Parsing Error\n\n"
                    + e + "\n" + response);
        }

        return result;
    }

    /**
     * Returns the first child whose local name matches, or null when none does; the namespace
     * itself is not checked.
     */
    private Element getChildByLocalName(Element parent, String localName) {
        List<Element> children = parent.getChildren();

        Iterator<Element> i = children.iterator();
        while (i.hasNext()) {
            Element child = i.next();
            if(child.getName().equals(localName)) {
                return child;
            }
        }

        return null;
    }

    /**
     * Collects matching children in document order; the name * matches every child.
     */
    private ArrayList<Element> getChildrenByLocalName(Element parent, String localName) {
        ArrayList<Element> result = new ArrayList<Element>();

        List<Element> children = parent.getChildren();

        Iterator<Element> i = children.iterator();
        while (i.hasNext()) {
            Element child = i.next();
            if(child.getName().equals(localName)
                    || localName.equals("*")) {
                result.add(child);
            }
        }

        return result;
    }
}
