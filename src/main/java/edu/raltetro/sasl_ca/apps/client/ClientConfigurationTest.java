/*
 * Unit tests for the Properties-based ClientConfiguration constructor. setUp builds a fresh
 * Properties fixture before each test. Each test first checks a getter's value against that
 * fixture, then removes one key and checks either the default the class keeps or the
 * MissingPropertyException it throws. Because loadData applies system properties after the passed
 * ones, the expected results assume no saslca.* system properties are set when the tests run.
 */
package edu.raltetro.sasl_ca.apps.client;

import edu.raltetro.sasl_ca.util.MissingPropertyException;

import java.io.IOException;
import java.util.Properties;

import javax.security.auth.callback.CallbackHandler;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Unit tests for ClientConfiguration
 */
public class ClientConfigurationTest extends TestCase {
    /**
     * Key names must match the saslca.* property names ClientConfiguration reads, or the fixture
     * values would simply be ignored and the defaults used.
     */
    private static final String SERVER_NAME = "saslca.ServerName";
    private static final String SERVER_PORT = "saslca.ServerPort";
    private static final String KEY_ALGORITHM = "saslca.KeyAlgorithm";
    private static final String KEY_STRENGTH = "saslca.KeyStrength";
    private static final String SECURITY_LAYER = "saslca.SecurityLayer";
    private static final String CALLBACK_HANDLER = "saslca.CallbackHandler";
    
    /**
     * Rebuilt by setUp before every test method, so a key removed in one test does not affect the
     * next.
     */
    private Properties props = null;
    
    public ClientConfigurationTest(String testName) {
        super(testName);
    }
    
    /**
     * Builds a suite from every public test* method of this class, for JUnit 3 runners.
     */
    public static Test suite() {
        TestSuite suite = new TestSuite(ClientConfigurationTest.class);
        
        return suite;
    }
    
    /**
     * Test of getServerName method, of class ClientConfiguration.
     */
    public void testGetServerName() {
        try {
            // The fixture gives saslca.ServerName=localhost, which fetchProperties trims and
            // stores unchanged.
            ClientConfiguration instance = new ClientConfiguration(props);
            
            String expResult = "localhost";
            String result = instance.getServerName();
            assertEquals(expResult, result);
        } catch (Exception ex) {
            fail("Exception thrown while extracting server name");
        }
        
        //test a ClientConfiguration with missing server name
        props.remove(SERVER_NAME);
        // With the name removed, serverName stays null and loadData throws
        // MissingPropertyException; reaching the fail call means no exception was thrown.
        try {
            new ClientConfiguration(props);
            fail("Failed to throw MissingPropertyException with missing ServerName");
        } catch (MissingPropertyException ex) {
            // passed, continue
        } catch (IOException ex) {
            fail("An IOException was thrown while parsing server name");
        }
    }
    
    /**
     * Test of getServerPort method, of class ClientConfiguration.
     */
    public void testGetServerPort() {
        //first test passed properties
        try {
            ClientConfiguration instance = new ClientConfiguration(props);
            int expResult = 4088;
            int result = instance.getServerPort();
            assertEquals(expResult, result);
        } catch (Exception ex) {
            fail("Exception thrown while extracting server port");
        }
        
        //test a ClientConfiguration with a missing server port
        props.remove(SERVER_PORT);
        // Removing the port leaves the field default of 4088, which is non-zero, so loadData's
        // missing-port check does not fire and the same value is expected.
        try {
            ClientConfiguration instance = new ClientConfiguration(props);
            int expResult = 4088;
            int result = instance.getServerPort();
            assertEquals(expResult, result);
        } catch (MissingPropertyException ex) {
            fail("Failed to assign default port");
        } catch (IOException ex) {
            fail("An IOException was thrown while parsing server port");
        }
    }
    
    /**
     * Test of getKeyAlgorithm method, of class ClientConfiguration.
     */
    public void testGetKeyAlgorithm() {
        //first test with passed properties
        try {
            // setUp never puts saslca.KeyAlgorithm, so the expected RSA comes from the field
            // default rather than from the fixture.
            ClientConfiguration instance = new ClientConfiguration(props);
            
            String expResult = "RSA";
            String result = instance.getKeyAlgorithm();
            assertEquals(expResult, result);
        } catch (Exception ex) {
            fail("Exception thrown while extracting asymmetric algorithm name");
        }
        
        //test a ClientConfiguration without a key algorithm
        props.remove(KEY_ALGORITHM);
        try {
            // Only non-null is checked here, so any configured or default algorithm name passes.
            ClientConfiguration instance = new ClientConfiguration(props);
            String result = instance.getKeyAlgorithm();
            assertNotNull("Failed to set default key algorithm", result);
        } catch (Exception ex) {
            fail("An exception was thrown while getting the default key algorithm");
        }
    }
    
    /**
     * Test of getKeySize method, of class ClientConfiguration.
     */
    public void testGetKeySize() {
        //first test passed properties
        try {
            // The fixture value 1024 equals the field default, so this assertion holds whether the
            // value comes from the property or from the default.
            ClientConfiguration instance = new ClientConfiguration(props);
            
            int expResult = 1024;
            int result = instance.getKeySize();
            assertEquals(expResult, result);
        } catch (Exception ex) {
            fail("Exception thrown while extracting asymmetric key size");
        }
        
        //test a ClientConfiguration without a key size
        props.remove(KEY_STRENGTH);
        try {
            // Without saslca.KeyStrength the field keeps its initial size; the test only requires
            // it to be at least 1.
            ClientConfiguration instance = new ClientConfiguration(props);

            int result = instance.getKeySize();
            if (result < 1) fail("default key size less than 1");
        } catch (Exception ex) {
            fail("An Exception was thrown while getting the default key size");
        }
    }
    
    /**
     * Test of getSaslProperties method, of class ClientConfiguration.
     */
    public void testGetSaslProperties() {
        //TODO: Write getSaslProperties tests
    }
    
    /**
     * Test of getCallbackHandler method, of class ClientConfiguration.
     */
    public void testGetCallbackHandler() {
        try {
            //first test passed properties
            ClientConfiguration instance = new ClientConfiguration(props);
            // fetchProperties instantiates the named class by reflection and keeps it only if it
            // implements CallbackHandler; when none is kept, loadData substitutes its own handler,
            // so a non-null result is expected in either case.
            CallbackHandler result = instance.getCallbackHandler();
            assertNotNull(result);
        } catch (Exception ex) {
            fail("Exception thrown while extracting CallbackHandler");
        }
    }
    
    /**Sets up the test fixture.
     *
     * Called before every test case method.
     */
    @Override
    protected void setUp() throws Exception {
        // There is no key algorithm entry; the SECURITY_LAYER value auth-only would become a QOP
        // of auth in setupSaslSecurityLayer, though no test here reads it.
        props = new Properties();
        props.put(SERVER_NAME, "localhost");
        props.put(SERVER_PORT, "4088");
        props.put(KEY_STRENGTH, "1024");
        props.put(SECURITY_LAYER, "auth-only");
        props.put(CALLBACK_HANDLER, "com.sun.security.auth.callback.TextCallbackHandler");
    }
    
}
