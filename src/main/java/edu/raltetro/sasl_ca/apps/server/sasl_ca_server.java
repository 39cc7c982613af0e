/*
 * Runs a SASL-authenticated certificate authority as a daemon. init reads sasl-ca.properties from
 * the classpath and checks that every configured SASL mechanism has a server factory. It then
 * loads the authorization policies, principal mappers, serial number generator and certificate
 * database by class name, and wires them into a CertificateEngine. The STARTTLS credential is
 * loaded from, or issued into, the same keystore that holds the handle keys. start logs in through
 * JAAS, opens a loopback shutdown listener and the service socket, and hands each accepted
 * connection to a thread pool as a ServerConnectionHandler. A shutdown message on the loopback
 * port, or a daemon host calling the Daemon methods, runs stop and then destroy, which use objects
 * that init and start built.
 */
package edu.raltetro.sasl_ca.apps.server;

import cdc.standard.CDCStandardProvider;

import codec.pkcs10.CertificationRequest;

import com.sun.security.auth.callback.TextCallbackHandler;

import edu.raltetro.sasl_ca.CertType;
import edu.raltetro.sasl_ca.CertificateEngine;
import edu.raltetro.sasl_ca.ClientProtocolHandler;
import edu.raltetro.sasl_ca.CryptoShibHandle;
import edu.raltetro.sasl_ca.ServerConnectionHandler;
import edu.raltetro.sasl_ca.StartTLSConfig;
import edu.raltetro.sasl_ca.authz.CertPolicy;
import edu.raltetro.sasl_ca.authz.CertPolicySetupException;
import edu.raltetro.sasl_ca.certdb.CertDB;
import edu.raltetro.sasl_ca.certdb.CertDBException;
import edu.raltetro.sasl_ca.jmx.ThreadPoolExecutorWrapper;
import edu.raltetro.sasl_ca.mapper.PrincipalMapper;
import edu.raltetro.sasl_ca.mechanisms.PlainProvider;
import edu.raltetro.sasl_ca.serial.SerialNumberGenerator;
import edu.raltetro.sasl_ca.serial.SerialNumberGeneratorSetupException;
import edu.raltetro.sasl_ca.util.MandatoryPropertyNames;
import edu.raltetro.sasl_ca.util.OptionalPropertyNames;
import edu.raltetro.sasl_ca.util.PropertiesConverter;
import edu.raltetro.sasl_ca.util.Util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.Subject;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServerFactory;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.apache.log4j.Logger;

public class sasl_ca_server implements Daemon {
	/**
	 * Both are set by getConfig from saslca.ServerName and saslca.ServerPort; the name is also the
	 * bind address and is handed to every connection handler.
	 */
	private String hostName;
	private int hostPort;
	/**
	 * Mechanism names from saslca.SaslMechanisms; principal mapper and security layer setup both
	 * walk this array and key their maps by these names.
	 */
	private String[] mechanisms;
	private static final Logger logger = Logger.getLogger(sasl_ca_server.class);
	/**
	 * Merged configuration; every setup method reads from this map, so getConfig must run before
	 * any of them.
	 */
	private Map<String, String> properties;
	/**
	 * Per-mechanism SASL property maps built by setupSaslSecurityLayer and passed to every
	 * connection handler.
	 */
	private Map<String, Map<String, String>> saslSecLayerProperties;
	private ThreadPoolExecutor threadpool;
	/**
	 * Unbounded work queue for threadpool; accepted connections wait here while the pool's running
	 * threads are busy.
	 */
	private LinkedBlockingQueue<Runnable> threadQueue = new LinkedBlockingQueue<Runnable>();
	private CryptoShibHandle handleGenerator;
	private SerialNumberGenerator sng;
	private CertificateEngine certEngine;
	private StartTLSConfig tlsConfig;
	/**
	 * Keyed by mechanism name, with one entry for each configured mechanism.
	 */
	private Map<String, PrincipalMapper> principalMappers;
	/**
	 * Initialized CertPolicy plug-ins in saslca.authz order, passed to certEngine and disposed in
	 * destroy.
	 */
	private List<CertPolicy> csrPolicyList;
	private CertDB certDB;
	private int threadTimeOut = 60; // thread pool timeout, in seconds
	/**
	 * Bound in start and closed by stop; its closed state is what tells the accept loop to exit.
	 */
	private ServerSocket serverSocket;
	
	/**
	 * Minimal DaemonContext that lets main drive init the way a daemon host would; it offers no
	 * controller.
	 */
	static class ArgumentWrapper implements DaemonContext {
		private String[] arguments;
		public ArgumentWrapper(String[] args) {
			this.arguments = args;
		}
		public String [] getArguments() {
			return arguments;
		}
		public DaemonController getController() {
			return null;
		}
		
	}
	
	/**
	 * start returns once the socket is bound; the non-daemon listener threads then keep the JVM
	 * running.
	 */
	public static void main(String[] args) throws Exception {
		sasl_ca_server server = new sasl_ca_server();
		ArgumentWrapper argWrapper = new ArgumentWrapper(args);
		server.init(argWrapper);
		server.start();
	}
	
	/**
	 * Order matters: mechanisms come from getConfig and are verified before anything is built on
	 * them. The four plug-ins must exist before CertificateEngine takes them. setupTLS comes last
	 * because issuing a new STARTTLS certificate goes through certEngine.
	 */
	public void init(DaemonContext context) throws Exception {
		logger.info("SASL-CA 0.4.2");
		// Registered before verifySaslMechanisms so any SASL factories this provider supplies are
		// counted among the available mechanisms.
		Security.addProvider(new PlainProvider());
		getConfig();
		verifySaslMechanisms(mechanisms);
		csrPolicyList = setupAuthorizationPlugins();
		handleGenerator = setupHandleGenerator();
		principalMappers = setupPrincipalMappers();
		sng = setupSerialNumberGenerator();
		certDB = setupCertDB();
		certEngine = new CertificateEngine(properties, 
				csrPolicyList, handleGenerator, sng, certDB);
		
		saslSecLayerProperties = setupSaslSecurityLayer();
		
		tlsConfig = setupTLS();
	}
	
	/**
	 * Returns once the service port is bound, as a daemon host (jsvc) requires; the accept loop
	 * runs in its own thread. The shutdown listener is created before the main socket is bound, so
	 * a second instance on the same host fails binding port 8804 before taking the service port.
	 * When stop closes serverSocket, the pending accept throws and the accept loop ends.
	 */
	public void start() throws Exception {
		logger.info("listening on: " + hostName + ":" + hostPort);
		
		logger.info("Obtaining credentials...");
		// This handler and the Subject from the login are shared by every connection handler; the
		// login can prompt on the console through it.
		TextCallbackHandler cbh = new TextCallbackHandler();
		
		Subject subj = Util.jaasLogin(cbh);
		logger.info("got credentials.");
		logger.debug(subj);
		
		Thread shutdownThread = new Thread(new ShutdownThreadRunner(), "shutdownsocket listener");
		// Not a daemon, so a JVM started through main lives until the listener has run destroy.
		shutdownThread.setDaemon(false);
		shutdownThread.start();
		
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(hostName, hostPort));
		
		new Thread(new Runnable() {
			public void run() {
				// Runs until accept fails on a closed socket. Any other failure, such as building
				// the handler or the executor refusing work after shutdown, is logged, and only
				// that one connection is closed.
				while (true) {
					Socket connection = null;
					try {
						connection = serverSocket.accept();
						ServerConnectionHandler sch = new ServerConnectionHandler(connection, 
									subj, cbh, hostName, mechanisms,
									certEngine, principalMappers, tlsConfig,
									saslSecLayerProperties);
						// Handing the connection to the pool frees this loop to accept the next
						// client at once.
						threadpool.execute(sch);
					} catch (Exception ex) {
						// Only a closed service socket ends the loop, so an error on one
						// connection does not stop the service.
						if (serverSocket.isClosed()) {
							logger.info("stopped accepting connections: " + ex.getMessage());
							break;
						}
						logger.error("error handling incoming connection", ex);
						if (connection != null) {
							try {
								connection.close();
							} catch (IOException closeEx) {
								logger.debug("error closing connection", closeEx);
							}
						}
					}
				}
			}
		}, "connection listener").start();
	}
	
	/**
	 * Adds the provider once per instance, before init runs; init adds PlainProvider afterwards.
	 */
	public sasl_ca_server() {
		Security.addProvider(new CDCStandardProvider());
	}
	
	/**
	 * Closing the service socket first stops new connections. shutdown lets queued handlers run,
	 * and awaitTermination gives up after 30 seconds whether or not they are done. This method is
	 * synchronized with destroy, so a call from the shutdown thread and one from a daemon host
	 * cannot interleave.
	 */
	public synchronized void stop() throws Exception {
		serverSocket.close();
		threadpool.shutdown();
		logger.info("waiting up to 30 seconds to for queued requests to finish processing.");
		threadpool.awaitTermination(30, TimeUnit.SECONDS);
	}
	
	/**
	 * Uses fields that init sets, so it must only follow a successful init.
	 */
	public synchronized void destroy() {
		// certEngine.dispose() disposes the CertDB as well
		certEngine.dispose();
		sng.dispose();
		
		for (PrincipalMapper pm : principalMappers.values()) {
			pm.dispose();
		}
		for (CertPolicy cp : csrPolicyList) {
			cp.dispose();
		}
	}
	
	private void getConfig() throws Exception {
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		// getResourceAsStream returns null when the file is not on the system class path, and load
		// then fails, so the file is required.
		InputStream propsFile = loader.getResourceAsStream("sasl-ca.properties");
		Properties tempProps = new Properties();
		tempProps.load(propsFile);
		propsFile.close();
		
		MandatoryPropertyNames mandatoryProps = new MandatoryPropertyNames();
		OptionalPropertyNames optionalProps = new OptionalPropertyNames();
		// Later putAll calls overwrite earlier entries, so for the same key the mandatory
		// conversion, and after it the optional one, win over the plain copy.
		properties = PropertiesConverter.convertAllProperties(tempProps);
		properties.putAll(PropertiesConverter.convertProperties(tempProps, mandatoryProps, true));
		properties.putAll(PropertiesConverter.convertProperties(tempProps, optionalProps, false));
		
		hostName = properties.get("saslca.ServerName");
		hostPort = Integer.parseInt(properties.get("saslca.ServerPort"));
		// Names are split on single spaces; a doubled space yields an empty name, which
		// verifySaslMechanisms then rejects.
		mechanisms = properties.get("saslca.SaslMechanisms").split(" ");
		String prngAlgorithm = properties.get("saslca.PRNGAlgorithm");
		String prngProvider = properties.get("saslca.PRNGProvider");
		// The random-source settings are applied before any plug-in is loaded or any key pair is
		// generated.
		Util.setSecureRandomProperties(prngAlgorithm, prngProvider);
		
		try {
			// A missing or non-numeric value makes parseInt throw, which keeps the default of 60
			// seconds.
			threadTimeOut = Integer.parseInt(properties.get("saslca.ThreadPoolTimeOut"));
		}
		catch (Exception ex) {
			logger.debug("Illegal value specified for saslca.ThreadPoolTimeOut. Using " + threadTimeOut + " seconds.");
		}
		
		int maxThreads = Integer.parseInt(properties.get("saslca.MaxThreads"));
		// The core size is half of saslca.MaxThreads, rounded down: 10 gives 5 core and 10 maximum
		// threads, and 7 gives 3 and 7. Threads above the core count end after threadTimeOut idle
		// seconds.
		threadpool = new ThreadPoolExecutor(maxThreads/2, maxThreads, threadTimeOut, TimeUnit.SECONDS, threadQueue);
		// The pool is exposed through JMX under a fixed name. A second registration in the same
		// JVM throws, so only one instance can complete init per JVM.
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer(); 
		ObjectName name = new ObjectName("edu.raltetro.sasl_ca:type=admin"); 
		ThreadPoolExecutorWrapper mbean = new ThreadPoolExecutorWrapper(threadpool); 
		mbeanServer.registerMBean(mbean, name); 
	}

	/**
	 * Loads the secret cipher key and MAC key that CryptoShibHandle is built with. They come from
	 * the same keystore file that setupTLS reads for the STARTTLS credential and the signing
	 * certificate.
	 */
	private CryptoShibHandle setupHandleGenerator() throws Exception {
		String keyStoreFile = properties.get("saslca.KeyStore.File");
		String keyStorePassword = properties.get("saslca.KeyStore.Password");
		String keyStoreType = properties.get("saslca.KeyStore.Type");
		
		String cipherAlgorithm = properties.get("saslca.CryptoHandleAlg");
		String cipherProvider = properties.get("saslca.CryptoHandleAlgProvider");
		String cipherKeyAlias = properties.get("saslca.KeyStore.EncryptionKeyAlias");
		String cipherKeyPassword = properties.get("saslca.KeyStore.EncryptionKeyPassword");
		
		String macAlgorithm = properties.get("saslca.CryptoHandleMAC");
		// Cipher and MAC read the same provider property, so both algorithms must be available
		// from that one provider.
		String macProvider = properties.get("saslca.CryptoHandleAlgProvider");
		String macKeyAlias = properties.get("saslca.KeyStore.MACKeyAlias");
		String macKeyPassword = properties.get("saslca.KeyStore.MACKeyPassword");
		
		// parseInt throws if saslca.OpaqueCertLifetime is missing or not a whole number, which
		// aborts init.
		int handleLifetime = Integer.parseInt(properties.get("saslca.OpaqueCertLifetime"));
		
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(keyStoreFile);
			keyStore.load(fis, keyStorePassword.toCharArray());
		}
		finally {
			if (fis != null) {
				fis.close();
			}
		}
		
		System.out.println("cipherKeyAlias: " + cipherKeyAlias +
				" ks.containsAlias: " + keyStore.containsAlias(cipherKeyAlias));
		
		// Both aliases must hold secret keys; a key of any other type fails the SecretKey cast
		// with ClassCastException.
		Key key = keyStore.getKey(cipherKeyAlias, cipherKeyPassword.toCharArray());
		SecretKey cipherKey = (SecretKey)key;
		
		SecretKey macKey = (SecretKey)keyStore.getKey(macKeyAlias, macKeyPassword.toCharArray());
		
		return new CryptoShibHandle(cipherAlgorithm, cipherProvider, cipherKey, macAlgorithm, macProvider, macKey, handleLifetime);
	}
	
	/**
	 * Builds one mapper per configured mechanism through the class's no-argument constructor;
	 * mappers get no configuration step. The first mechanism with a missing setting or an unusable
	 * class aborts the whole setup.
	 */
	private Map<String, PrincipalMapper> setupPrincipalMappers() throws ClassLoadingException, IllegalArgumentException {
		Map<String, PrincipalMapper> principalMappers = new HashMap<String, PrincipalMapper>();
		
		for (String mechanism : mechanisms) {
			// For example, mechanism PLAIN reads saslca.PrincipalMapper.PLAIN.
			final String mapperClassName = properties.get("saslca.PrincipalMapper." + mechanism);
			if (mapperClassName == null) {
				String logMessage = "Missing PrincipalMapper setting for mechanism " + mechanism + ". ";
				logMessage += "Please set a value for ";
				logMessage += "saslca.PrincipalMapper.";
				logMessage += mechanism + " in ";
				logMessage += "sasl-ca.properties";
				logger.error(logMessage);
				throw new IllegalArgumentException("properties does not contain key saslca.PrincipalMapper." + mechanism);
			}
			try {
				Object instance = java.lang.Class.forName(mapperClassName).newInstance();
				if (instance instanceof edu.raltetro.sasl_ca.mapper.PrincipalMapper) {
					PrincipalMapper pm = (edu.raltetro.sasl_ca.mapper.PrincipalMapper)instance;
					principalMappers.put(mechanism, pm);
					logger.info("Using principal mapper " + mapperClassName + " for mechanism " + mechanism);
				}
				else {
					String errorMessage = "Class " + mapperClassName + " is not a PrincipalMapper. ";
					errorMessage += "You must specify a principal mapper for SASL mechanism ";
					errorMessage += mechanism;
					logger.error(errorMessage);
					throw new IllegalArgumentException(errorMessage);
				}
			}
			catch (ClassNotFoundException ex) {
				String errorMessage = "No class definition found for principal mapper " + mapperClassName;
				logger.fatal(errorMessage, ex);
				throw new ClassLoadingException(errorMessage, ex);
			}
			catch (LinkageError ex) {
				String errorMessage = "Unable to link principal mapper class " + mapperClassName;
				logger.fatal(errorMessage, ex);
				throw new ClassLoadingException(errorMessage, ex);
			}
			catch (InstantiationException ex) {
				String errorMessage = "Unable to instantiate principal mapper class " + mapperClassName;
				logger.fatal(errorMessage, ex);
				throw new ClassLoadingException(errorMessage, ex);
			}
			catch (IllegalAccessException ex) {
				String errorMessage = "Unable to instantiate principal mapper class " + mapperClassName;
				logger.fatal(errorMessage, ex);
				throw new ClassLoadingException(errorMessage, ex);
			}
		}
		
		return principalMappers;
	}
	
	/**
	 * Gathers every mechanism name that the installed SaslServerFactory instances offer, then
	 * requires each configured name to be among them. The first name that is missing throws
	 * SaslException.
	 */
	private void verifySaslMechanisms(String[] mechanisms) throws SaslException {
		ArrayList<String> registeredMechanisms = new ArrayList<String>();
		
		Enumeration<SaslServerFactory> saslServerFactories = Sasl.getSaslServerFactories();
		while(saslServerFactories.hasMoreElements()) {
			SaslServerFactory ssf = saslServerFactories.nextElement();
			logger.debug("processing SaslServerFactory: " + ssf.getClass().getName());
			// A null property map asks the factory for all its mechanisms, with no policy
			// filtering.
			final String[] ssfMechanisms = ssf.getMechanismNames(null);
			for (String foundMechanism : ssfMechanisms) {
				// A name offered by several factories is stored once.
				if (! registeredMechanisms.contains(foundMechanism)) {
					registeredMechanisms.add(foundMechanism);
				}
			}
		}
		
		for (String mechanism : mechanisms) {
			if (! registeredMechanisms.contains(mechanism)) {
				final String errorMessage = "Unable to find SaslServerFactory for SASL mechanism " + mechanism;
				logger.error(errorMessage);
				throw new SaslException(errorMessage);
			}
		}
	}
	
	/**
	 * Reads saslca.authz as a space-separated list of CertPolicy class names and returns the
	 * initialized plug-ins in that order. Without the key the list is empty and setup only warns.
	 */
	private List<CertPolicy> setupAuthorizationPlugins() throws CertPolicySetupException {
		List<CertPolicy> csrAuthZList = new ArrayList<CertPolicy>();
		
		String authZModuleList = properties.get("saslca.authz");
		if (authZModuleList == null) {
			logger.warn("No CSR authorization modules registered");
		}
		else {
			String[] moduleList = authZModuleList.split(" ");
			for (String moduleName : moduleList) {
				try {
					java.lang.Object instance = java.lang.Class.forName(moduleName).newInstance();
					if (instance instanceof CertPolicy) {
						CertPolicy cp = (CertPolicy)instance;
						// Unlike the serial number generator and CertDB, this prefix is used
						// unchanged, so the policy receives exactly the keys that start with what
						// getPrefix returns.
						String prefix = cp.getPrefix();
						Map<String, String> authzProperties = filterProperties(prefix);
						cp.initialize(prefix, authzProperties);
						csrAuthZList.add(cp);
						logger.info("registered CertPolicy class " + moduleName);
					}
					else {
						logger.error("Class " + moduleName + " is not a CertPolicy class.");
						throw new CertPolicySetupException("Class " + moduleName + " is not a CertPolicy class.");
					}
				}
				catch (ClassNotFoundException ex) {
					String errorMessage = "No class definition found for CertPolicy module " + moduleName;
					logger.error(errorMessage, ex);
					throw new CertPolicySetupException(errorMessage, ex);
				}
				catch (LinkageError ex) {
					String errorMessage = "Unable to link CertPolicy class " + moduleName;
					logger.error(errorMessage, ex);
					throw new CertPolicySetupException(errorMessage, ex);
				}
				catch (InstantiationException ex) {
					String errorMessage = "Unable to instantiate CertPolicy class " + moduleName;
					logger.error(errorMessage, ex);
					throw new CertPolicySetupException(errorMessage, ex);
				}
				catch (IllegalAccessException ex) {
					String errorMessage = "Unable to instantiate CertPolicy class " + moduleName;
					logger.error(errorMessage, ex);
					throw new CertPolicySetupException(errorMessage, ex);
				}
			}
		}
		
		return csrAuthZList;
	}
	
	/**
	 * Loads the class named by saslca.SerialNumberGenerator, or HashedTimeSerialNumberGenerator
	 * when the key is unset, and initializes it with its own settings.
	 */
	private SerialNumberGenerator setupSerialNumberGenerator() throws SerialNumberGeneratorSetupException {
		String sngClassName = properties.get("saslca.SerialNumberGenerator");
		if (sngClassName == null) {
			logger.info("No SerialNumberGenerator specified. Defaulting to HashedTimeSerialNumberGenerator");
			sngClassName = "edu.raltetro.sasl_ca.serial.HashedTimeSerialNumberGenerator";
		}
		try {
			Object instance = java.lang.Class.forName(sngClassName).newInstance();
			if (instance instanceof SerialNumberGenerator) {
				SerialNumberGenerator sng = (SerialNumberGenerator)instance;
				// If getPrefix returns "x", the prefix is saslca.SerialNumberGenerator.x. and a
				// key such as saslca.SerialNumberGenerator.x.y is passed on under that full name.
				String prefix = "saslca.SerialNumberGenerator." + sng.getPrefix() + ".";
				Map<String, String> sngProps = filterProperties(prefix);
				sng.initialize(prefix, sngProps);
				logger.info("Using serial number generator " + sngClassName);
				return sng;
			}
			else {
				String errorMessage = "Unable to load SerialNumberGenerator class " + sngClassName;
				logger.fatal(errorMessage);
				throw new SerialNumberGeneratorSetupException(errorMessage);
			}
		}
		catch (ClassNotFoundException ex) {
			String errorMessage = "No class definition found for SerialNumberGenerator " + sngClassName;
			logger.fatal(errorMessage, ex);
			throw new SerialNumberGeneratorSetupException(errorMessage, ex);
		}
		catch (LinkageError ex) {
			String errorMessage = "Unable to link SerialNumberGenerator class " + sngClassName;
			logger.fatal(errorMessage, ex);
			throw new SerialNumberGeneratorSetupException(errorMessage, ex);
		}
		catch (InstantiationException ex) {
			String errorMessage = "Unable to instantiate SerialNumberGenerator class " + sngClassName;
			logger.fatal(errorMessage, ex);
			throw new SerialNumberGeneratorSetupException(errorMessage, ex);
		}
		catch (IllegalAccessException ex) {
			String errorMessage = "Unable to instantiate SerialNumberGenerator class " + sngClassName;
			logger.fatal(errorMessage, ex);
			throw new SerialNumberGeneratorSetupException(errorMessage, ex);
		}
		catch (Exception ex) {
			String errorMessage = "Generic error while initializing SerialNumberGenerator class " + sngClassName;
			logger.fatal(errorMessage, ex);
			throw new SerialNumberGeneratorSetupException(errorMessage, ex);
		}
	}
	
	/**
	 * Follows the same loading pattern as the serial number generator, except that saslca.CertDB
	 * is required and has no default.
	 */
	private CertDB setupCertDB() throws CertDBException {
		String certDBClassName = properties.get("saslca.CertDB");
		if (certDBClassName == null) {
			logger.error("No CertDB specified.");
			throw new CertDBException("No CertDB specified");
		}
		try {
			Object instance = java.lang.Class.forName(certDBClassName).newInstance();
			if (instance instanceof CertDB) {
				CertDB certDB = (CertDB)instance;
				// The prefix is built the same way: getPrefix "x" gives saslca.CertDB.x.
				String prefix = "saslca.CertDB." + certDB.getPrefix() + ".";
				Map<String, String> certDBProps = filterProperties(prefix);
				certDB.initialize(prefix, certDBProps);
				logger.info("Using CertDB " + certDBClassName);
				return certDB;
			}
			else {
				String errorMessage = "Unable to load CertDB class " + certDBClassName;
				logger.fatal(errorMessage);
				throw new CertDBException(errorMessage);
			}
		}
		catch (ClassNotFoundException ex) {
			String errorMessage = "No class definition found for CertDB " + certDBClassName;
			logger.fatal(errorMessage, ex);
			throw new CertDBException(errorMessage, ex);
		}
		catch (LinkageError ex) {
			String errorMessage = "Unable to link CertDB class " + certDBClassName;
			logger.fatal(errorMessage, ex);
			throw new CertDBException(errorMessage, ex);
		}
		catch (InstantiationException ex) {
			String errorMessage = "Unable to instantiate CertDB class " + certDBClassName;
			logger.fatal(errorMessage, ex);
			throw new CertDBException(errorMessage, ex);
		}
		catch (IllegalAccessException ex) {
			String errorMessage = "Unable to instantiate CertDB class " + certDBClassName;
			logger.fatal(errorMessage, ex);
			throw new CertDBException(errorMessage, ex);
		}
	}
	
	/**
	 * Turns each mechanism's saslca.SaslMechanisms.<mechanism> setting into a map of standard
	 * javax.security.sasl property names.
	 */
	private Map<String, Map<String, String>> setupSaslSecurityLayer() {
		Map<String, Map<String, String>> securityLayerProps = new HashMap<String, Map<String, String>>();
		for (String mechanism : mechanisms) {
			String s = properties.get("saslca.SaslMechanisms." + mechanism);
			// With no setting, qop is set explicitly to auth: authentication only, with no
			// security layer.
			if (s == null) {
				logger.info("No SASL security layer configuration for mechanism " + mechanism + ". Using authentication only");
				Map<String, String> secProps = new ConcurrentHashMap<String, String>();
				secProps.put("javax.security.sasl.qop", "auth");
				securityLayerProps.put(mechanism, secProps);
			}
			else {
				String[] components = s.split(" ");
				// any of: mutual-auth auth-only auth-int auth-conf
				
				Map<String, String> secProps = new ConcurrentHashMap<String, String>();
				boolean mutualAuth = false;
				boolean authOnly = false;
				boolean authInt = false;
				boolean authConf = false;
				// Unknown words are ignored, and each known word only sets a flag, so repeating a
				// word has no effect.
				for (String c : components ) {
					if (c.equals("mutual-auth")) {
						mutualAuth = true;
					}
					else if (c.equals("auth-only")) {
						authOnly = true;
					}
					else if (c.equals("auth-int")) {
						authInt = true;
					}
					else if (c.equals("auth-conf")) {
						authConf = true;
					}
				}
				
				// Qop values always come out in the fixed order auth, auth-int, auth-conf,
				// whatever the order in the setting. For example, "auth-conf mutual-auth auth-int"
				// gives qop auth-int,auth-conf plus server authentication set to true.
				StringBuilder qopString = new StringBuilder();
				if (mutualAuth) {
					secProps.put("javax.security.sasl.server.authentication", "true");
				}
				if (authOnly) {
					if (qopString.length() > 0)
						qopString.append(",");
					qopString.append("auth");
				}
				if (authInt) {
					if (qopString.length() > 0)
						qopString.append(",");
					qopString.append("auth-int");
				}
				if (authConf) {
					if (qopString.length() > 0)
						qopString.append(",");
					qopString.append("auth-conf");
				}
				s = qopString.toString();
				// A setting with only mutual-auth or only unknown words leaves qop unset. The
				// mechanism's own default then applies, not the explicit auth of the unset case.
				if (! s.equals("")) {
					secProps.put("javax.security.sasl.qop", s);
				}
				securityLayerProps.put(mechanism, secProps);
			}
		}
		
		return securityLayerProps;
	}
	
	/**
	 * Holds the chain and private key that makeStartTLSCert issues, so setupTLS can replace both
	 * together.
	 */
	private static class X509Credential {
		public X509Certificate[] certChain;
		public PrivateKey key;
	}
	
	/**
	 * Loads or issues the STARTTLS server credential and wraps it in key managers for
	 * StartTLSConfig. An existing entry is reissued when it has expired, is not signed by the
	 * current signing certificate, or fails chain validation. Each check runs on whatever chain
	 * the earlier checks left.
	 */
	private StartTLSConfig setupTLS() throws Exception {
		StartTLSConfig tlsConfig = new StartTLSConfig();
		
		KeyStore masterKeyStore = null;
		X509Certificate[] certChain = null;
		PrivateKey key = null;
		
		String keyStoreType = properties.get("saslca.KeyStore.Type");
		String keystoreFileName = properties.get("saslca.KeyStore.File");
		// This is the same keystore file and password that setupHandleGenerator reads, so a
		// reissued entry is saved alongside the handle keys.
		char keyStorePassword[] = properties.get("saslca.KeyStore.Password").toCharArray();
		masterKeyStore = KeyStore.getInstance(keyStoreType);
		
		FileInputStream keyStoreFile = null;
		try {
			keyStoreFile = new FileInputStream(keystoreFileName);
			masterKeyStore.load(keyStoreFile, keyStorePassword);
		} finally {
			if (keyStoreFile != null) {
				keyStoreFile.close();
			}
		}
		
		if (masterKeyStore.containsAlias("STARTTLS")) {
			// An entry of another kind at this alias stops init; it is not replaced.
			if( ! masterKeyStore.entryInstanceOf("STARTTLS", KeyStore.PrivateKeyEntry.class)) {
				logger.error("KeyStore contains a STARTTLS entry of the incorrect type at alias STARTTLS");
				throw new Exception("KeyStore contains a STARTTLS entry of the incorrect type at alias STARTTLS");
			}
			logger.info("found pre-existing STARTTLS certificate");
			// This entry password must match the one makeStartTLSCert uses when it stores the
			// entry.
			KeyStore.PasswordProtection pass = new KeyStore.PasswordProtection("STARTTLS".toCharArray());
			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)masterKeyStore.getEntry("STARTTLS", pass);
			certChain = (X509Certificate[])entry.getCertificateChain();
			key = entry.getPrivateKey();
			
			// verify that the cert has not expired
			Date now = new Date();
			// certChain[0] is the end-entity certificate; only its notAfter is checked, not its
			// notBefore.
			if (now.after(certChain[0].getNotAfter())) {
				logger.error("auto-generated TLS cert has expired. Making new STARTTLS certificate with alias STARTTLS");
				X509Credential cred = makeStartTLSCert(masterKeyStore, keystoreFileName, keyStorePassword);
				certChain = cred.certChain;
				key = cred.key;
			}
			
			// verify that it is signed by the current signing cert
			String signingCertAlias = properties.get("saslca.KeyStore.Alias");
			// Verifies the leaf's signature over its TBS bytes against the public key of the
			// saslca.KeyStore.Alias entry, using the algorithm the leaf names.
			X509Certificate signingCert = getSigningCert(masterKeyStore, signingCertAlias);
			Signature sig = Signature.getInstance(certChain[0].getSigAlgName());
			sig.initVerify(signingCert.getPublicKey());
			sig.update(certChain[0].getTBSCertificate());
			boolean valid = sig.verify(certChain[0].getSignature());
			if (! valid) {
				logger.error("STARTTLS not signed by current signing cert. Making new STARTTLS cert");
				X509Credential cred = makeStartTLSCert(masterKeyStore, keystoreFileName, keyStorePassword);
				certChain = cred.certChain;
				key = cred.key;
			}
			
			// verify that it PKIX validates
			valid = Util.verifyCertChain(certChain);
			if (! valid) {
				logger.error("STARTTLS cert chain does not PKIX validate. Making new STARTTLS cert");
				X509Credential cred = makeStartTLSCert(masterKeyStore, keystoreFileName, keyStorePassword);
				certChain = cred.certChain;
				key = cred.key;
			}
		}
		else {
			logger.info("No STARTTLS certificate found; attempting to create one.");
			X509Credential cred = makeStartTLSCert(masterKeyStore,keystoreFileName,keyStorePassword);
			certChain = cred.certChain;
			key = cred.key;
		}
		
		// initialize a KeyManagerFactory with the certChain and key
		
		KeyStore kmfKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A null stream creates an empty keystore, so the key managers see only the STARTTLS
		// credential and no other key from the master keystore.
		kmfKeyStore.load(null);
		kmfKeyStore.setKeyEntry("STARTTLS", key, "STARTTLS".toCharArray(), certChain);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		// This password must match the one given to setKeyEntry just above.
		kmf.init(kmfKeyStore, "STARTTLS".toCharArray());
		
		tlsConfig.setStartTLSKeyManagers(kmf.getKeyManagers());
		
		// initialize the StartTLSProtocols property if "saslca.STARTTLS.Protocols" is not null
		String s = properties.get("saslca.STARTTLS.Protocols");
		// The value is trimmed and then split on single spaces; when the property is absent the
		// setter is not called.
		if (s != null) {
			tlsConfig.setStartTLSProtocols(s.trim().split(" "));
		}
		// initialize the StartTLSCipherSuites property if "saslca.STARTTLS.CipherSuites" is not null
		s = properties.get("saslca.STARTTLS.CipherSuites");
		if (s != null) {
			tlsConfig.setStartTLSCipherSuites(s.trim().split(" "));
		}
		
		return tlsConfig;
	}
	
	/**
	 * Needs certEngine, so it can only be called after init has built it. Issues a peerserver
	 * certificate for a fresh 2048-bit RSA key. The server name is the CN and the first alt name,
	 * followed by saslca.STARTTLS.AdditionalHostNames. The whole keystore, including the handle
	 * keys, is rewritten to keystoreFile with the keystore password.
	 */
	private X509Credential makeStartTLSCert(KeyStore keystore, String keystoreFile, char[] keyStorePassword) throws Exception {
		KeyPair kp = Util.generateKeyPair("RSA", 2048);
		X509Credential cred = new X509Credential();
		cred.key = kp.getPrivate();
		
		String hostname = properties.get("saslca.ServerName");
		// The subject CN is peerserver: followed by the configured server name.
		CertificationRequest csr = ClientProtocolHandler.generateCSR("CN=peerserver:" + hostname, kp, "SHA256withRSA");
		ArrayList<String> altNames = new ArrayList<String>();
		altNames.add(hostname);
		// With AdditionalHostNames set to "a b", the alt names are the server name, then a, then
		// b.
		String s = properties.get("saslca.STARTTLS.AdditionalHostNames");
		if (s != null) {
			altNames.addAll(Arrays.asList(s.trim().split(" ")));
		}
		// The local host's address is passed alongside the alt names.
		X509Certificate[] certChain = certEngine.createCertificate(csr, CertType.peerserver, "sasl-ca-starttls", new InetAddress[] {InetAddress.getLocalHost()}, altNames.toArray(new String[altNames.size()]));
		cred.certChain = certChain;
		
		logger.info("generated new STARTTLS cert");
		// Replaces any existing STARTTLS entry in memory before the whole keystore is written
		// back.
		keystore.setKeyEntry("STARTTLS", cred.key, "STARTTLS".toCharArray(), certChain);
		FileOutputStream fos = new FileOutputStream(keystoreFile);
		try {
			keystore.store(fos, keyStorePassword);
		} finally {
			fos.close();
		}
		
		return cred;
	}
	
	/**
	 * Returns the first certificate of the key entry's chain. When the alias has no chain,
	 * indexing the null array throws and the plain certificate entry is tried instead; any further
	 * failure returns null.
	 */
	private X509Certificate getSigningCert(KeyStore keystore, String alias) {
		try {
			final Certificate chain[] = keystore.getCertificateChain(alias);
			return (X509Certificate)chain[0];
		}
		catch (Exception ex) {
			try {
				final Object cert = keystore.getCertificate(alias);
				return (X509Certificate) cert;
			}
			catch (Exception nestedEx) {
				return null;
			}
		}
	}
	
	/**
	 * Retrieves the subset of the properties previously loaded into <code>properties</code>
	 * whose names start with the given prefix, and returns them as a map.
	 * 
	 * @param prefix	The prefix that determines which properties will be returned in the map
	 * @return			A map of the matching properties, keyed by their full names.
	 */
	private Map<String, String> filterProperties(final String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException("prefix is null");
		}
		
		// Keys keep their full names: with prefix saslca.CertDB.x., the key saslca.CertDB.x.url
		// stays under that name, not url. An empty prefix copies every property.
		Map<String, String> filteredProperties = new HashMap<String, String>();
		for (String property : properties.keySet()) {
			if (property.startsWith(prefix)) {
				String value = properties.get(property);
				filteredProperties.put(property, value);
			}
		}
		
		return filteredProperties;
	}
	
	private class ShutdownThreadRunner implements Runnable {
		/**
		 * A shutdown request must match these 13 bytes exactly, trailing newline included.
		 */
		private final byte[] SHUTDOWN_MSG = "KILL_SASL_CA\n".getBytes("US-ASCII");
		
		private ServerSocket serverSocket;
		
		public ShutdownThreadRunner() throws IOException, UnknownHostException {
			InetAddress localhost = InetAddress.getByAddress(Util.LOCALHOST);
			// shutdown listener port on the loopback address
			SocketAddress addr = new InetSocketAddress(localhost, 8804);
			ServerSocket shutdownSocket = new ServerSocket();
			shutdownSocket.bind(addr);
			
			this.serverSocket = shutdownSocket;
		}
		
		@Override
		public void run() {
			// done becomes true only on an exact match, so any other client is read, closed and
			// ignored.
			boolean done = false;
			
			try {
				while (! done) {
					logger.info("Starting shutdown socket listener");
					
					Socket socket = serverSocket.accept();
					InputStream is = socket.getInputStream();
					byte[] buf = new byte[SHUTDOWN_MSG.length];
					int read = 0;
					// Reads until the buffer is full or the stream ends; a short message leaves
					// zero bytes at the end of the buffer and cannot match.
					do {
						int i = is.read(buf, read, buf.length - read);
						if (i < 0) {
							break;
						}
						read += i;
					} while (read < buf.length);
					
					if (Arrays.equals(SHUTDOWN_MSG, buf)) {
						done = true;
					}
					socket.close();
				}
				// The listener stops accepting before stop and destroy run, so a second shutdown
				// request is refused.
				serverSocket.close();
				
				logger.info("Stopping SASL-CA");
				sasl_ca_server.this.stop();
				
				logger.info("Destorying SASL-CA");
				sasl_ca_server.this.destroy();
			}
			catch (IOException ex) {
				// An I/O failure on the listener, for example in accept, ends this thread without
				// stopping the server.
				logger.error("Error in shutdown socket thread", ex);
			}
			catch (Exception ex) {
				// Failures from stop or destroy are only logged.
				logger.error("Error stopping SASL-CA", ex);
			}
		}
	}
}
