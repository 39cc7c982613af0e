/*
 * Exercises the errors-characteristic measurement archive request class. It checks the request
 * type and namespace list, compares the XML that createRequest builds for key, retrieve and
 * setup-data requests against exact expected strings, and feeds stored response documents through
 * the key-request and data-presentation paths using several listener kinds. setUp creates a fresh
 * request object whose getId is fixed at 999, so message ids in the expected XML are predictable,
 * and tearDown closes and drops it after each test. Built Documents are compared as text from
 * document2string, so whitespace, attribute order and element order all count.
 */
package org.branono.perfsonarui.test.ma;

import org.branono.perfsonarui.AbstractMARequest;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.MetadataListResponseListener;
import org.branono.perfsonarui.ResponseData;
import org.branono.perfsonarui.TimeValueResponseListener;
import org.branono.perfsonarui.UserDataResponseListener;
import org.branono.perfsonarui.ma.MAMetadataList;
import org.branono.perfsonarui.ma.MARequest_Errors;
import org.branono.perfsonarui.ma.TimeValueListResponseListener;
import org.branono.perfsonarui.ma.UserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.branono.perfsonarui.test.BranonoTest;
import org.w3c.dom.Document;

public class MARequest_ErrorsTest extends BranonoTest {
    /**
     * Shared fixture used by every test; setUp replaces it before each test and tearDown closes it
     * afterwards, so no state carries from one test to the next.
     */
    protected MARequest_Errors ma_errors;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Anonymous subclass pins getId to 999. The expected XML shows this value as id "999" for
        // key requests and as "message999" for setup-data requests.
        ma_errors = new MARequest_Errors() {
            @Override
            public long getId() {
                return 999L;
            }
        };
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // The fixture is closed after the superclass teardown and then cleared, so the next setUp
        // always starts from a new instance.
        ma_errors.close();
        ma_errors = null;
    }

    public void testMARequest_Errors() {
        // The request type is the errors namespace with a trailing slash, while the eventType
        // element in the built messages carries the same address without one.
        assertEquals("http://ggf.org/ns/nmwg/characteristic/errors/2.0/",ma_errors.getRequestType());
        // The assertions fix the array order: base, topology, errors, select. Reordering
        // getNamespaces breaks this test even if the set of namespaces stays the same.
        String[] n = ma_errors.getNamespaces();
        assertEquals("http://ggf.org/ns/nmwg/base/2.0/",n[0]);
        assertEquals("http://ggf.org/ns/nmwg/topology/2.0/",n[1]);
        assertEquals("http://ggf.org/ns/nmwg/characteristic/errors/2.0/",n[2]);
        assertEquals("http://ggf.org/ns/nmwg/ops/select/2.0/",n[3]);
    }

    public void testGetMessageNamespace() {
        // The message namespace equals the base namespace, which is also the first entry of
        // getNamespaces.
        assertEquals("http://ggf.org/ns/nmwg/base/2.0/",ma_errors.getMessageNamespace());
    }

    public void testCreateRequestIUserDataMetadataKeyRequest() {
        // The endpoint is built from one comma-separated string, and the same string is reused in
        // every test that needs an endpoint.
        MAEndpoint e = new MAEndpoint("ERRORS-TEST,http://ma-host.example/branono/RRDMA-access/MeasurementArchiveService,http://ggf.org/ns/nmwg/characteristic/errors/2.0,\"\",http://ggf.org/ns/nmwg/characteristic/errors/2.0,http://ggf.org/ns/nmwg/characteristic/errors/2.0");
        UserData uData = new UserData();
        uData.setEndpoint(e);
        uData.setQuery("ifAddress", "192.168.0.202");
        uData.setQuery("ifName", "eth0");
        uData.setDirection(UserData.DIRECTION.IN);
        // Shows that setQuery writes the query side: reading ifName back with ID_QUERY returns the
        // value just set.
        assertEquals("eth0", uData.getIfName(AbstractUserData.ID_QUERY));
        try {
            // The key request uses ids meta1_1 and subject1_1, tags ifAddress with type ipv4, and
            // points the empty data element back at meta1_1. The direction set above produces no
            // direction element in this request type.
            Document doc=ma_errors.createRequest(uData,
                    "MetadataKeyRequest");
            String request =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<nmwg:message id=\"999\" type=\"MetadataKeyRequest\"\n" +
                    "  xmlns:errors=\"http://ggf.org/ns/nmwg/characteristic/errors/2.0/\"\n" +
                    "  xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\"\n" +
                    "  xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\" " +
                    "xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\">\n" +
                    "  <nmwg:metadata id=\"meta1_1\">\n" +
                    "    <errors:subject id=\"subject1_1\">\n" +
                    "      <nmwgt:interface>\n" +
                    "        <nmwgt:ifAddress type=\"ipv4\">192.168.0.202</nmwgt:ifAddress>\n" +
                    "        <nmwgt:ifName>eth0</nmwgt:ifName>\n" +
                    "      </nmwgt:interface>\n" +
                    "    </errors:subject>\n" +
                    "    <nmwg:eventType>http://ggf.org/ns/nmwg/characteristic/errors/2.0</nmwg:eventType>\n" +
                    "  </nmwg:metadata>\n" +
                    "  <nmwg:data id=\"data_1\" metadataIdRef=\"meta1_1\"/>\n" +
                    "</nmwg:message>\n";
            // Compares the full serialized text, so any change in indentation or namespace
            // declaration layout fails this test.
            assertEquals(request,
                    AbstractMARequest.document2string(doc));
        } catch(Exception x) {
            fail(x.getMessage());
        }
    }

    public void testCreateRequestIUserDataMetadataRetrieveRequest() {
        MAEndpoint e = new MAEndpoint("ERRORS-TEST,http://ma-host.example/branono/RRDMA-access/MeasurementArchiveService,http://ggf.org/ns/nmwg/characteristic/errors/2.0,\"\",http://ggf.org/ns/nmwg/characteristic/errors/2.0,http://ggf.org/ns/nmwg/characteristic/errors/2.0");
        UserData uData = new UserData();
        uData.setEndpoint(e);
        uData.setQuery("ifAddress", "192.168.0.202");
        try {
            // The expected message carries type MetadataKeyRequest although
            // MetadataRetrieveRequest is passed in. It also has an empty interface element
            // although ifAddress was set, and ids meta1 and iusub1. The comparison pins exactly
            // that output.
            Document doc=ma_errors.createRequest(uData,
                    "MetadataRetrieveRequest");
            String request =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<nmwg:message id=\"999\" type=\"MetadataKeyRequest\"\n" +
                    "  xmlns:errors=\"http://ggf.org/ns/nmwg/characteristic/errors/2.0/\"\n" +
                    "  xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\"\n" +
                    "  xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\" " +
                    "xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\">\n" +
                    "  <nmwg:metadata id=\"meta1\">\n" +
                    "    <errors:subject id=\"iusub1\">\n" +
                    "      <nmwgt:interface/>\n" +
                    "    </errors:subject>\n" +
                    "    <nmwg:eventType>http://ggf.org/ns/nmwg/characteristic/errors/2.0</nmwg:eventType>\n" +
                    "  </nmwg:metadata>\n" +
                    "  <nmwg:data id=\"data_1\" metadataIdRef=\"meta1\"/>\n" +
                    "</nmwg:message>\n";
            assertEquals(request,
                    AbstractMARequest.document2string(doc));
        } catch(Exception x) {
            fail(x.getMessage());
        }
    }

    public void testCreateRequestIUserDataSetupdataRequest() {
        MAEndpoint e = new MAEndpoint("ERRORS-TEST,http://ma-host.example/branono/RRDMA-access/MeasurementArchiveService,http://ggf.org/ns/nmwg/characteristic/errors/2.0,\"\",http://ggf.org/ns/nmwg/characteristic/errors/2.0,http://ggf.org/ns/nmwg/characteristic/errors/2.0");
        UserData uData = new UserData();
        uData.setEndpoint(e);
        uData.setQuery("ifAddress", "192.168.0.202");
        uData.setQuery("ifName", "eth0");
        uData.setDirection(UserData.DIRECTION.IN);
        // Start and end times 1000 and 2000 become the startTime and endTime parameters.
        // consolidationFunction AVERAGE and resolution 300 appear in the output without being set
        // here.
        uData.setStartTime(1000L);
        uData.setEndTime(2000L);
        assertEquals("eth0", uData.getIfName(AbstractUserData.ID_QUERY));
        try {
            // A setup-data request chains two metadata blocks. meta_N/A holds the interface
            // subject, m_param_N/A holds a select subject that refers to meta_N/A plus the time
            // parameters, and the data element refers to m_param_N/A. Here ifName precedes
            // ifAddress and a direction element is added, unlike the key request.
            Document doc=ma_errors.createRequest(uData,
                    "SetupDataRequest");
            // Prints the built XML before the comparison, so a mismatch can be read in the test
            // output.
            System.out.println(AbstractMARequest.document2string(doc));
            String request =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<nmwg:message id=\"message999\" type=\"SetupDataRequest\"\n" +
                    "  xmlns:errors=\"http://ggf.org/ns/nmwg/characteristic/errors/2.0/\"\n" +
                    "  xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\"\n" +
                    "  xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\" " +
                    "xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\">\n" +
                    "  <nmwg:metadata id=\"meta_N/A\">\n" +
                    "    <errors:subject id=\"subject_1\">\n" +
                    "      <nmwgt:interface>\n" +
                    "        <nmwgt:ifName>eth0</nmwgt:ifName>\n" +
                    "        <nmwgt:ifAddress type=\"ipv4\">192.168.0.202</nmwgt:ifAddress>\n" +
                    "        <nmwgt:direction>in</nmwgt:direction>\n" +
                    "      </nmwgt:interface>\n" +
                    "    </errors:subject>\n" +
                    "    <nmwg:eventType>http://ggf.org/ns/nmwg/characteristic/errors/2.0</nmwg:eventType>\n" +
                    "  </nmwg:metadata>\n" +
                    "  <nmwg:metadata id=\"m_param_N/A\">\n" +
                    "    <select:subject id=\"subject1_2\" metadataIdRef=\"meta_N/A\"/>\n" +
                    "    <nmwg:eventType>http://ggf.org/ns/nmwg/ops/select/2.0</nmwg:eventType>\n" +
                    "    <select:parameters id=\"param_3\">\n" +
                    "      <nmwg:parameter name=\"startTime\">1000</nmwg:parameter>\n" +
                    "      <nmwg:parameter name=\"endTime\">2000</nmwg:parameter>\n" +
                    "      <nmwg:parameter name=\"consolidationFunction\">AVERAGE</nmwg:parameter>\n" +
                    "      <nmwg:parameter name=\"resolution\">300</nmwg:parameter>\n" +
                    "    </select:parameters>\n" +
                    "  </nmwg:metadata>\n" +
                    "  <nmwg:data id=\"data_N/A\" metadataIdRef=\"m_param_N/A\"/>\n" +
                    "</nmwg:message>\n";
            assertEquals(request,
                    AbstractMARequest.document2string(doc));
        } catch(Exception x) {
            fail(x.getMessage());
        }
    }

    public void testCreateRequestMAEndpointMetaDataListString() {
        MAEndpoint e = new MAEndpoint("ERRORS-TEST,http://ma-host.example/branono/RRDMA-access/MeasurementArchiveService,http://ggf.org/ns/nmwg/characteristic/errors/2.0,\"\",http://ggf.org/ns/nmwg/characteristic/errors/2.0,http://ggf.org/ns/nmwg/characteristic/errors/2.0");
        MAMetadataList query = new MAMetadataList();
        // Builds two entries that differ only in ifAddress, .202 for the first and .203 for the
        // second.
        for (int i=0;i<2;i++) {
            UserData uData = new UserData() {
               @Override
               public boolean equals(Object arg0) {
                      return false;
                }
            };
            // Ids are set to "1" and "2", yet the expected block ids end in 0in and 1in. Those
            // suffixes match the entries' positions 0 and 1, not these ids.
            uData.setId(Integer.toString(i+1));
            uData.setEndpoint(e);
            if (i>0)
                uData.setQuery("ifAddress", "192.168.0.203");
            else
                uData.setQuery("ifAddress", "192.168.0.202");
            uData.setQuery("ifName", "eth0");
            // Direction is UNKNOWN, but the expected output shows direction "in" and an "in" id
            // suffix for both entries.
            uData.setDirection(UserData.DIRECTION.UNKNOWN);
            uData.setStartTime(1000L);
            uData.setEndTime(2000L);
            query.add(uData);
        }
        assertEquals(2,query.size());
        try {
            // The list form emits one metadata, parameter-metadata and data triple per entry, in
            // list order. The numbering carries across entries: subject_1, subject1_2 and param_3
            // for the first, then subject_3, subject1_4 and param_5 for the second.
            Document doc=ma_errors.createRequest(e, query,
                    "SetupDataRequest");
            System.out.println(AbstractMARequest.document2string(doc));
            String request=
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<nmwg:message id=\"message999\" type=\"SetupDataRequest\"\n" +
                    "  xmlns:errors=\"http://ggf.org/ns/nmwg/characteristic/errors/2.0/\"\n" +
                    "  xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\"\n" +
                    "  xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\" " +
                    "xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\">\n" +
                    "  <nmwg:metadata id=\"meta_0in\">\n" +
                    "    <errors:subject id=\"subject_1\">\n" +
                    "      <nmwgt:interface>\n" +
                    "        <nmwgt:ifName>eth0</nmwgt:ifName>\n" +
                    "        <nmwgt:ifAddress type=\"ipv4\">192.168.0.202</nmwgt:ifAddress>\n" +
                    "        <nmwgt:direction>in</nmwgt:direction>\n" +
                    "      </nmwgt:interface>\n" +
                    "    </errors:subject>\n" +
                    "    <nmwg:eventType>http://ggf.org/ns/nmwg/characteristic/errors/2.0</nmwg:eventType>\n" +
                    "  </nmwg:metadata>\n" +
                    "  <nmwg:metadata id=\"m_param_0in\">\n" +
                    "    <select:subject id=\"subject1_2\" metadataIdRef=\"meta_0in\"/>\n" +
                    "    <nmwg:eventType>http://ggf.org/ns/nmwg/ops/select/2.0</nmwg:eventType>\n" +
                    "    <select:parameters id=\"param_3\">\n" +
                    "      <nmwg:parameter name=\"startTime\">1000</nmwg:parameter>\n" +
                    "      <nmwg:parameter name=\"endTime\">2000</nmwg:parameter>\n" +
                    "      <nmwg:parameter name=\"consolidationFunction\">AVERAGE</nmwg:parameter>\n" +
                    "      <nmwg:parameter name=\"resolution\">300</nmwg:parameter>\n" +
                    "    </select:parameters>\n" +
                    "  </nmwg:metadata>\n" +
                    "  <nmwg:data id=\"data_0in\" metadataIdRef=\"m_param_0in\"/>\n" +
                    "  <nmwg:metadata id=\"meta_1in\">\n" +
                    "    <errors:subject id=\"subject_3\">\n" +
                    "      <nmwgt:interface>\n" +
                    "        <nmwgt:ifName>eth0</nmwgt:ifName>\n" +
                    "        <nmwgt:ifAddress type=\"ipv4\">192.168.0.203</nmwgt:ifAddress>\n" +
                    "        <nmwgt:direction>in</nmwgt:direction>\n" +
                    "      </nmwgt:interface>\n" +
                    "    </errors:subject>\n" +
                    "    <nmwg:eventType>http://ggf.org/ns/nmwg/characteristic/errors/2.0</nmwg:eventType>\n" +
                    "  </nmwg:metadata>\n" +
                    "  <nmwg:metadata id=\"m_param_1in\">\n" +
                    "    <select:subject id=\"subject1_4\" metadataIdRef=\"meta_1in\"/>\n" +
                    "    <nmwg:eventType>http://ggf.org/ns/nmwg/ops/select/2.0</nmwg:eventType>\n" +
                    "    <select:parameters id=\"param_5\">\n" +
                    "      <nmwg:parameter name=\"startTime\">1000</nmwg:parameter>\n" +
                    "      <nmwg:parameter name=\"endTime\">2000</nmwg:parameter>\n" +
                    "      <nmwg:parameter name=\"consolidationFunction\">AVERAGE</nmwg:parameter>\n" +
                    "      <nmwg:parameter name=\"resolution\">300</nmwg:parameter>\n" +
                    "    </select:parameters>\n" +
                    "  </nmwg:metadata>\n" +
                    "  <nmwg:data id=\"data_1in\" metadataIdRef=\"m_param_1in\"/>\n" +
                    "</nmwg:message>\n";
            // Both triples sit directly under the message element, one after the other, and the
            // comparison pins their order.
            assertEquals(request,
                    AbstractMARequest.document2string(doc));
        } catch(Exception x) {
            fail(x.getMessage());
        }
    }

    public void testProcessMetadataKeyRequest() {
        try {
            MAEndpoint e = new MAEndpoint("ERRORS-TEST,http://ma-host.example/branono/RRDMA-access/MeasurementArchiveService,http://ggf.org/ns/nmwg/characteristic/errors/2.0,\"\",http://ggf.org/ns/nmwg/characteristic/errors/2.0,http://ggf.org/ns/nmwg/characteristic/errors/2.0");
            UserData queryData = new UserData();
            queryData.setEndpoint(e);
            // Reads the stored key response into a DOM Document. A missing resource surfaces as an
            // exception that the catch turns into a failure.
            Document mdk_response = docFromFile("org/branono/perfsonarui/test/ma/MDKResponse1.xml");
            MetaDataList list = new MetaDataList(null);
            MetadataListResponseListener listener = new MetadataListResponseListener(list);
            ma_errors.processMetadataKeyRequest(mdk_response, listener,queryData);
            assertEquals(1,list.size());
            assertEquals("192.168.0.202",list.get(0).getResponse("ifAddress"));
            assertEquals("mead",list.get(0).getResponse("hostName"));
            System.out.println(list);
        } catch (Exception x) {
            fail(x.getMessage());
        }
    }

    public void xtestPresentDataFromResponse() {
        try {
            Document sd_response = docFromFile("org/branono/perfsonarui/test/ma/SDResponse1.xml");
            UserData uData = new UserData();
            UserDataResponseListener listener = new UserDataResponseListener(uData);
            ma_errors.presentDataFromResponse(sd_response, listener, uData);
            System.out.print(uData);
            assertEquals("192.168.0.203",uData.getResponse("ifAddress"));
            assertEquals(6.0, Double.parseDouble(uData.getResponse("Eps")), 0.0000000001);
            System.out.println();
        } catch (Exception x) {
            // Prints the stack trace before failing, because fail alone reports only the message,
            // which may be null.
            x.printStackTrace();
            fail(x.getMessage());
        }
    }

    public void testPresentDataFromResponse1() {
        try {
            Document sd_response = docFromFile("org/branono/perfsonarui/test/ma/SDResponse1.xml");
            UserData uData = new UserData();
            ResponseData response = new ResponseData();
            // A TimeValueResponseListener collects the time/value pairs into ResponseData instead
            // of the user data. The stored response yields six of them.
            TimeValueResponseListener listener = new TimeValueResponseListener(response);
            ma_errors.presentDataFromResponse(sd_response, listener, uData);
            System.out.print(uData);
            System.out.println(response);
            assertEquals(6,response.size());
        } catch (Exception x) {
            fail(x.getMessage());
        }
    }

    public void testPresentDataFromResponse2() {
        try {
            Document sd_response = docFromFile("org/branono/perfsonarui/test/ma/SDResponse1.xml");
            UserData uData = new UserData();
            uData.setResponse("ifAddress","192.168.0.202");
            uData.setResponse("ifName","eth0");
            uData.setResponse("hostName","mead");
            // Builds a query from the response fields set above. The assertions below show that
            // each entry's resulting Eps depends on these values.
            uData.makeQueryFromResponse();
            UserData uData1 = new UserData();
            uData1.setResponse("ifAddress","192.168.0.203");
            uData1.setResponse("ifName","eth1");
            uData1.setResponse("hostName","mead");
            uData1.makeQueryFromResponse();
            // Declared as MetaDataList but created as MAMetadataList, which is the list type
            // TimeValueListResponseListener receives here.
            MetaDataList list = new MAMetadataList();
            list.add(uData);
            list.add(uData1);
            assertEquals(2, list.size());
            TimeValueListResponseListener listener = new TimeValueListResponseListener(list);
            // The listener distributes the response's values over the list entries. The second
            // argument is passed as null, and the request object is the fixture.
            listener.process(ma_errors,null, sd_response);
            System.out.println(list.get(0)+"\t"+list.get(0).getResponse("Eps"));
            System.out.println(list.get(1)+"\t"+list.get(1).getResponse("Eps"));
            assertEquals(6.666666667666667E9, Double.parseDouble(list.get(0).getResponse("Eps")), 0.0000000001);
            assertEquals(2.0, Double.parseDouble(list.get(1).getResponse("Eps")), 0.0000000001);
        } catch (Exception x) {
            fail(x.getMessage());
        }
        
    }

    public void testPresentDataFromResponseByDirection() {
        try {
            // the answer's second block made the outgoing side of the first interface
            Document sd_response = docFromFile("org/branono/perfsonarui/test/ma/SDResponse1.xml");
            // Each pair is a local element name and the text to put into its second occurrence.
            String[][] changes = { { "ifAddress", "192.168.0.202" }, { "ifName", "eth0" }, { "direction", "out" } };
            for (String[] c : changes) {
                // The "*" wildcard matches the element name in any namespace. item(1) is the
                // second match in document order. If the stored response held fewer than two such
                // elements, item(1) would return null, and the resulting exception would end in
                // the catch's fail.
                sd_response.getElementsByTagNameNS("*", c[0]).item(1).setTextContent(c[1]);
            }
            MetaDataList list = new MAMetadataList();
            // Adds two entries for the same interface, "in" first and "out" second, so list
            // position 0 is the incoming side.
            for (String direction : new String[] { "in", "out" }) {
                UserData uData = new UserData();
                uData.setResponse("ifAddress", "192.168.0.202");
                uData.setResponse("ifName", "eth0");
                uData.setResponse("direction", direction);
                // After this step the two entries differ only in direction.
                uData.makeQueryFromResponse();
                list.add(uData);
            }
            new TimeValueListResponseListener(list).process(ma_errors, null, sd_response);
            assertEquals(6.666666667666667E9, Double.parseDouble(list.get(0).getResponse("Eps")), 0.0000000001);
            assertEquals(2.0, Double.parseDouble(list.get(1).getResponse("Eps")), 0.0000000001);
        } catch (Exception x) {
            fail(x.getMessage());
        }
    }
}
