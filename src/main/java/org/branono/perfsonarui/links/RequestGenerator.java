/*
 * Builds the XML text of two request messages for a measurement service: one asks for metadata
 * keys, and the other asks for utilization data over a time range for a list of interfaces. The
 * constructor picks the eventType strings once, from the schema's identifier, and both builder
 * methods insert them into their messages. The builders keep no other state, so they can be called
 * in any order and any number of times after construction.
 */
package org.branono.perfsonarui.links;

import java.util.ArrayList;
import java.util.Map;

import org.branono.perfsonarui.IBranonoSchema;

/**
 * Used by RequestMaker to generate requests in a specific format required by the
 * IBranonoSchema object given to this object at construction.
 *
 */
public class RequestGenerator {

    private IBranonoSchema schema;

    /**
     * eventType text placed in the utilization metadata of both messages; the constructor fixes
     * it.
     */
    private String utilization;
    /**
     * eventType text of the select metadata in utilization requests; the constructor fixes it.
     */
    private String select;

    public RequestGenerator(IBranonoSchema schema) {
        this.schema = schema;
        // The schema identifier is matched as an exact string. An unrecognized identifier still
        // yields working builders, but both eventType elements then carry the text
        // schema.unrecognized.
        if (schema.getSchema().equals("http://schemas.branono.net/2.0")) {
            utilization = "http://ggf.org/ns/nmwg/characteristic/utilization/2.0";
            select = "http://ggf.org/ns/nmwg/ops/select/2.0";
        } else if (schema.getSchema().equals("NMWG2v2_netutil")) {
            utilization = "utilization";
            utilization = "http://ggf.org/ns/nmwg/characteristic/utilization/2.0";
            select = "select";
        } else {
            utilization = "schema.unrecognized";
            select = "schema.unrecognized";
        }
    }

    /**
     * Returns one fixed message whose only varying part is the utilization eventType. The subject
     * holds an empty interface element, and the single data element points back at meta1.
     */
    public String metaDataKeyRequest() {
        String metaDataKeyRequest
                = "<nmwg:message id=\"1182343364\" type=\"MetadataKeyRequest\" "
                + "xmlns:netutil=\"http://ggf.org/ns/nmwg/characteristic/utilization/2.0/\" "
                + "xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\" "
                + "xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\" "
                + "xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\">\n"
                + "  <nmwg:metadata id=\"meta1\">\n"
                + "    <netutil:subject id=\"iusub1\">\n"
                + "      <nmwgt:interface/>\n"
                + "    </netutil:subject>\n"
                + "    <nmwg:eventType>" + utilization + "</nmwg:eventType>"
                + "\n"
                + "  </nmwg:metadata>"
                + "\n"
                + "  <nmwg:data id=\"data_1\" metadataIdRef=\"meta1\"/>"
                + "\n"
                + "</nmwg:message>";

        return metaDataKeyRequest;
    }

    public String utilizationRequest(ArrayList<Map<String, String>> metaSubjects, String startTime, String endTime, String consolidationFunction,
            String resolution) {
        StringBuffer utilizationRequest = new StringBuffer();

        utilizationRequest.append("<nmwg:message id=\"message1182345734\"" + " "
                + "type=\"SetupDataRequest\"" + "\n"
                + "     xmlns:netutil=\"http://ggf.org/ns/nmwg/characteristic/utilization/2.0/\"" + "\n"
                + "     xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\"" + "\n"
                + "     xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\"" + "\n"
                + "     xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\">" + "\n"
        );

        // Numbering starts at 1 and gives each interface its own set of ids. With two maps the
        // body is meta_1, meta2_1, data_1, then meta_2, meta2_2, data_2. An empty list yields only
        // the opening and closing message tags.
        int count = 1;
        for (Map<String, String> metaSubject : metaSubjects) {

            utilizationRequest.append("  " + "<nmwg:metadata id=\"meta_" + count + "\"" + " "
                    + "xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\">" + "\n"
                    + "    " + "<netutil:subject id=\"subject_" + count + "\"" + " "
                    + "xmlns:netutil=\"http://ggf.org/ns/nmwg/characteristic/utilization/2.0/\">" + "\n"
                    + "      " + "<nmwgt:interface" + " "
                    + "xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\">" + "\n"
            );

            // Each map entry becomes one child of the interface element, with the key as the
            // element name and the value as its text. Both are appended as they are, so each key
            // must be a valid XML name. Child order follows the map's iteration order.
            for (Map.Entry<String, String> subjectParam : metaSubject.entrySet()) {
                utilizationRequest.append("        " + "<nmwgt:" + subjectParam.getKey() + ">"
                        + subjectParam.getValue() + "</nmwgt:" + subjectParam.getKey() + ">" + "\n");
            }

            utilizationRequest.append("      " + "</nmwgt:interface>" + "\n"
                    + "    " + "</netutil:subject>" + "\n"
                    + "    " + "<nmwg:eventType>" + utilization + "</nmwg:eventType>" + "\n"
                    + "  " + "</nmwg:metadata>" + "\n"
            );

            // The second metadata selects from meta_N through metadataIdRef. It carries the same
            // start time, end time, consolidation function and resolution for every interface.
            utilizationRequest.append(
                    "  " + "<nmwg:metadata id=\"meta2_" + count + "\"" + " "
                    + "xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\">" + "\n"
                    + "    " + "<select:subject id=\"subject1_" + count + "\" metadataIdRef=\"meta_" + count + "\"" + " "
                    + "xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\"/>" + "\n"
                    + "    " + "<nmwg:eventType>" + select + "</nmwg:eventType>" + "\n"
                    + "    " + "<select:parameters id=\"param_" + count + "\"" + " "
                    + "xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\">" + "\n"
                    + "      " + "<nmwg:parameter name=\"startTime\">" + startTime + "</nmwg:parameter>" + "\n"
                    + "      " + "<nmwg:parameter name=\"endTime\">" + endTime + "</nmwg:parameter>" + "\n"
                    + "      " + "<nmwg:parameter name=\"consolidationFunction\">" + consolidationFunction + "</nmwg:parameter>" + "\n"
                    + "      " + "<nmwg:parameter name=\"resolution\">" + resolution + "</nmwg:parameter>" + "\n"
                    + "    " + "</select:parameters>" + "\n"
                    + "  " + "</nmwg:metadata>" + "\n"
            );

            // The data element references meta2_N, the select metadata, rather than the interface
            // metadata.
            utilizationRequest.append(
                    "  " + "<nmwg:data id=\"data_" + count + "\" metadataIdRef=\"meta2_" + count + "\"" + " "
                    + "xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\"/>" + "\n"
            );

            count++;
        }

        utilizationRequest.append("</nmwg:message>\n");

        return utilizationRequest.toString();
    }
}
