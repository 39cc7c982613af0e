/*
 * Turns a reply document into results stored on the FlowsaMAUserData given at construction.
 * process looks at the first nmwg:eventType: a value starting with "error." produces a warning
 * dialog on the Swing event thread. Otherwise the "Query" value of the passed user data chooses
 * the handler. Raw and top replies become tables, with the header taken from the attribute names
 * of the first datum and one row per datum, and time columns turned from Unix seconds into display
 * strings. Statistical replies read named attributes and a time range from the first datum. Each
 * handler pushes a Query pairing a Question label with its result onto the stored user data.
 */
package org.branono.perfsonarui.flowsa;

import java.awt.EventQueue;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.branono.perfsonarui.AbstractBranonoResponse;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.BranonoResponseEvent;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IUserData;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FlowsaMAResponse extends AbstractBranonoResponse {

    private static final String ISO8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * Results are always pushed here, even though process reads the query kind from its uData
     * argument.
     */
    protected FlowsaMAUserData userData;

    public FlowsaMAResponse(FlowsaMAUserData userData) {
        this.userData = userData;
    }

    public synchronized void callException(BranonoResponseEvent e) {
        logger.debug("response.callException");
        // On failure the exception text is stored as the document response, so the user data holds
        // a message instead of a result.
        userData.setResponse(AbstractUserData.DOCUMENT_RESPONSE, e.getException().toString());
        logger.error(e.getException());
    }

    public void process(IBranonoRequest request, IUserData uData, Document doc) throws Exception {
        final NodeList eventTypes = doc.getElementsByTagName("nmwg:eventType");
        final NodeList data = doc.getElementsByTagName("nmwg:data");
        // Only the first event type is checked, and a reply without one takes the data path.
        if (eventTypes.item(0) != null && eventTypes.item(0).getTextContent().startsWith("error.")) {
            // invokeLater runs the dialog on the event dispatch thread, where Swing component work
            // belongs; the NodeLists are final so the anonymous class can read them.
            EventQueue.invokeLater(new Runnable() {
                @SuppressWarnings("static-access")
				public void run() {

                    // The text of the first child of the first data element is preferred; the
                    // event type string is shown only when that child is absent.
                    if (data.item(0) == null || data.item(0).getChildNodes().item(0) == null) {
                        JOptionPane.showMessageDialog(null, "result was: " + eventTypes.item(0).getTextContent(), "Result", JOptionPane.WARNING_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(null, data.item(0).getChildNodes().item(0).getTextContent(), "Result", JOptionPane.WARNING_MESSAGE);

                    }
                }
            });
        } else {
            // A reply without a data element is logged, and nothing is pushed to the user data.
            if (data.item(0) == null) {
                logger.error("no data element");
                return;
            }
            NodeList datums = data.item(0).getChildNodes();
            FlowsaMAUserData.QueryType type = FlowsaMAUserData.QueryType.get(uData.getQuery("Query"));
            if (type == null) {
                logger.error("unkown type");
                return;
            }
            switch (type) {
                case RAW:
                    handleRawResponse(datums);
                    break;
                case STATISTICAL:
                    handleStatisticalResponse(datums);
                    break;
                case TOP:
                    handleTopResponse(datums);
                    break;
                default:
                    logger.error("unkown type!");
            }
        }

    }

    private void handleTopResponse(NodeList datums) {
        // The header keeps null placeholders at this point so extractData can match columns by
        // attribute index. stripNullValues changes headerList in place, so it must run after
        // extractData.
        List<String> headerList = getHeader(datums);
        String[][] data = extractData(datums, headerList);
        String[] header = stripNullValues(headerList);
        decorate(header, data);
        userData.pushQuery(new Query(new Question("Top query"), new TopData(header, data)));
    }

    private void handleStatisticalResponse(NodeList datums) {
        Node datum = datums.item(0);
        // Only the first datum is read, and any attribute it lacks is stored as null.
        if (datum == null) {
            logger.error("No Datum item");
            return;
        }
        NamedNodeMap attributes = datum.getAttributes();
        Statistics result = new Statistics();
        result.setBytes(getAttribute(attributes, "bytes"));
        result.setBytesIcmp(getAttribute(attributes, "bytesIcmp"));
        result.setBytesOther(getAttribute(attributes, "bytesOther"));
        result.setBytesTcp(getAttribute(attributes, "bytesTcp"));
        result.setBytesUdp(getAttribute(attributes, "bytesUdp"));
        result.setFirst(getAttribute(attributes, "first"));
        result.setFlows(getAttribute(attributes, "flows"));
        result.setFlowsIcmp(getAttribute(attributes, "flowsIcmp"));
        result.setFlowsOther(getAttribute(attributes, "flowsOther"));
        result.setFlowsTcp(getAttribute(attributes, "flowsTcp"));
        result.setFlowsUdp(getAttribute(attributes, "flowsUdp"));
        result.setLast(getAttribute(attributes, "last"));
        result.setMsecFirst(getAttribute(attributes, "msecFirst"));
        result.setMsecLast(getAttribute(attributes, "msecLast"));
        result.setPackets(getAttribute(attributes, "packets"));
        result.setPacketsIcmp(getAttribute(attributes, "packetsIcmp"));
        result.setPacketsTcp(getAttribute(attributes, "packetsTcp"));
        result.setPacketsUdp(getAttribute(attributes, "packetsUdp"));
        result.setPacketsOther(getAttribute(attributes, "packetsOther"));
        result.setSequenceFailures(getAttribute(attributes, "sequenceFailures"));
        NodeList childeren = datum.getChildNodes();
        Node child = null;
        // Looping until item returns null covers the same range as a length bound. If several time
        // children exist, the last one sets the range.
        for (int index = 0; (child = childeren.item(index)) != null; index++) {
            if ("time".equals(child.getLocalName())) {
                result.setRange(extractRange(child));
            }
        }
        userData.pushQuery(new Query(new Question("Statistics query"), result));
    }

    private org.branono.perfsonarui.plugins.TimeRange extractRange(Node timeNode) {
        NodeList nodes = timeNode.getChildNodes();
        String start = null;
        String end = null;
        Node node = null;
        // The start and end instants are read from the value attributes of the child elements
        // named start and end.
        for (int index = 0; (node = nodes.item(index)) != null; index++) {
            if ("start".equals(node.getLocalName())) {
                start = getAttribute(node.getAttributes(), "value");
            }
            if ("end".equals(node.getLocalName())) {
                end = getAttribute(node.getAttributes(), "value");
            }
        }
        DateFormat iso = new SimpleDateFormat(ISO8601_PATTERN);
        try {
            // Both values must match the request's pattern, for example 2008-01-10T12:00:00+0100.
            // If either fails to parse, the range is logged and null is returned.
            return new org.branono.perfsonarui.plugins.TimeRange(iso.parse(start), iso.parse(end));
        } catch (ParseException e) {
            logger.error("can't parse range");
            return null;
        }
    }

    private void handleRawResponse(NodeList datums) {
        List<String> headerList = getHeader(datums);
        String[][] data = extractData(datums, headerList);
        String[] header = stripNullValues(headerList);
        decorate(header, data);
        userData.pushQuery(new Query(new Question("Raw query"), new FlowData(header, data)));
    }

    /**
     * Only the four first-seen and last-seen columns are rewritten, matched ignoring case. With no
     * datums the header is empty, so the loop never reads the null data array.
     */
    private void decorate(String[] header, String[][] data) {
        for (int column = 0; column < header.length; column++) {
            if (header[column].equalsIgnoreCase("timeFirstSeen")
                    || header[column].equalsIgnoreCase("timeLastSeen")
                    || header[column].equalsIgnoreCase("dateFirstSeen")
                    || header[column].equalsIgnoreCase("dateLastSeen")) {
                for (int row = 0; row < data.length; row++) {
                    data[row][column] = parseUnixToHuman(data[row][column]);
                }
            }
        }
    }

    /**
     * Removes the xmlns placeholders from the caller's list itself, then copies what is left into
     * an array whose order matches the compacted data columns.
     */
    private String[] stripNullValues(List<String> headerList) {
        Iterator<String> iterator = headerList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == null) {
                iterator.remove();
            }
        }
        return headerList.toArray(new String[headerList.size()]);
    }

    /**
     * The array is sized once from the first datum: one row per child node, and as many columns as
     * that datum has attributes minus the null header entries. For attributes xmlns:nmwg, bytes
     * and flows, the header is [null, bytes, flows] and each row gets 2 columns. Later datums must
     * have no more attributes than the first, because headerList.get(i) is indexed by attribute
     * position. The array stays null when there are no datums.
     */
    private String[][] extractData(NodeList datums, List<String> headerList) {
        String[][] data = null;
        Node datum;
        int column;
        for (int row = 0; (datum = datums.item(row)) != null; row++) {
            NamedNodeMap attributes = datum.getAttributes();
            if (data == null) {
                data = new String[datums.getLength()][attributes.getLength() - countNullEntries(headerList)];
            }
            column = 0;
            Node attribute;
            for (int i = 0; (attribute = attributes.item(i)) != null; i++) {
                if (headerList.get(i) != null) {
                    data[row][column] = attribute.getNodeValue();
                    column++;
                }
            }
        }
        return data;
    }

    private int countNullEntries(Collection<? extends Object> list) {
        int i = 0;
        for (Object entry : list) {
            if (entry == null) {
                i++;
            }
        }
        return i;
    }

    private List<String> getHeader(NodeList datums) {
        // Each attribute of the first datum adds one entry, so the list's positions line up with
        // attribute indexes.
        ArrayList<String> header = new ArrayList<String>(20);
        Node datum;
        if ((datum = datums.item(0)) != null) {
            NamedNodeMap attributes = datum.getAttributes();
            Node attribute;
            for (int column = 0; (attribute = attributes.item(column)) != null; column++) {
                String value = attribute.getNodeName();
                // Namespace declarations stay in the list as nulls rather than being skipped,
                // which keeps later names at their attribute positions.
                if (value.startsWith("xmlns")) {
                    value = null;
                }
                header.add(value);
            }
        }
        header.trimToSize();
        return header;
    }

    /**
     * Values are Unix seconds: 1200000000 becomes a short date and time in the default locale and
     * zone. A null or non-numeric value makes parseLong throw NumberFormatException, and the cell
     * becomes "error".
     */
    private String parseUnixToHuman(String value) {
        long time = 0;
        try {
            time = Long.parseLong(value);
        } catch (NumberFormatException e) {
            return "error";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000);
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(cal.getTime());
    }

    /**
     * Returns null when the attribute is absent, so statistics fields missing from the reply stay
     * null.
     */
    private String getAttribute(NamedNodeMap attributes, String name) {
        Node value = attributes.getNamedItem(name);
        return value == null ? null : value.getNodeValue();
    }
}
