package edu.raltetro.sasl_ca.util;

import edu.internet2.middleware.shibboleth.common.LocalPrincipal;
import edu.raltetro.sasl_ca.mapper.EchoPrincipalMapper;
import edu.raltetro.sasl_ca.mapper.PrincipalMapper;

import java.security.Principal;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * This JUnit test class tests EchoPrincipalMapper principal mapping plug-in.
 */
public class EchoPrincipalMapperTest extends TestCase
{
		
	/**
	 * JUnit 3 passes the name of the test method to run.
	 */
	public EchoPrincipalMapperTest(String testName) 
	{
        super(testName);
    }
    
    /**
     * 
     * @return suite
     */
    public static Test suite() 
    {
        // The suite collects every public no-argument method whose name starts with "test" by
        // reflection.
        TestSuite suite = new TestSuite(EchoPrincipalMapperTest.class);
        return suite;
    }
    
    /**
     * Test of mapPrincipal method, of class EchoPrincipalMapper.
     * 
     */
    public void testMapPrincipal() 
    {
        String principalName = "testprincipal";
        Principal saslAuthorizationID = new LocalPrincipal(principalName);
        PrincipalMapper instance = new EchoPrincipalMapper();
        
        //call
        Principal principal = new LocalPrincipal(principalName); 
        Principal result = instance.mapPrincipal(saslAuthorizationID);

        //assert
        assertEquals(principal, result);
       
    }

    /**
     * Test of mapPrincipal method, of class EchoPrincipalMapper.
     * 
     */
    public void testMapPrincipalWithString() 
    {
        String principalName = "testprincipal";
        EchoPrincipalMapper instance = new EchoPrincipalMapper();
        String expResult = "testprincipal";
        
        //call
        String result = instance.mapPrincipal(principalName);

        //assert
        assertEquals(expResult, result);
       
    }   
    
}// end public class EchoPrincipalMapperTest extends TestCase
