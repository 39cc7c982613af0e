package net.melrotec.edugain.base;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.melrotec.edugain.validation.ValidationException;
import net.melrotec.edugain.validation.Validator;

import org.apache.log4j.Logger;

/**
 * Wrapper for HTTPS connections.
 * Can validate received credentials.
 * 
 * Usage scenario:
 * <pre>
 * {@code
 * SecureConnection connection = new SecureConnection(configurator);
 * connection.open(url);
 * connection.setGet();
 * StringBuffer contents = connection.getContents();
 * connection.open(anotherURL);
 * contents = connection.getContents();
 * }
 * </pre>
 */
public class SecureConnection {
  /**
   * Key store holder
   */
  private KeyStore      keystore = null;
  /**
   * Trust store holder
   */
  private KeyStore      truststore = null;
  /**
   * Connection handler
   */
  private HttpsURLConnection connection;
  /**
   * Connection factory
   */
  private SSLSocketFactory factory;
  /**
   * Key manager factory
   */
  private KeyManagerFactory kmf;
  /**
   * Trust manager factory
   */
  private TrustManagerFactory tmf;
  /**
   * Context
   */
  private SSLContext    context;
  /**
   * Configurator instance
   */
  private Configurator  cfg;
  /**
   * Server certificate
   */
  private X509Certificate   srv_crt;
  /**
   * Connection successfully opened (otherwise must be opened)
   */
  private boolean       opened = false;
  /**
   * Buffer to hold data to be exchanged
   */
  private StringBuffer  buffer = null;
  /**
   * Type of http request: GET or POST
   */
  private String        req_method = "GET";
  /**
   * Log handler
   */
  private Logger        log = Logger.getLogger(SecureConnection.class);
  /**
   * Response status code
   */
  private int           status_code;
  /**
   * Response status message
   */
  private String        status_message;
  
  /**
   * Implicit constructor, loads configuration from default source
   */
  public SecureConnection() throws BaseException {
    // First use creates the default configuration and bootstraps OpenSAML.
    cfg = Configurator.getInstance();
    
    try {
      // Both stores must be loaded before loadFactory, which builds the managers from these
      // fields.
      keystore = cfg.loadKeyStore();
      truststore = cfg.loadTrustStore();
      loadFactory();
    } catch(BaseException ex) {
      // Rewrapping keeps only the message of the original exception.
      throw new BaseException(ex.getLocalizedMessage());
    }
  }
  /**
   * Constructor using provided configurator
   * @param config instance of data source
   */
  public SecureConnection(Configurator config) throws BaseException {
    cfg = config;
    
    try {
      keystore = cfg.loadKeyStore();
      truststore = cfg.loadTrustStore();
      loadFactory();
    } catch(BaseException ex) {
      throw new BaseException(ex.getLocalizedMessage());
    }
  }
  /**
   * Constructor using provided key store, no credentials validation,
   * not opening connection when constructed
   * @param ks key store to be used as data source
   */
  public SecureConnection(KeyStore ks) throws BaseException {
    // No trust store is loaded here; initializing the trust manager factory with null makes it use
    // the JRE default trust store.
    keystore = ks;
    //key store password is read from the default configuration
    cfg = Configurator.getInstance();
    
    try {
      loadFactory();
    } catch(BaseException ex) {
      throw new BaseException(ex.getLocalizedMessage());
    }
  }

  /**
   * Constructor using certificate chain and default configurator
   * @param chain chain to be placed in trust store
   */  
  public SecureConnection(X509Certificate[] chain) throws BaseException {
    cfg = Configurator.getInstance();
    
    try {
      keystore = cfg.loadKeyStore();
      // The chain takes the place of the configured trust store and must be in place before the
      // factory is built.
      setTrustPath(chain);
      loadFactory();
    } catch(Exception ex) {
      throw new BaseException(ex.getLocalizedMessage());
    }
  }

  /**
   * Get status code
   * @return status of last response
   */
  public int getStatusCode() {
    return status_code;
  }
  
  /**
   * Get status message
   * @return message of last response
   */
  public String getStatusMessage() {
    return status_message;
  }
  
  /**
   * Load SSL connection factory
   */
  private void loadFactory() throws BaseException {
    try {
      // An unset key store password throws here and ends as the BaseException below; the same
      // password unlocks the keys.
      kmf = KeyManagerFactory.getInstance("NewSunX509");
      kmf.init(keystore, cfg.getProperties().getProperty(Configurator.PROPS_KEYSTORE_PASSWD).toCharArray());
      tmf = TrustManagerFactory.getInstance("SunX509");
      tmf.init(truststore);
      context = SSLContext.getInstance("TLS");
      // A null random source selects the default SecureRandom.
      context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      factory = context.getSocketFactory();
    } catch(Exception ex) {
      log.error("SSL context initialization failed");
      throw new BaseException("SSL context initialization failed");
    }
  }
  
  /**
   * Put certificate chain in the trust store
   * @param chain chain to be loaded in the trust store
   */
  public void setTrustPath(X509Certificate[] chain) throws BaseException {
    try {
      truststore = KeyStore.getInstance("JKS");
      // load(null) creates an empty store held only in memory.
      truststore.load(null, "dummy".toCharArray());

      for(int i=0;i<chain.length;i++) {
    	// Aliases are cert0, cert1 and so on, in chain order. The factory is not rebuilt here, so
    	// a call after construction does not affect connections.
    	truststore.setCertificateEntry("cert"+i, chain[i]);
      }
    } catch(Exception ex) {
      log.error("cannot build trust store from certificate chain");
      throw new BaseException("cannot build trust store from certificate chain");
    }
  }
  
  /**
   * Switch connection to GET mode
   */
  public void setGet() {
    req_method = "GET";
    log.info("switching to HTTP GET mode...");
  }
  
  /** 
   * Switch connection to POST mode
   */
  public void setPost() {
    req_method = "POST";
    log.info("switching to HTTP POST mode...");
  }
  
  /**
   * Open connection using predefined GET or POST mode, with
   * peer authentication
   * @param url resource to be accessed
   * @return connection
   */
  public HttpsURLConnection open(URL url) throws BaseException {
    return open(url, true);
  }
  
  /**
   * Open connection using predefined GET or POST mode
   * @param url resource to be accessed
   * @param validate TLS peer authentication is required
   * @return connection
   */
  public HttpsURLConnection open(URL url, boolean validate) throws BaseException {
    try {
      connection = (HttpsURLConnection)url.openConnection();
      connection.setSSLSocketFactory(factory);
      // The method must be chosen with setGet or setPost before open.
      connection.setRequestMethod(req_method);
      
      if(req_method.equals("POST")) {
        // POST needs output enabled before connect so the caller can write a body.
        connection.setDoOutput(true);
        connection.setDoInput(true);
      }
      connection.connect();
      
      // The first server certificate is the peer's own certificate.
      srv_crt = (X509Certificate)connection.getServerCertificates()[0];
    } catch(IOException ex) {
      log.error("cannot open connection (" + ex.getLocalizedMessage() +")");
      throw new BaseException("cannot open connection: " + ex.getLocalizedMessage());
    }
    if(validate) {
      try {
        // This check runs after the TLS handshake, on top of the trust store.
        Validator validator = new Validator();
        validator.validate(srv_crt);
        log.info("certificate for " + srv_crt.getSubjectDN().toString() + " was validated");
      } catch(ValidationException ex) {
        log.error("failed to validate server certificate, disconnecting...");
        connection.disconnect();  //disconnect if not validated!
        throw new BaseException("cannot validate server certificate");
      }
    }
    opened = true;
    
    log.info("successfully connected to " + url.toString());
    return connection;
  }
  
  /**
   * Get data received
   * @return string buffer with data proper to predefined mode
   */
  public StringBuffer getContents() throws BaseException {
    if(!opened) {
      log.info("cannot retrieve contents, open connection first");
      throw new BaseException("cannot retrieve contents, open connection first");
    }
    try {
      // The status is stored first, so it is kept even when reading the body then fails for a 4xx
      // or 5xx status.
      status_code = connection.getResponseCode();
      status_message = connection.getResponseMessage();
    } catch(IOException ex) {
      log.error("cannot retrieve response code ("+ ex.getLocalizedMessage() + ")");
      throw new BaseException("cannot retrieve response code (" + ex.getLocalizedMessage()+")");
    }
    buffer =  new StringBuffer();

    try {
      // The body is always decoded as UTF-8, whatever charset the response declares.
      InputStreamReader is = new InputStreamReader(new BufferedInputStream(connection.getInputStream()), "UTF-8");
      int c;
      while((c = is.read()) != -1) {
        buffer.append((char)c);
      }
    } catch(IOException ex) {
      log.error("cannot retrieve contents ("+ex.getLocalizedMessage()+")");
      throw new BaseException("cannot retrieve contents ("+ex.getLocalizedMessage()+")");
    }
    // An empty path is logged as /.
    log.info("successfully retrieved " + (connection.getURL().getPath().equals("") ? "/" : connection.getURL().getPath()));
    return buffer;
  }
}
