/*
 * JUnit checks that each stored request file sent to a measurement archive service returns a
 * response file. Every test passes the service URL, the request path and the output path to
 * queryIPPM, which runs TestClient3 and passes only when the output file exists afterwards. main
 * runs the whole class with the text runner.
 */
package org.branono.perfsonarui.test.ippm;

import java.io.File;

import junit.framework.TestCase;
import junit.textui.TestRunner;

import org.branono.perfsonarui.test.TestClient3;

public class IPPMServicesTest extends TestCase {
    static String HadesURL="http://ma-beta.example:6060/services/MA/HADES/GEANT";
    public static void main(String[] args){
        TestRunner.run(IPPMServicesTest.class);
    }
    /**
     * args[0] is the service URL, args[1] the request file and args[2] the response file that is
     * checked.
     */
    public boolean queryIPPM(String[] args){
        TestClient3 client=new TestClient3();
        File outFile = new File(args[2]);
        // Deleting first means a response file left over from an earlier run cannot make the check
        // pass.
        outFile.delete();
        try {
            client.makeRequest(args);
            return outFile.exists();
        } catch (Exception x){
            x.printStackTrace();
        }
        return false;
        
    }

    public void testIPPM_Frankfurt_Renater(){
        String[] args={HadesURL,
                "data/ippm/SetupGeant-Req5.xml",
        "data/ippm/response/SetupGeant-Req5-Response.xml"};
        assertTrue(queryIPPM(args));
    }

    public void testIPPM_aggregated(){
        String[] args={HadesURL,
                "data/ippm/hades-SetupDataRequest-aggregated-simple.xml",
        "data/ippm/response/hades-SetupDataRequest-aggregated-simple-Response.xml"};
        assertTrue(queryIPPM(args));
    }
    public void testIPPM_raw(){
        String[] args={HadesURL,
                "data/ippm/hades-SetupDataRequest-raw-simple.xml",
        "data/ippm/response/hades-SetupDataRequest-raw-simple-Response.xml"};
        assertTrue(queryIPPM(args));
    }
    public void testIPPM_keyRequest(){
        String[] args={HadesURL,
                "data/ippm/KeyRequest.xml",
        "data/ippm/response/KeyRequest-response.xml"};
        assertTrue(queryIPPM(args));
    }
    public void testIPPM_SetupGeant2(){
        String[] args={HadesURL,
                "data/ippm/SetupGeant-Req2.xml",
        "data/ippm/response/SetupGeant-Req2-response.xml"};
        assertTrue(queryIPPM(args));
    }
    public void testIPPM_SetupGeant3(){
        // This test uses its own endpoint URL and not HadesURL.
        String[] args={"http://ma-beta.example:8090/gandalf/Hades/branoNo/MA",
                "data/ippm/SetupGeant-Req3.xml",
        "data/ippm/response/SetupGeant-Req3-response.xml"};
        assertTrue(queryIPPM(args));
    }
    public void testIPPM_SetupGeant4(){
        String[] args={HadesURL,
                "data/ippm/SetupGeant-Req4.xml",
        "data/ippm/response/SetupGeant-Req4-response.xml"};
        assertTrue(queryIPPM(args));
    }
    public void testIPPM_owamp_req(){
        String[] args={HadesURL,
                "data/ippm/owamp-req.xml",
        "data/ippm/response/owamp-req-response.xml"};
        assertTrue(queryIPPM(args));
    }
    public void testIPPM_owamp_indreq(){
        String[] args={HadesURL,
                "data/ippm/owamp-ind-req.xml",
        "data/ippm/response/owamp-ind-req-response.xml"};
        assertTrue(queryIPPM(args));
    }
    public void testIPPM_owamp_ind2req(){
        String[] args={HadesURL,
                "data/ippm/owamp-ind2-req.xml",
        "data/ippm/response/owamp-ind2-req-response.xml"};
        assertTrue(queryIPPM(args));
    }



}
