package net.melrotec.edugain.validation;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;

import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.base.Configurator;
import net.melrotec.edugain.validation.util.CRLSelector;

import org.apache.log4j.Logger;
import org.opensaml.SAMLException;
import org.opensaml.SAMLSignedObject;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.xml.SAMLSchemaBuilder;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * a class to validate SAML metadata documents for eduGAIN:
 * supported functions are: 
 * <br>X509 certificate validation (without doing any SAML stuff)
 * <br>SAML Objects validation
 * <br>
 * <br>An instance can be built from a Properties object, containing keys
 * in the form supported by {@link net.melrotec.edugain.base.Configurator}'s
 * Properties object, optionally together with an ArrayList&lt;String&gt; containing the regular expressions
 * that valid component identifiers must match to be accepted (if a validation
 * is requested for a components not matching these patterns, it will fail,
 * regardless of the signature validity). A default constructor builds
 * a Properties object using the defaults provided by Configurator; when no
 * list of valid components is given, the default one provided by
 * Configurator is loaded at validation time.
 * <br><br>NOTE: whenever a validation fails, a ValidationException is thrown.
 * <br>Inputs are expected to be a X509 certificate, a {@link SAMLSignedObject}
 * or a {@link SignableSAMLObject}.
 */
public class Validator {
  
  /** an ArrayList containing the valid components. */
  protected ArrayList<String> validComponents;
  
  /**
   * a KeyStore loaded with the trusted certificates instance. 
   */
  protected KeyStore truststore;
  
  /**
   * internal Properties instance.
   */
  protected Properties properties;
  
  /**
   * an instance of {@link net.melrotec.edugain.base.Configurator}.
   */
  protected Configurator cfg;
  
  /**
   * registered component ID handlers.
   */
  protected ArrayList<Class> cid_handlers = new ArrayList<Class>();
  
  /**
   * a forced component ID handler.
   */
  protected Class forced_cid_handler = null;
  
  private Logger log = Logger.getLogger(Validator.class);
  
  /**
   * constructs an instance loaded with the given properties.
   * @param props a Properties instance for configuration parameters
   * @throws ValidationException when internal errors occur
   */
  public Validator(Properties props) throws ValidationException {
    this.properties = props;
    // The properties are passed to Configurator before the truststore is loaded, so the truststore
    // comes from that configuration. A failed load aborts construction with the Configurator's
    // message.
    cfg= Configurator.getInstance(props);
    try { truststore = cfg.loadTrustStore(); }
    catch (BaseException ex) { throw new ValidationException(ex.getLocalizedMessage()); }
    // adds eduGAINComponentID as default handler
    cid_handlers.add(eduGAINComponentID.class);
    log.info("custom validator loaded");
  }
  
  /**
   * constructs an instance of Validator, loading by default
   * configuration from Configurator's default properties.
   * @throws ValidationException when internal errors occur
   */
  public Validator() throws ValidationException {
    cfg = Configurator.getInstance();
    this.properties = cfg.getProperties();
    // read keystore parameters from properties
    try { this.truststore = cfg.loadTrustStore(); }
    catch (BaseException ex) { throw new ValidationException(ex.getLocalizedMessage()); }
    // adds eduGAINComponentID as default handler
    cid_handlers.add(eduGAINComponentID.class);
    log.info("default validator loaded");
  }
  
  /**
   * constructs an instance of Validator, loading configuration from the
   * given file and using the given valid components.
   * @param props_file the path to the file containing key-value pairs 
   * used for the Validator configuration
   * @param components_file an ArrayList&lt;String&gt; containing valid components
   * patterns
   * @throws ValidationException when internal errors occur
   */
  public Validator(String props_file,
		  ArrayList<String> components_file) throws ValidationException {
    Properties p = new Properties();
    // A missing or unreadable file aborts construction before any Configurator or truststore is
    // set up.
    try { p.load(new FileInputStream(props_file)); }
    catch (IOException e) {
      log.error("unable to load properties file " + props_file);
      throw new ValidationException("unable to load properties file '" +props_file +"'.");
    }
    // A null list defers to the Configurator default, which is loaded at the first certificate
    // validation.
    validComponents = components_file;
    properties = p;
    cfg = Configurator.getInstance(p);
    try { truststore = cfg.loadTrustStore(); }
    catch (BaseException ex) { throw new ValidationException(ex.getLocalizedMessage()); }
    // Every constructor registers eduGAINComponentID, so registering it again later is rejected as
    // a duplicate.
    cid_handlers.add(eduGAINComponentID.class);
    log.info("custom validator loaded");
  }
  
  /**
   * constructs an instance of Validator passing the given Properties
   * and String ArrayList. 
   * @param props a Properties instance for configuration
   * @param components an ArrayList&lt;String&gt; containing valid components
   * @throws ValidationException when errors occur during the trust store load
   */
  public Validator(Properties props, ArrayList<String> components) throws ValidationException {
	  validComponents = components;
	  properties = props;
	  cfg = Configurator.getInstance(props);
	  // read keystore parameters from properties
	  try { truststore = cfg.loadTrustStore(); }
	  catch (BaseException ex) { throw new ValidationException(ex.getLocalizedMessage()); }
	  // adds eduGAINComponentID as default handler
	  cid_handlers.add(eduGAINComponentID.class);
	  log.info("custom validator loaded");
  }
  
  /**
   * sets the list of valid components to be accepted.
   * @param list an ArrayList of Strings containing the valid components
   *   "patterns" (regular expressions)
   */
  public void setValidComponents(ArrayList<String> list) {
    // Setting null makes the next validate(X509Certificate) load the Configurator default list.
    validComponents = list;
  }
  
  /**
   * sets the KeyStore to be used to check for the digital certificates
   * involved in the validation process.
   * @param ts the truststore.
   */
  public void setKeyStore(KeyStore ts) {
	  // Replaces the truststore loaded by the constructor. Only later validations use it to find
	  // the issuer.
	  truststore = ts;
  }

  /**
   * Forces the Validator to use the given ComponentID handler, interpreting
   * component identifiers through the custom handler specified. The handler
   * is instantiated through a constructor taking the component name as a String.
   * @param c a Class expected to be an implementation of the ComponentID
   * interface.
   * @throws ValidationException if the specified class does not implement
   * the ComponentID interface.
   */
  public void forceComponentIDHandler(Class c) throws ValidationException {
	  // The field is set before registration, so a class already in cid_handlers is still forced.
	  // The duplicate exception from registerCIDHandler is swallowed below for that case.
	  forced_cid_handler = c;
	  try { registerCIDHandler(c); }
	  catch (ValidationException ex) {
		  // registerCIDHandler throws both for duplicates and for classes without the interface,
		  // and only list membership tells the two apart here.
		  if (cid_handlers.contains(c))
			  ; //ok nothing to report, class is already registered
		  else throw new ValidationException(c.getName() + " requested as handler but it doesn't implement " + ComponentID.class.getName() + " interface!");
	  }
  }
  /**
   * After clearing, all registered handlers are tried again.
   */
  public void clearComponentIDHandler() { forced_cid_handler = null; }
  
  /**
   * Registers a ComponentID handler, setting a list of available handlers
   * for validation tries. They will be tried sequentially. 
   * @param c the handler
   * @throws ValidationException when the class is already registered or
   * does not implement the ComponentID interface.
   */
  public void registerCIDHandler(Class c) throws ValidationException {
	  // The duplicate check comes first, so no class is ever added twice.
	  if (cid_handlers.contains(c)) {
		  log.warn("trying to register twice a component ID handler, skipping...");
		  throw new ValidationException("component ID handler already registered");
	  }
	  // getInterfaces lists only interfaces declared directly by c. A class that gets ComponentID
	  // from a superclass or through another interface is not found here and is rejected.
	  Class[] interfaces = c.getInterfaces();
	  for (int i=0; i<interfaces.length; i++) {
		  // Interfaces are compared by fully qualified name rather than by Class identity.
		  if (interfaces[i].getName().equals(ComponentID.class.getName())) {
			  log.info(interfaces[i].getName() + " set as handler for " +
			  "component identifiers");
			  cid_handlers.add(c);
			  return;
		  }
	  }
	  // failure
	  log.error(c.getName() + " requested as handler but it doesn't implement " + ComponentID.class.getName() + " interface!");
	  throw new ValidationException(c.getName() + " requested as handler but it doesn't implement " + ComponentID.class.getName() + " interface!");
  }
  
  /**
   * checks whether a given handler is registered or not.
   * @param c a Class instance of the handler to be checked
   * @return true if the handler is registered, false otherwise.
   */
  public boolean isCIDHandlerRegistered(Class c) { return cid_handlers.contains(c); }
  
  /**
   * validates an X509 certificate for the eduGAIN infrastructure, in detail:
   * <ul><li>checks validity against CRLs</li>
   * <li>checks that for each subject alternative name the form is corresponding
   * to standard ones</li>
   * <li>checks that at least a subject alternative name includes a recognized
   * "forwarder" for validation</li></ul>
   * @param cert the certificate to validate
   * @return an eduGAINComponentID instance containing the component name
   * found while using a X509 sbjectAltName validation.
   * @throws ValidationException when the validation fails
   */
  public ComponentID validate(X509Certificate cert) throws ValidationException {
    X509Certificate issuer=null;
    String component_name = null; //resolved forwarder
    
    Principal issuer_principal=null;
    String issuer_string=null;
    
    // if not in validity, validation fails
    try { cert.checkValidity(); }
    catch (CertificateNotYetValidException ex) { log.error("certificate not yet valid"); throw new ValidationException("certificate not yet valid"); }
    catch (CertificateExpiredException ex) { log.error("certificate expired"); throw new ValidationException("certificate expired"); }
    // extracts issuer from the certificate so to select the correct key
    // for signature check
    issuer_principal = cert.getIssuerDN();
    issuer_string = issuer_principal.toString();
    
    try {
      Enumeration<String> aliases = truststore.aliases();
      // The loop stops at the first truststore entry whose subject equals the issuer string. If
      // two trusted certificates share that subject, only the first alias in enumeration order is
      // used for the signature check.
      while (aliases.hasMoreElements() && issuer==null) {
        String aliasCert = aliases.nextElement();			
        X509Certificate certTruststore = (X509Certificate) truststore.getCertificate(aliasCert);
        // This is plain string equality between the trusted subject name and the issuer's toString
        // form; the names are not normalised before comparing.
        if (certTruststore.getSubjectDN().getName().equals(issuer_string)) {
          issuer = certTruststore;
          log.info("certificate "+cert.getSubjectDN().toString()+" issued by trusted "+ issuer.getSubjectX500Principal());
        }
      }
    }
    catch(KeyStoreException ex) { log.error(ex.getLocalizedMessage());
    throw new ValidationException(ex.getLocalizedMessage());
    }
    
    // moreover, if no issuer was found, validation fails
    if (issuer==null) { log.error("no known issuer found"); throw new ValidationException("no known issuer found"); }
    
    // if the signature can't be verified, validation fails
    try { cert.verify(issuer.getPublicKey()); }
    catch(Exception ex) {  log.error("invalid signature ("+ex.getLocalizedMessage()+")");
    throw new ValidationException("invalid signature: "+ex.getLocalizedMessage());
    }
    
    // if certificate serial is listed in the CRL, validation fails
    CRLSelector selector = CRLSelector.getInstance();
    // A CRL is selected on every call; nothing is cached between validations.
    X509CRL crl = selector.select(cert);
    // TODO here we may cache the found CRL for further use,
    // saving I/O activity.
    
    try {crl.verify(issuer.getPublicKey());}
    catch(Exception ex) { log.error("cannot verify CRL against the signing CA"); throw new ValidationException("cannot verify CRL against the signing CA"); }    	
    // The CRL is consulted only after it verifies against the same issuer key. A CRL signed by
    // another key fails validation even when this serial is not listed.
    if (crl.isRevoked(cert)) { log.error("certificate revoked (serial no. " + cert.getSerialNumber() + ")"); throw new ValidationException("certificate revoked");}
    
    try {
      Collection subjectAltNames = cert.getSubjectAlternativeNames();
      
      if (subjectAltNames!=null) { //new name is my resource identifier
        // When several URI names carry the resolver prefix, each one overwrites component_name.
        // Only the last one, in the order the certificate lists them, is checked against the
        // patterns.
        for (Iterator it=subjectAltNames.iterator(); it.hasNext(); ) {
          List TmpAltNames = (List) it.next();
          // Each entry from getSubjectAlternativeNames is a list holding a type and a value.
          // Entries of any other size are skipped rather than failing the certificate.
          if (TmpAltNames.size() != 2) {
            log.warn("bogus subject alternative name found!");
            continue; //try to discard
          }
          // The casts follow the documented shape of getSubjectAlternativeNames: an Integer type,
          // then a String value for URI names.
          Integer type = (Integer) TmpAltNames.get(0);
          String name = (String) TmpAltNames.get(1);
          // Type 6 is the uniformResourceIdentifier choice of an X.509 GeneralName. DNS names,
          // e-mail addresses, directory names and other types are ignored.
          if (type.intValue() == 6) {
            // URI names pointing to the registry resolver carry the component name
            if (name.startsWith("https://registry.edugain.org/resolver?urn=")) { //if component name is found
              log.debug("validating subject alternative name: "+name);
              component_name = URLDecoder.decode(name.substring(name.indexOf('=')+1), "UTF-8");
            }
          }
        }
      }
      /* first we check to see if there is at least one alternative
    	 * name that matches
       */
      if (validComponents==null) {
	// The default list is loaded on first use and kept in the field, so later calls on this
	// instance reuse it. setValidComponents(null) makes the next call load it again.
	try { validComponents = cfg.loadDefaultValidComponents(); }
	catch (BaseException ex) { throw new ValidationException("could not load default valid components!"); }
      }
      
      // This runs after the default list is loaded, so a configuration failure is reported before
      // a missing resolver name.
      if (component_name == null) {
      	log.error("no valid subject alternative name found");
      	log.error("valid subject alternative names must start with 'https://registry.edugain.org/resolver?urn='"); throw new ValidationException("no valid subject alternative name found");
      }
      // An empty list skips the loop and reaches the final exception, so every certificate is
      // rejected.
      for(int i=0;i<validComponents.size();i++) {
    	  	Pattern p = Pattern.compile( validComponents.get(i) );
    	  	Matcher m = p.matcher( component_name );
    	  	// Patterns are tried in list order, and matches() must cover the whole component name,
    	  	// not just a part of it. The first matching pattern decides: if no handler can be
    	  	// built for it, the method throws instead of trying the remaining patterns.
    	  	if (m.matches()) { //if the component name matches pattern
    	  		/*
    	  		 * loads handler, instantiates and returns
    	  		 */
    	  		ArrayList<Class> handlers;
    	  		// A forced handler is used alone. All registered handlers, including the default
    	  		// eduGAINComponentID, are ignored.
    	  		if (forced_cid_handler != null) {
    	  			handlers = new ArrayList<Class>();
    	  			handlers.add(forced_cid_handler);
    	  		}
    	  		else handlers = cid_handlers;
    	  		ComponentID cid = null;
    	  		// Every handler in the list is tried, and a later successful construction
    	  		// overwrites an earlier one. The last handler whose String constructor succeeds
    	  		// supplies the result. Any exception during construction is ignored and leaves cid
    	  		// unchanged.
    	  		for (int j=0; j<handlers.size(); j++) {
    	  			Class cl = handlers.get(j);
    	  			
    	  			// try to instantiate the handler
    	  			try {
    	  				Constructor constructor = cl.getConstructor(String.class);
    	  				cid = (ComponentID) constructor.newInstance(component_name);
    	  			}
    	  			catch (Exception ex) {}
    	  		}
    	  		if (cid==null) {
    	  			log.error("couldn't find a suitable component identifier handler for " + component_name);
    	  			throw new ValidationException("couldn't find a suitable component identifier for " +
    	  					component_name);
    	  		}
	    	  	log.info("valid component found while validating certificate " + cert.getSubjectDN().toString() +
	    	  		" for component " + component_name);
	    	  	return cid;
	    	}
      }
    }
    catch(CertificateParsingException ex) { log.error("error while parsing certificate ("+ex.getLocalizedMessage()+")"); throw new ValidationException("error while parsing certificate: "+ex.getLocalizedMessage()); }
    catch(UnsupportedEncodingException ex) {log.error("error while decoding URL (" + ex.getLocalizedMessage() + ")"); throw new ValidationException("error while decoding URL: "+ex.getLocalizedMessage()); } 
    
    log.info("no valid components found: invalid certificate");
    throw new ValidationException("no valid components found: invalid certificate"); 
  }
  /**
   * validates an X509 certificate for the eduGAIN infrastructure, in detail:
   * <ul><li>checks validity against CRLs</li>
   * <li>checks that for each subject alternative name the form is corresponding
   * to standard ones</li>
   * <li>if a pattern was specified, checks that at least a subject alternative
   * name multiplexes qith the pattern.</li></ul>
   * @param cert the certificate to validate
   * @param pattern the regular expression the component name must match;
   * when null or empty, component identifiers are not checked
   * @return an eduGAINComponentID instance containing the component name
   * found while using a X509 sbjectAltName validation, or null when no
   * pattern was given.
   * @throws ValidationException when the validation fails
   */
  public ComponentID validate(X509Certificate cert, String pattern) throws ValidationException {
    X509Certificate issuer=null;
    String component_name = null; //resolved forwarder
    
    Principal issuer_principal=null;
    String issuer_string=null;
    
    // if not in validity, validation fails
    try { cert.checkValidity(); }
    catch (CertificateNotYetValidException ex) { log.error("certificate not yet valid"); throw new ValidationException("certificate not yet valid"); }
    catch (CertificateExpiredException ex) { log.error("certificate expired"); throw new ValidationException("certificate expired"); }
    // extracts issuer from the certificate so to select the correct key
    // for signature check
    issuer_principal = cert.getIssuerDN();
    issuer_string = issuer_principal.toString();
    
    try {
      Enumeration<String> aliases = truststore.aliases();
      while (aliases.hasMoreElements() && issuer==null) {
        String aliasCert = aliases.nextElement();			
        X509Certificate certTruststore = (X509Certificate) truststore.getCertificate(aliasCert);
        if (certTruststore.getSubjectDN().getName().equals(issuer_string)) {
          issuer = certTruststore;
          log.info("certificate "+cert.getSubjectDN().toString()+" issued by trusted "+ issuer.getSubjectX500Principal());
        }
      }
    }
    catch(KeyStoreException ex) { log.error(ex.getLocalizedMessage());
    throw new ValidationException(ex.getLocalizedMessage());
    }
    
    // moreover, if no issuer was found, validation fails
    if (issuer==null) { log.error("no known issuer found"); throw new ValidationException("no known issuer found"); }
    
    // if the signature can't be verified, validation fails
    try { cert.verify(issuer.getPublicKey()); }
    catch(Exception ex) {  log.error("invalid signature ("+ex.getLocalizedMessage()+")");
    throw new ValidationException("invalid signature: "+ex.getLocalizedMessage());
    }
    
    // if certificate serial is listed in the CRL, validation fails
    CRLSelector selector = CRLSelector.getInstance();
    X509CRL crl = selector.select(cert);
    // TODO here we may cache the found CRL for further use,
    // saving I/O activity.
    
    try {crl.verify(issuer.getPublicKey());}
    catch(Exception ex) { log.error("cannot verify CRL against the signing CA"); throw new ValidationException("cannot verify CRL against the signing CA"); }    	
    if (crl.isRevoked(cert)) { log.error("certificate revoked (serial no. " + cert.getSerialNumber() + ")"); throw new ValidationException("certificate revoked");}
    
    /* NOTE: a null or zero-length pattern skips the component validation.
     */
    if (pattern!=null && !pattern.equals("")) {
      try {
    	  Collection subjectAltNames = cert.getSubjectAlternativeNames();
    	  
    	  if (subjectAltNames!=null) { //new name is my resource identifier
    	    for (Iterator it=subjectAltNames.iterator(); it.hasNext(); ) {
    	      List TmpAltNames = (List) it.next();
    	      if (TmpAltNames.size() != 2) {
    	    	  log.warn("bogus subject alternative name found!");
    	    	  continue; //try to discard
    	      }
    	      Integer type = (Integer) TmpAltNames.get(0);
    	      String name = (String) TmpAltNames.get(1);
    	      if (type.intValue() == 6) {
    	    	// URI names pointing to the registry resolver carry the component name
    	    	  if (name.startsWith("https://registry.edugain.org/resolver?urn=")) { //if component name is found
    	    		  log.debug("validating subject alternative name: "+name);
    	    		  component_name = URLDecoder.decode(name.substring(name.indexOf('=')+1), "UTF-8");
    	    	  }
    	      }
    	    }
    	  }
    	  /* first we check to see if there is at least one alternative
    	   * name that matches
    	   */
    	  if (component_name == null) {
    		  log.error("no valid subject alternative name found");
    		  log.error("valid subject alternative names must start with 'https://registry.edugain.org/resolver?urn='"); throw new ValidationException("no valid subject alternative name found");
    	  }
    	  
    	  // check if the component found matches the pattern
    	  Pattern p = Pattern.compile( pattern );
    	  Matcher m = p.matcher( component_name );
    	  // A name that does not match falls through to the exception after the catch blocks.
    	  if (m.matches()) { //if the component name matches pattern
    		  /*
    		   * loads handler, instantiates and returns
    		   */
    		  ArrayList<Class> handlers;
    		  if (forced_cid_handler != null) {
    			  handlers = new ArrayList<Class>();
    			  handlers.add(forced_cid_handler);
    		  }
    		  else handlers = cid_handlers;
    		  ComponentID cid = null;
    		  // As in validate(X509Certificate): the last handler whose String constructor
    		  // succeeds wins, and construction failures are silently ignored.
    		  for (int i=0; i<handlers.size(); i++) {
    			  Class cl = handlers.get(i);
    			  
    			  // try to instantiate the handler
    			  try {
    				  Constructor constructor = cl.getConstructor(String.class);
    				  cid = (ComponentID) constructor.newInstance(component_name);
    			  }
    			  catch (Exception ex) {}
    		  }
    		  if (cid==null) {
    			  log.error("couldn't find a suitable component identifier handler for " + component_name);
    			  throw new ValidationException("couldn't find a suitable component identifier for " +
    					  component_name);
    		  }
    		  log.info("valid component found while validating certificate " + cert.getSubjectDN().toString() +
    				  " for component " + component_name);
    		  return cid;
    	  }
      }
      catch(CertificateParsingException ex) { log.error("error while parsing certificate ("+ex.getLocalizedMessage()+")"); throw new ValidationException("error while parsing certificate: "+ex.getLocalizedMessage()); }
      catch(UnsupportedEncodingException ex) {log.error("error while decoding URL (" + ex.getLocalizedMessage()); throw new ValidationException("error while decoding URL: "+ex.getLocalizedMessage() + ")"); } 
      
      log.info("no valid components found: invalid certificate");
      throw new ValidationException("no valid components found: invalid certificate"); 
    }
    else {
    	log.warn("user asked not to verify component identifiers, skipping");
    	log.info("certificate verified");
    }
    return null; //if all went well but there were no components to check
  }
  
  /**
   * Validates a SAML object. This method alters the object currently
   * passed, moving its DOM structure to the document root. This method
   * does not really check against schemas: it awaits an already built
   * SAML object.
   * @param o a {@link SAMLSignedObject} to be validated
   * @return the ComponentID found in the signing certificate.
   * @throws ValidationException whenever the object does not validate
   */
  public ComponentID validate(SAMLSignedObject o) throws ValidationException {
      ComponentID urn = null;
	  // Unsigned objects are rejected before validity or certificates are examined.
	  if (!o.isSigned()) {
		  log.error("validation requested for an unsigned SAML object");
		  throw new ValidationException("can't validate an unsigned SAML object!");
	  }
	  // Structural validity is checked before any certificate is tried.
	  try { o.checkValidity(); }
	  catch (SAMLException e) {
		  log.error("invalid SAML object (" + e.getLocalizedMessage() + ")");
		  throw new ValidationException("invalid SAML object: " + e.getLocalizedMessage());
	  }
	  Iterator certificates; 
	  try { certificates = o.getX509Certificates(); }
	  catch (SAMLException e) { log.warn("no certificates found on an apparently signed SAML document!"); throw new ValidationException("no certificates found"); }
	  
	  // An empty iterator reaches the exception after the loop, the same as when no certificate
	  // verifies the signature.
	  while (certificates.hasNext())
	  {
	    X509Certificate cert = (X509Certificate) certificates.next();
	    log.debug("validating signing key #"  + cert.getPublicKey().serialVersionUID);
	    // plantRoot runs before each verify so the object's tree is the document element while its
	    // signature is checked. Failure to build the DOM aborts the whole validation instead of
	    // moving to the next certificate.
	    try { try {plantRoot(o); } catch (SAMLException ex){log.error("unexpected exception while rooting object"); throw new ValidationException("unexpected exception while rooting object");}
	    	  // A certificate whose key does not verify the signature is skipped; the first
	    	  // certificate that does verify decides the outcome.
	    	  o.verify(cert); } catch (SAMLException e) { continue; }
	    log.info("found signing key #" + cert.getPublicKey().serialVersionUID);
	    // Once a certificate verifies the signature, a failed certificate check throws at once,
	    // and later certificates in the iterator are not tried.
	    try {urn = validate(cert); }
	    catch (ValidationException e) {
	    		log.error("document signed with an invalid certificate");
	    		throw new ValidationException("document signed with an invalid certificate");
	    }
		log.info("signature verified for component: " + urn.toString());
		return urn;
	  }
	  log.fatal("invalid signature. Either no certificates were found or certificates found don't verify the signature");
	  throw new ValidationException("invalid signature. "+
			  "Either no certificates were found or certificates found don't verify the signature");
  }
  
  /**
   * Validates a SAML object. This method alters the object currently
   * passed, moving its DOM structure to the document root. This method
   * does not really check against schemas: it awaits an already built
   * SAML object.
   * @param o a {@link SAMLSignedObject} to be validated
   * @param pattern the regular expression the component name must match
   * @return the ComponentID found in the signing certificate, or null when
   * no pattern was given.
   * @throws ValidationException whenever the object does not validate
   */
  public ComponentID validate(SAMLSignedObject o, String pattern) throws ValidationException {
    ComponentID urn = null;
	// Unsigned objects are rejected before validity or certificates are examined.
	if (!o.isSigned()) {
		log.error("validation requested for an unsigned SAML object");
		throw new ValidationException("can't validate an unsigned SAML object!");
	}
	try { o.checkValidity(); }
	catch (SAMLException e) {
		log.error("invalid SAML object (" + e.getLocalizedMessage() + ")");
		throw new ValidationException("invalid SAML object: "+e.getLocalizedMessage());
	}
	Iterator certificates;
	try { certificates = o.getX509Certificates(); }
	catch (SAMLException e) { log.warn("no certificates found on an apparently signed SAML document!"); throw new ValidationException("no certificates found"); }
	  
	  while (certificates.hasNext())
	  {
	    X509Certificate cert = (X509Certificate) certificates.next();
	    log.debug("validating signing key #" + cert.getPublicKey().serialVersionUID);
	    try { try {plantRoot(o); } catch (SAMLException ex){log.error("unexpected exception while rooting object"); throw new ValidationException("unexpected exception while rooting object");}
	    	  // A verification failure moves to the next certificate; a rooting failure still
	    	  // aborts.
	    	  o.verify(cert); } catch (SAMLException e) { continue; }
	    log.info("found signing key #" + cert.getPublicKey().serialVersionUID);
	    // A null or empty pattern makes this return null, so the document is accepted without a
	    // component identifier.
	    try {urn = validate(cert, pattern); }
	    catch (ValidationException e) {
	    		log.error("document signed with an invalid certificate");
	    		throw new ValidationException("document signed with an invalid certificate");
	    }
	    // urn is null only when the pattern was null or empty, since any other outcome of
	    // validate(cert, pattern) throws.
	    if (urn != null)
			log.info("signature verified for component: " + urn.toString());
	    else {
	    	log.warn("user asked not to verify component identifiers, skipping");
	    	log.info("signature verified");
	    }
		return urn;
	  }
	  log.fatal("invalid signature. Either no certificates were found or certificates found don't verify the signature");
	  throw new ValidationException("invalid signature. " +
			  "Either no certificates were found or certificates found don't verify the signature");
  }
  
  /**
   * Validates a SignableSAMLObject (see {@link org.opensaml.common.SignableSAMLObject}).
   * Check against SAML profile (this also check if it's a SAML object):
   * the embedded signature is seen as a Signature object, and its
   * KeyInfo certificate as a BasicX509Credential. To verify SAML profile,
   * the class {@link org.opensaml.security.SAMLSignatureProfileValidator}
   * is used; when this test is passed, the validation in a security context
   * is performed with {@link org.opensaml.xml.signature.SignatureValidator}
   * and the signature is finally considered verified when the built-in 
   * certificate is validated against eduGAIN security policies (see
   * Validator.validate(X509Certificate cert) for
   * details on which kind of checks are performed here). Automatic schema 
   * validation is also performed (SAML10 schema with eduGAIN extension schema).
   * This method does not alter the object currently
   * passed, in contrast with {@link net.melrotec.edugain.validation.Validator#validate(SAMLSignedObject o, String pattern)}.
   * @param o a {@link org.opensaml.common.SignableSAMLObject}
   * @return a ComponentID found in the certificate subject alternative name
   * @see org.opensaml.common.SignableSAMLObject
   * @see org.opensaml.security.SAMLSignatureProfileValidator
   * @see org.opensaml.xml.signature.SignatureValidator
   * @see net.melrotec.edugain.validation.Validator#validate(X509Certificate cert)
   */
  public ComponentID validate(SignableSAMLObject o) throws ValidationException {
	  ComponentID urn = null;
	  // An unsigned object is rejected before schema validation runs.
	  if (!o.isSigned()) {
		  log.error("validation requested for an unsigned SAML object");
		  throw new ValidationException("can't validate an unsigned SAML object!");
	  }
	  
	  /*
	   * first we add eduGAIN's extension schema to SAML10 one, then
	   * use DOM L3 validation in javax.xml.validation
	   */
	  try {
		  // This is called before getSAML10Schema, so the extension is added before the schema is
		  // fetched.
		  SAMLSchemaBuilder.addExtensionSchema("/schema/edugain-md-ext.xsd");
		  Schema schema = SAMLSchemaBuilder.getSAML10Schema();
		  javax.xml.validation.Validator validator = schema.newValidator();
		  DOMSource dom = new DOMSource(o.getDOM());
		  // IOException and SAXException both end as the same message, so read errors and schema
		  // violations are reported alike.
		  validator.validate(dom);
		  log.info("document successfully validated against SAML10 schema");
	  }
	  catch (IOException ex) {
		  log.error("document does not validate against SAML10 schema");
		  throw new ValidationException("document does not validate against SAML10 schema");
		  
	  }
	  catch (SAXException ex) {
		  log.error("document does not validate against SAML10 schema");
		  throw new ValidationException("document does not validate against SAML10 schema");
	  }
	  
	  /*
	   * now we can safely extract certificates from object signature
	   */
	  Signature signature = o.getSignature();
	  BasicX509Credential c = new BasicX509Credential();
	  SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
	  // The profile check runs before the KeyInfo certificate is read, so a signature that fails
	  // the SAML profile is rejected before any key is used.
	  try { profileValidator.validate(signature); }
	  catch (Exception ex) {
		  log.error("signature does not validate SAML profile");
		  throw new ValidationException("signature does not validate SAML profile");
	  }
	  // The verifying credential is built from the certificate in the signature's KeyInfo.
	  c = keyInfoCredential(signature);
	  log.debug("validating signing key #" + c.getPublicKey().serialVersionUID);
	  /*
	   * validate signature here (SignatureValidator does it for us)
	   */
	  SignatureValidator v = new SignatureValidator(c);
	  // The cryptographic check happens before the certificate in the credential is validated
	  // against the truststore and CRL.
	  try { v.validate(signature); }
	  catch (Exception e) {
		  log.fatal("invalid signature, no matching credentials found: " + e.getMessage());
		  throw new ValidationException("invalid signature, no matching credentials found: " + e.getMessage());
	  }
	  log.info("found signing key #" + c.getPublicKey().serialVersionUID);
	  X509Certificate cert = c.getEntityCertificate();
	  // The key that verified the signature must equal the entity certificate's key. If it does
	  // not, the certificate is never validated and the exception below is thrown.
	  if (c.getPublicKey().equals(cert.getPublicKey())) {
		  try {urn = validate(cert); }
		  catch (ValidationException e) {
	    		log.error("document signed with an invalid certificate");
	    		throw new ValidationException("document signed with an invalid certificate");
		  }
		  log.info("signature verified for component: " + urn.toString());
		  return urn;
	  }
	  log.fatal("invalid signature. Either no certificates were found or certificates found don't verify the signature");
	  throw new ValidationException("invalid signature. "+
	  "Either no certificates were found or certificates found don't verify the signature");
  }
  
  /**
   * Validates a SignableSAMLObject (see {@link org.opensaml.common.SignableSAMLObject}).
   * Check against SAML profile (this also check if it's a SAML object):
   * the embedded signature is seen as a Signature object, and its
   * KeyInfo certificate as a BasicX509Credential. To verify SAML profile,
   * the class {@link org.opensaml.security.SAMLSignatureProfileValidator}
   * is used; when this test is passed, the validation in a security context
   * is performed with {@link org.opensaml.xml.signature.SignatureValidator}
   * and the signature is finally considered verified when the built-in 
   * certificate is validated against eduGAIN security policies (see
   * Validator.validate(X509Certificate cert, String pattern) for
   * details on which kind of checks are performed here). Automatic schema 
   * validation is also performed (SAML10 schema with eduGAIN extension schema).
   * This method does not alter the object currently
   * passed.
   * 
   * @param o a {@link org.opensaml.common.SignableSAMLObject}
   * @param pattern the regular expression the component name must match
   * @return a ComponentID found in the certificate subject alternative name
   * iff the domain validation passes, null when no pattern was given.
   * @see org.opensaml.common.SignableSAMLObject
   * @see org.opensaml.security.SAMLSignatureProfileValidator
   * @see org.opensaml.xml.signature.SignatureValidator
   * @see net.melrotec.edugain.validation.Validator#validate(X509Certificate cert, String pattern)
   */
  public ComponentID validate(SignableSAMLObject o, String pattern) throws ValidationException {
	  ComponentID urn = null;
	  // An unsigned object is rejected before schema validation runs.
	  if (!o.isSigned()) {
		  log.error("validation requested for an unsigned SAML object");
		  throw new ValidationException("can't validate an unsigned SAML object!");
	  }
	  
	  /*
	   * validate against the SAML10 schema with eduGAIN's extension schema,
	   * using DOM L3 validation in javax.xml.validation
	   */
	  try {
		  SAMLSchemaBuilder.addExtensionSchema("/schema/edugain-md-ext.xsd");
		  Schema schema = SAMLSchemaBuilder.getSAML10Schema();
		  javax.xml.validation.Validator validator = schema.newValidator();
		  DOMSource dom = new DOMSource(o.getDOM());
		  validator.validate(dom);
		  log.info("document successfully validated against SAML10 schema");
	  }
	  catch (IOException ex) {
		  log.error("document does not validate against SAML10 schema");
		  throw new ValidationException("document does not validate against SAML10 schema");
		  
	  }
	  catch (SAXException ex) {
		  log.error("document does not validate against SAML10 schema");
		  throw new ValidationException("document does not validate against SAML10 schema");
	  }
	  /*
	   * now we can safely extract certificates from object signature
	   */
	  Signature signature = o.getSignature();
	  SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
	  try { profileValidator.validate(signature); }
	  catch (Exception ex) {
		  log.error("signature does not validate SAML profile");
		  throw new ValidationException("signature does not validate SAML profile");
	  }
	  // The verifying credential is built from the certificate in the signature's KeyInfo.
	  BasicX509Credential c = keyInfoCredential(signature);
	  log.debug("validating signing key #" + c.getPublicKey().serialVersionUID);
	  /*
	   * validate signature here (SignatureValidator does it for us)
	   */
	  SignatureValidator v = new SignatureValidator(c);
	  try { v.validate(signature); }
	  catch (Exception e) {
		  log.fatal("invalid signature, no matching credentials found: " + e.getMessage());
		  throw new ValidationException("invalid signature, no matching credentials found: " + e.getMessage());
	  }
	  log.info("found signing key #" + c.getPublicKey().serialVersionUID);
	  X509Certificate cert = c.getEntityCertificate();
	  // Same rule as the variant without a pattern: the verifying key must be the entity
	  // certificate's key.
	  if (c.getPublicKey().equals(cert.getPublicKey())) {
		  try {urn = validate(cert, pattern); }
		  catch (ValidationException e) {
	    		log.error("document signed with an invalid certificate");
	    		throw new ValidationException("document signed with an invalid certificate");
		  }
		  // urn is null only for a null or empty pattern, since every other failure in
		  // validate(cert, pattern) throws.
		  if (urn != null)
			  log.info("signature verified for component: " + urn.toString());
		  else {
			  log.warn("user asked not to verify component identifiers, skipping");
			  log.info("signature verified");
		  }
		  return urn;
	  }
	  log.fatal("invalid signature. Either no certificates were found or certificates found don't verify the signature");
	  throw new ValidationException("invalid signature. " +
	  "Either no certificates were found or certificates found don't verify the signature");
  }
  
  /**
   * builds the credential of the first certificate in a signature's KeyInfo.
   * @param signature the signature
   * @return the credential
   * @throws ValidationException when the KeyInfo holds no certificate
   */
  private BasicX509Credential keyInfoCredential(Signature signature) throws ValidationException {
	  List<X509Certificate> certs = null;
	  try { if (signature.getKeyInfo() != null) certs = KeyInfoHelper.getCertificates(signature.getKeyInfo()); }
	  catch (CertificateException ex) { log.error("cannot read certificate from KeyInfo"); throw new ValidationException("cannot read certificate from KeyInfo"); }
	  if (certs == null || certs.isEmpty()) { log.error("no certificate in KeyInfo"); throw new ValidationException("no certificate in KeyInfo"); }
	  BasicX509Credential c = new BasicX509Credential();
	  c.setEntityCertificate(certs.get(0));
	  c.setPublicKey(certs.get(0).getPublicKey());
	  return c;
  }
  
  /**
   * moves up the document DOM to set as a root the structure to be verified.
   * @param o the object representing the structure to be validated.
   * @throws SAMLException when the object can't be converted to DOM
   */
  private void plantRoot(SAMLSignedObject o) throws SAMLException {
	  Node domroot = o.toDOM();
	  // This climbs from the object's element to its highest ancestor below the document node,
	  // which is the outermost element of the tree holding o.
	  while ((domroot.getParentNode() != null) && (domroot.getParentNode().getNodeType()!=Node.DOCUMENT_NODE)) {
		  domroot = domroot.getParentNode();
	  }
	  Element e = o.toDOM().getOwnerDocument().getDocumentElement();
	  // That ancestor becomes the document element. It replaces a different existing one, or is
	  // appended when the document has none; if it already is the document element, nothing
	  // changes.
	  if (e != null && e != domroot) {
		  o.toDOM().getOwnerDocument().replaceChild(domroot, e);
	  }
	  else if (e == null)
		  o.toDOM().getOwnerDocument().appendChild(domroot);
  }
}
