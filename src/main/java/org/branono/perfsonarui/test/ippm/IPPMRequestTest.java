/*
 * Unit tests for IPPM request building and response parsing, each check run against fixed example
 * data. The overridden factory and fixture methods supply the base test class with a request, XML
 * responses, a metadata list, a time-value holder and user-data queries, together with the XML
 * each query is expected to produce. The base class's metadatalist and timeValuePairs fields are
 * then checked: the parsed metadata keys are sorted and searched by endpoint-pair attributes, and
 * the parsed setup data is checked by point count and by the attributes copied into its user data.
 * testippmChart feeds parsed data into a chart panel and shows it in a dialog.
 */
package org.branono.perfsonarui.test.ippm;

import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.ResponseData;
import org.branono.perfsonarui.ippm.IPPMMetaDataList;
import org.branono.perfsonarui.ippm.IPPMPairComparator;
import org.branono.perfsonarui.ippm.IPPMBranonoModel;
import org.branono.perfsonarui.ippm.IPPMRequest;
import org.branono.perfsonarui.ippm.IPPMUserData;
import org.branono.perfsonarui.ippm.ui.panels.IPPMResponseChartPanel;
import org.branono.perfsonarui.plugins.IBranonoTab;
import org.branono.perfsonarui.plugins.ITimeValueResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MAEndpointList;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.branono.perfsonarui.test.AbstractRequestTest;
import org.branono.perfsonarui.ui.panels.BranonoTimeSeries;
import org.branono.perfsonarui.ui.panels.BranonoTimeSeriesDataset;
import org.w3c.dom.Document;

public class IPPMRequestTest extends AbstractRequestTest<IPPMRequest> {
    /**
     * Comma-separated endpoint descriptor given to MAEndpoint as it stands; both user-data
     * builders and testippmChart point at it.
     */
    static String HadesURL="GEANT,http://ma-alpha.example:8090/services/MA/HADES/GEANT,ippm,,ippm_aggregated,ippm_aggregated";
    static String RIPEURL="RIPE,http://ma-beta.example:8090/gandalf/Hades/branoNo/MA,ippm,,ripe,ripe";
    protected IPPMRequest createRequest() throws Exception {
        return new IPPMRequest(0);
    }

    @Override
    protected Document getExampleMetadataResponse() throws Exception {
        return docFromFile("org/branono/perfsonarui/test/ippm/MDKResponse.xml");
    }

    @Override
    protected Document getExampleSetupdataResponse() throws Exception {
        return docFromFile("org/branono/perfsonarui/test/ippm/SDResponse.xml");
    }

    @Override
    protected MetaDataList createMetadataList() throws Exception {
        // The IPPMPairComparator here orders the entries the same way as the one
        // testParseMetadataResponse sorts and searches with.
        return new IPPMMetaDataList(new IPPMPairComparator());
    }


    @Override
    protected ITimeValueResponse createTimeValueObject() throws Exception {
        return new ResponseData();
    }

    @Override
    protected IUserData getData4MetadataRequest() {
        AbstractUserData udata=new IPPMUserData();
        // The eventType and time window must match the parameters in getExampleMetadataRequest;
        // the window ends 86400 after it starts.
        udata.setQuery("eventType", "ippm_aggregated");
        udata.setQuery("startTime", "1208296800");
        udata.setQuery("endTime", "1208383200");
        udata.setEndpoint(new MAEndpoint(HadesURL));
        return udata;
    }

    /**
     * Expected XML for the query from getData4MetadataRequest: startTime and endTime appear as
     * select parameters, and the endPointPair is empty because the query names no src or dst.
     */
    protected String getExampleMetadataRequest() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<nmwg:message xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\" id=\"id1\" type=\"MetadataKeyRequest\">\n" +
        "  <nmwg:metadata id=\"meta1\">\n" +
        "    <nmwg:eventType>http://ggf.org/ns/nmwg/tools/hades/</nmwg:eventType>\n" +
        "    <hades:subject xmlns:hades=\"http://ggf.org/ns/nmwg/tools/hades/\" id=\"subject1\">\n" +
        "      <nmwgt:endPointPair xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\"/>\n" +
        "    </hades:subject>\n" +
        "  </nmwg:metadata>\n" +
        "  <nmwg:metadata id=\"meta2\" metadataIdRef=\"meta1\">\n" +
        "    <select:subject\n" +
        "      xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\" id=\"subject2\"/>\n" +
        "    <select:parameters\n" +
        "      xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\" id=\"param1\">\n" +
        "      <nmwg:parameter name=\"startTime\">1208296800</nmwg:parameter>\n" +
        "      <nmwg:parameter name=\"endTime\">1208383200</nmwg:parameter>\n" +
        "    </select:parameters>\n" +
        "    <nmwg:eventType>http://ggf.org/ns/nmwg/ops/select/</nmwg:eventType>\n" +
        "  </nmwg:metadata>\n" +
        "  <nmwg:data id=\"data1\" metadataIdRef=\"meta2\"/>\n" +
        "</nmwg:message>\n";
    }


    @Override
    protected IUserData getData4SetupdataRequest() {
        AbstractUserData udata=new IPPMUserData();
        // src, dst and mid must stay equal to the src, dst and mid values in
        // getExampleSetupdataRequest.
        udata.setQuery("dst", "Amsterdam_SURFnet");
        udata.setQuery("src", "Ljubljana_ARNES");
        udata.setQuery("eventType", "ippm_aggregated");
        udata.setQuery("mid", "6461");
        udata.setQuery("startTime", "1208296800");
        udata.setQuery("endTime", "1208383200");
        udata.setEndpoint(new MAEndpoint(HadesURL));
        return udata;
    }

    @Override
    protected String getExampleSetupdataRequest() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<nmwg:message xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\" id=\"id\" type=\"SetupDataRequest\">\n" +
        "  <nmwg:metadata id=\"meta1\">\n" +
        "    <hades:subject xmlns:hades=\"http://ggf.org/ns/nmwg/tools/hades/\" id=\"subject1\">\n" +
        "      <nmwgt:endPointPair xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\">\n" +
        "        <nmwgt:src type=\"IFname\" value=\"Ljubljana_ARNES\"/>\n" +
        "        <nmwgt:dst type=\"IFname\" value=\"Amsterdam_SURFnet\"/>\n" +
        "      </nmwgt:endPointPair>\n" +
        "    </hades:subject>\n" +
        "    <hades:parameters xmlns:hades=\"http://ggf.org/ns/nmwg/tools/hades/\" id=\"params1\">\n" +
        "      <nmwg:parameter name=\"mid\" value=\"6461\"/>\n" +
        "    </hades:parameters>\n" +
        "    <nmwg:eventType>http://ggf.org/ns/nmwg/tools/hades/</nmwg:eventType>\n" +
        "  </nmwg:metadata>\n" +
        "  <nmwg:metadata id=\"meta2\">\n" +
        "    <select:subject\n" +
        "      xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\"\n" +
        "      id=\"subject2\" metadataIdRef=\"meta1\"/>\n" +
        "    <nmwg:eventType>http://ggf.org/ns/nmwg/ops/select/</nmwg:eventType>\n" +
        "    <select:parameters\n" +
        "      xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\" id=\"param2\">\n" +
        "      <nmwg:parameter name=\"startTime\">1208296800</nmwg:parameter>\n" +
        "      <nmwg:parameter name=\"endTime\">1208383200</nmwg:parameter>\n" +
        "    </select:parameters>\n" +
        "  </nmwg:metadata>\n" +
        "  <nmwg:data id=\"data1\" metadataIdRef=\"meta2\"/>\n" +
        "</nmwg:message>\n";
    }

    @Override
    public void testParseMetadataResponse() throws Exception {
        super.testParseMetadataResponse();
        // Order of attribute names must match the columns of every row in pairs, because column i
        // is stored under params[i].
        String[] params={"src","groupsize","interval","mid","precedence","receiver_ip","dst","sender_ip","packetsize"};
        // Six parsed keys, one per row of pairs below.
        assertEquals(6, metadatalist.size());
        List<?extends IUserData> l = metadatalist.getList();
        IPPMPairComparator c = new IPPMPairComparator();
        // Collections.binarySearch only gives defined results on a list sorted by the same
        // comparator, so the sort must come first.
        Collections.sort(l,c );
        // One key is reused across rows; each row sets every name in params, so nothing carries
        // over from the previous row.
        IPPMUserData key=new IPPMUserData();
        
        String[][] pairs={{"Amsterdam_GEANT","9","60","2625","0xb8","203.0.113.3","Geneva_GEANT","203.0.113.115","1472"},
        				  {"Frankfurt_GEANT","9","60","2615","0xb8","203.0.113.3","Geneva_GEANT","203.0.113.11","41"},
        				  {"Frankfurt_GEANT","9","60","2622","0xb8","203.0.113.3","Geneva_GEANT","203.0.113.11","1472"},
        				  {"Frankfurt_GEANT","9","60","2627","0x0","203.0.113.3","Geneva_GEANT","203.0.113.11","41"},
        				  {"London_GEANT","9","60","2620","0x0","203.0.113.3","Geneva_GEANT","203.0.113.29","1472"},
        				  {"London_GEANT","9","60","2626","0xb8","203.0.113.3","Geneva_GEANT","203.0.113.29","1472"}};
        for (String[]pair:pairs){
        	for (int i=0;i<params.length;i++)
        		key.setResponse(params[i], pair[i]);
            // A non-negative index means some entry compares equal to the key under the pair
            // comparator; a missing pair gives a negative insertion point and fails the first
            // assertion.
            int index=Collections.binarySearch(l, key, c);
            assertTrue(index>=0);
            assertTrue(index<l.size());
        };

    }
    
    @Override
    public void testParseSetupdataResponse() throws Exception {
        // The holder is created before the base parse so there is an object for the parsed
        // time-value points to go into.
        timeValuePairs=createTimeValueObject();
        super.testParseSetupdataResponse();
        System.out.println(timeValuePairs);
        // The parsed example response is expected to hold 96 points.
        assertEquals(96, ((ResponseData)timeValuePairs).size());
        IUserData data = ((ResponseData)timeValuePairs).getUserdata();
        // The attributes come from the response's metadata, and startTime and endTime carry over
        // from the request's time window.
        String[][] values={
                { "mid", "6461" },
                { "dst", "Amsterdam_SURFnet" },
                { "groupsize", "9" },
                { "interval", "60" },
                { "precedence", "0x0" },
                { "receiver_ip", "203.0.113.211" },
                { "src", "Ljubljana_ARNES" },
                { "sender_ip", "203.0.113.6" },
                { "packetsize", "41" },
                { "startTime", "1208296800" },
                { "endTime", "1208383200" }};
        for (String[] value:values){
            assertEquals(value[1], data.getResponse(value[0]));
        }
    }
    
    public void testippmChart() throws Exception {
    	// A dataset replaces ResponseData here, so the base parse below fills chart series and not
    	// a plain list.
    	timeValuePairs=new BranonoTimeSeriesDataset();
    	// One named series is added for each name in the two-dimensional measurements array, so
    	// that every measurement has a series to go into.
    	for (int i=0; i<IPPMRequest.measurements.length; i++)
    		for (int j=0; j<IPPMRequest.measurements[i].length; j++){
    			((BranonoTimeSeriesDataset)timeValuePairs).addSeries(IPPMRequest.measurements[i][j], 
    					new BranonoTimeSeries(IPPMRequest.measurements[i][j]));
    		}
    	MAEndpoint ippm_endpoint=new MAEndpoint(HadesURL);
    	MAEndpointList endpoints=new MAEndpointList();
    	endpoints.add(ippm_endpoint);
    	IUserData udata=getData4SetupdataRequest();
    	udata.setEndpoint(ippm_endpoint);
    	// The model and the panel share the same dataset instance, so points parsed afterwards
    	// appear in the chart.
    	IBranonoTab psModel=new IPPMBranonoModel(endpoints, timeValuePairs, (IPPMUserData)udata);
    	IPPMResponseChartPanel responsePanel=new IPPMResponseChartPanel(psModel,(BranonoTimeSeriesDataset)timeValuePairs);
        // Parsing runs after the panel is built and fills timeValuePairs, which now refers to the
        // dataset.
        super.testParseSetupdataResponse();
    	// Modal dialog with no parent; it blocks until a user closes it and needs a display, so
    	// the test cannot run headless.
    	JOptionPane.showMessageDialog(null, responsePanel);
    }
}
