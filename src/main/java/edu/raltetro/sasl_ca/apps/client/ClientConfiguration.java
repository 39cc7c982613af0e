package edu.raltetro.sasl_ca.apps.client;

import edu.raltetro.sasl_ca.apps.client.subject.MyOwnCallbackHandler;
import edu.raltetro.sasl_ca.util.MissingPropertyException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;

/**
 * This class reads and stores configuration parameters to be used by
 * the client program sasl-ca-client.  Some of these parameters are
 * mandatory and failure to specify them will result in an error.  Other
 * parameters are optional and have default values.
 * 
 * ClientConfiguration reads these parameters from a properties file.
 * By default, if no arguments are passed
 * to the ClientConfiguration constructor, it will search through the
 * CLASSPATH for the properties file sasl-ca-client.properties.
 * It will also check the system properties for any parameters.
 * 
 */
public class ClientConfiguration {
    //parameters - all values are set to defaults
    private String serverName = null;
    /**
     * 4088 is the default port when no property supplies one.
     */
    private int serverPort = 4088;
    private String keyAlgorithm = "RSA";
    private int keySize = 1024;
    private CallbackHandler cbh = null;
    private Map<String, String> saslProperties;
    private String[] cipherSuites = null;
    private String[] tlsProtocols = null;
    
    //default file name to use
    public static final String defaultPropertiesFileName = "sasl-ca-client.properties";
    
    //system property name which points to custom configuration file
    public static final String clientConfigSystemProperty = "saslca.client.config";
    
    //property names
    private static final String ServerNameString = "saslca.ServerName";
    private static final String ServerPortString = "saslca.ServerPort";
    private static final String KeyAlgorithmString = "saslca.KeyAlgorithm";
    private static final String KeyStrengthString = "saslca.KeyStrength";
    private static final String SecurityLayerString = "saslca.SecurityLayer";
    private static final String CallbackHandlerString = "saslca.CallbackHandler";
    
    /**
     * Construct a new ClientConfiguration using the default properties file name
     * (sasl-ca-client.properties) and the system properties
     * 
     * @throws MissingPropertyException if a mandatory parameter is not specified
     * @throws IOException if an error occurs while reading from the properties file
     */
    public ClientConfiguration() throws MissingPropertyException, IOException {
        //read the properties file
        
        InputStream istream = null;
        try {
            // If the file is not on the classpath, istream is null and Properties.load throws a
            // NullPointerException.
            istream = Thread.currentThread().
                    getContextClassLoader().getResourceAsStream(defaultPropertiesFileName);
            Properties props = new Properties();
            props.load(istream);
            loadData(props);
        }  finally {
            if (istream != null) istream.close();
        }
    }
    
    /**
     * Construct a new ClientConfiguration using the specified properties file
     * and the system properties
     * 
     * @param propertiesFilename the name of the file to use as the properties file
     * 
     * @throws MissingPropertyException if a mandatory parameter is not specified
     * @throws IOException if an error occurs while reading from the properties file
     */
    public ClientConfiguration(String propertiesFilename) throws MissingPropertyException, IOException {
        // The file is read and closed before parsing, so a missing mandatory property never leaves
        // the stream open.
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(propertiesFilename);
            props.load(fis);
        } finally {
            if (fis != null) fis.close();
        }
        loadData(props);
    }
    
    /**
     * Construct a new ClientConfiguration using the specified properties object
     * and the system properties.
     * 
     * @param props the Properties object to use
     * 
     * @throws MissingPropertyException if a mandatory parameter is not specified
     * @throws IOException if an error occurs while reading from the properties file
     */
    public ClientConfiguration(Properties props) throws MissingPropertyException, IOException {
        loadData(props);
    }
    
    /*
     * Common code for loading the properties
     */
    private void loadData(Properties props) throws MissingPropertyException, IOException {
        // Order matters: file values are read first and system properties second, so a system
        // property overrides the same file key.
        fetchProperties(props);
        
        //system properties override
        fetchProperties(System.getProperties());
        
        //Check that all mandatory properties are set
        if (serverName == null)
            throw new MissingPropertyException("No value specified for " + ServerNameString);
        // serverPort starts at 4088 and fetchProperties accepts only 0 to 65535, so this fires
        // only when 0 is configured explicitly.
        if (serverPort == 0)
            throw new MissingPropertyException("No value specified for " + ServerPortString);
        
        //only for temp testing.
        if (cbh == null) 
            cbh = new MyOwnCallbackHandler("testuser","PASSWORD_PLACEHOLDER");

    }
    
    /*
     * Property parsing code.
     */
    private void fetchProperties(Properties props) {
        String s;
        
        //Server name, single string
        s = props.getProperty(ServerNameString);
        if (s != null) serverName = s.trim();
        
        //Server port, single int
        s = props.getProperty(ServerPortString);
        if (s != null) {
            try {
                int p = Integer.parseInt(s.trim());
                // Out-of-range ports are rejected, e.g. 70000 leaves the port unchanged.
                if (p < 0 || p > 65535) System.err.println("port is out of range: " + p);
                else this.serverPort = p;
            } catch (NumberFormatException ex) {
                System.err.println("Error parsing port number");
                ex.printStackTrace();
            }
        }
        
        //Asymmetric key algorithm, single string
        s = props.getProperty(KeyAlgorithmString);
        // The algorithm name is stored untrimmed, unlike the other values.
        if (s != null)keyAlgorithm = s;
        
        //Asymmetric key strength, single int
        s = props.getProperty(KeyStrengthString);
        if (s != null) {
            try {
                this.keySize = Integer.parseInt(s.trim());
            } catch (NumberFormatException ex) {
                System.err.println("Error parsing key strength");
                ex.printStackTrace();
            }
        }
        
        //SASL security layer Map
        s = props.getProperty(SecurityLayerString);
        if (s != null) saslProperties = setupSaslSecurityLayer(s);
        
        //SASL callback handler, loaded from class object
        s = props.getProperty(CallbackHandlerString);
        if (s != null) {
            try {
                // The class needs a public no-argument constructor; a class that is not a
                // CallbackHandler is ignored silently.
                Class c = Class.forName(s.trim());
                Object o = c.newInstance();
                if (o instanceof CallbackHandler)
                {
                        cbh = (CallbackHandler) o;
                }
            } catch (Exception ex) {
                System.err.println("Error loading callback handler");
                ex.printStackTrace();
            }
        }
        
        //For STARTTLS, get the cipher suites
        s = props.getProperty("saslca.STARTTLS.CipherSuites");
        if (s != null)
        {
        	// Values are split on single spaces, so two spaces in a row yield an empty entry.
        	this.cipherSuites = s.trim().split(" ");
        }
        
        //STARTTLS protocols (SSL/TLS)
        s = props.getProperty("saslca.STARTTLS.Protocols");
        if (s != null)
        {
        	this.tlsProtocols = s.trim().split(" ");
        }        
    }
    
    /*
     * Set parameters for the SASL security layer
     * 
     *      @param securityString a string which lists the parameters for the
     *                       SASL security layer (separated by spaces).
     *                       Possible values are:
     *                       mutual-auth     - set mutual authentication
     *                       auth-only       - set authentication, no encryption
     *                       auth-int        - set authentication with integrity
     *                       auth-conf       - set authentication with privacy
     */
    public static Map<String, String> setupSaslSecurityLayer(String securityString) {
        //the SASL client needs a Map to configure itself, so I'll create one
        Map<String, String> securityLayerProps = new HashMap<String, String>();
        
        // Null or blank input gives an empty, non-null map.
        if (securityString == null || securityString.trim().length() == 0)
            //no SASL properties for you!
            return securityLayerProps;
        
        String temp = securityString.trim();
        StringBuilder qopString = new StringBuilder();

        //split on space
        for (String component: temp.split(" ") ) {
            //does server need to authenticate to client?
            if (component.equals("mutual-auth")) {
                securityLayerProps.put(Sasl.SERVER_AUTH, "true");
            } else if (component.equals("auth-only")) {
                //client needs to authenticate
                if (qopString.length() > 0) qopString.append(",");
                qopString.append("auth");
            } else if (component.equals("auth-int")) {
                //stronger client authentication, integrity
                if (qopString.length() > 0) qopString.append(",");
                qopString.append("auth-int");
            } else if (component.equals("auth-conf")) {
                //strongest client authentication, integrity, privacy
                if (qopString.length() > 0) qopString.append(",");
                qopString.append("auth-conf");
            }
        }
        
        String s = qopString.toString();
        
        // Sasl.QOP is set only if at least one QOP token appeared; "mutual-auth" alone sets only
        // SERVER_AUTH.
        if (!s.equals("")) {
            //only set this if there was a security level specified
            securityLayerProps.put(Sasl.QOP, s);
        }
        
        return securityLayerProps;
    }
    
    /**
     * Get name of host of SASL-CA server to connect to
     * @return hostname of server
     */
    public String getServerName() {
        return serverName;
    }
    
    /**
     * Get port number of SASL-CA server to connect to
     * @return port number of server
     */
    public int getServerPort() {
        return serverPort;
    }
    
    /**
     * Get the asymmetric key algorithm to be used
     * @return key algorithm to use
     */
    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }
    
    /**
     * Get the asymmetric key size to be used
     * @return key size to use
     */
    public int getKeySize() {
        return keySize;
    }
    
    /**
     * Get properties configuring the SASL security layer the CA will
     * use for authentication
     * @return SASL security layer properties
     */
    public Map<String, String> getSaslProperties() {
        // Null when no security layer property was given, not an empty map.
        return saslProperties;
    }
    
    /**
     * Get the CallbackHandler used by JAAS to interact with the user
     * @return the CallbackHandler
     */
    public CallbackHandler getCallbackHandler() {
        return cbh;
    }
    
    /**
     * Get a list of the TLS/SSL levels supported by the client
     * @return the client-supported TLS/SSL levels
     */
    public String[] getTLSProtocols() {
    	// Null when the property is absent; callers must handle that.
    	return this.tlsProtocols;
    }
    
    /**
     * Get a list of the TLS/SSL cipher suites supported by the client
     * @return the client-supported TLS/SSL cipher suites
     */
    public String[] getTLSCipherSuites() {
    	return this.cipherSuites;
    }
}
