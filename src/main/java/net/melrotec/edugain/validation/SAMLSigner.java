/*
 * Signs SAML objects with a private key and certificate chain taken from the configuration.
 * Construction loads the key, the keystore and the chain under the configured alias, builds an
 * X.509 credential and reads algorithm URIs, falling back to defaults; any failure there becomes a
 * ValidationException. Two families of sign methods follow. The one for SignableSAMLObject
 * attaches a Signature with KeyInfo, marshalls the object and then computes the signature. The one
 * for SAMLSignedObject hands key, chain and algorithms to the object's own sign method. In both,
 * the one-argument form skips objects that are already signed, while passing force as true signs
 * again.
 */
package net.melrotec.edugain.validation;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.base.Configurator;

import org.apache.log4j.Logger;
import org.opensaml.Configuration;
import org.opensaml.SAMLException;
import org.opensaml.SAMLSignedObject;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.impl.SignatureBuilder;

/**
 * does signing
 */
public class SAMLSigner {

    /**
     * These defaults are XML Signature algorithm URIs, used when the configuration names none: RSA
     * with SHA-1 for the signature and SHA-1 for the digest.
     */
    public static final String DEFAULT_SIGNATURE_ALG = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    public static final String DEFAULT_DIGEST_ALG = "http://www.w3.org/2000/09/xmldsig#sha1";
    /**
     * The default is exclusive canonicalization that keeps XML comments; no setter exists, so only
     * the configuration can change it.
     */
    public static final String DEFAULT_CANONICALIZATION_ALG = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";

    private KeyStore keystore = null;
    private String signaturealg;
    private String digestalg;
    private String canonicalizationalg;
    /**
     * Filled once by initialize from the keystore chain and given both to the credential and to
     * the SAMLSignedObject path; getChain exposes this same list.
     */
    private ArrayList<X509Certificate> certchain = new ArrayList<X509Certificate>();
    private Certificate[] certs = null;
    private Key key = null;
    private Logger log = Logger.getLogger(SAMLSigner.class);
    private Configurator cfg;
    /**
     * Holds the private key, entity certificate, public key and chain, and serves both for KeyInfo
     * generation and as the Signature's signing credential.
     */
    private BasicX509Credential credential;
    private MarshallerFactory mFactory;
    /**
     * Set to emit the entity certificate, so each generated KeyInfo carries the signer's X.509
     * certificate.
     */
    private X509KeyInfoGeneratorFactory factory;

    /**
     * Both constructors obtain a Configurator and then run initialize, so a signer either has its
     * credential ready or is never constructed.
     */
    public SAMLSigner(Properties properties) throws ValidationException {
        this.cfg = Configurator.getInstance(properties);
        initialize();
    }

    public SAMLSigner() throws ValidationException {
        this.cfg = Configurator.getInstance();
        initialize();
    }

    /**
     * loads crypto material from the keystore and inits the marshaller 
     * @throws ValidationException 
     */
    private void initialize() throws ValidationException {

        Properties props = cfg.getProperties();

        //load private key
        try {
            // A key load failure aborts construction; the key is later cast to PrivateKey for the
            // credential.
            this.key = cfg.getPrivateKey();
        } catch (BaseException ex) {
            ex.printStackTrace();
            log.error("cannot initialize signer, key load error");
            throw new ValidationException("cannot initialize signer, key load error: "
                    + ex.getLocalizedMessage());
        }

        //load keystore
        try {
            this.keystore = cfg.loadKeyStore();
        } catch (BaseException ex) {
            log.error("cannot initialize signer, keystore load error");
            throw new ValidationException("cannot initialize signer, keystore load error: "
                    + ex.getLocalizedMessage());
        }

        //load certificate chain
        try {
            // KeyStore.getCertificateChain returns null when the alias is missing or is not a key
            // entry, which is why the null check below is needed.
            this.certs = keystore.getCertificateChain(
                    props.getProperty(Configurator.PROPS_CERT_CHAIN_ALIAS));
        } catch (KeyStoreException ex) {
            log.error("cannot load certificate chain: " + ex.getLocalizedMessage());
            throw new ValidationException("cannot load certificate chain: "
                    + ex.getLocalizedMessage());
        }

        if (certs == null) {
            log.error("'" + Configurator.PROPS_CERT_CHAIN_ALIAS + "' alias does not "
                    + "identify a certificate chain or does not exist");
            throw new ValidationException("'" + Configurator.PROPS_CERT_CHAIN_ALIAS + "' alias does not "
                    + "identify a certificate chain or does not exist");
        }

        //build the signing credential
        credential = new BasicX509Credential();
        // Each entry is cast to X509Certificate, and the keystore order is kept, with the entity
        // certificate first.
        for (int j = 0; j < certs.length; j++) {
            certchain.add((X509Certificate) certs[j]);
        }
        credential.setEntityCertificateChain(certchain);
        credential.setPrivateKey((PrivateKey) key);

        //add certificate to the credentials
        try {
            // The same alias is read again: for a key entry, KeyStore.getCertificate returns the
            // first certificate of the chain, which becomes the entity certificate and supplies
            // the public key.
            X509Certificate cert = (X509Certificate) keystore.getCertificate(
                    props.getProperty(Configurator.PROPS_CERT_CHAIN_ALIAS));
            credential.setEntityCertificate(cert);
            credential.setPublicKey(cert.getPublicKey());
        } catch (KeyStoreException ex) {
            log.error("cannot load certificate: " + ex.getLocalizedMessage());
            throw new ValidationException("cannot load certificate: "
                    + ex.getLocalizedMessage());
        }

        //prepare for signing
        factory = new X509KeyInfoGeneratorFactory();
        factory.setEmitEntityCertificate(true);

        // Configured URIs take precedence over the defaults; the setters below can replace the
        // signature and digest algorithms for later sign calls.
        this.signaturealg = props.getProperty(
                Configurator.PROPS_SIGNATURE_ALG, DEFAULT_SIGNATURE_ALG);
        this.digestalg = props.getProperty(
                Configurator.PROPS_DIGEST_ALG, DEFAULT_DIGEST_ALG);
        this.canonicalizationalg = props.getProperty(
                Configurator.PROPS_CANONICALIZATION_ALG, DEFAULT_CANONICALIZATION_ALG);

        // Taken from OpenSAML's global Configuration and used on each call to find a marshaller
        // for the object being signed.
        mFactory = Configuration.getMarshallerFactory();

        log.info("signer successfully loaded");
    }//initialize

    /**
     * returns the currently used signature algorithm
     * @return the signature algorithm URI
     */
    public String getSignatureAlgorithm() {
        return this.signaturealg;
    }

    /**
     * sets the signature algorithm used for signing 
     * @param signaturealg
     */
    public void setSignatureAlgorithm(String signaturealg) {
        this.signaturealg = signaturealg;
    }

    /**
     * returns the currently used digest algorithm
     * @return the digest algorithm URI
     */
    public String getDigestAlgorithm() {
        return this.digestalg;
    }

    /**
     * sets the digest algorithm used for signing 
     * @param digestalg
     */
    public void setDigestAlgorithm(String digestalg) {
        this.digestalg = digestalg;
    }

    /**
     * returns the signing key object 
     * @return the private signing key
     */
    public Key getKey() {
        return key;
    }

    /**
     * returns the signing keychain collection
     * @return the certificate chain
     */
    public Collection getChain() {
        // Returns the internal list itself rather than a copy, so changes made by callers affect
        // later signing.
        return certchain;
    }

    /**
     * signs a SignableSAMLObject unless it is already signed
     * @param obj the object to be signed
     * @return the signed object
     * @throws org.opensaml.xml.signature.SignatureException
     */
    public SignableSAMLObject sign(SignableSAMLObject obj) throws
            ValidationException, SignatureException {
        // isSigned decides the outcome: unsigned objects go to the forced path, and signed ones
        // come back unchanged with only a warning.
        if (!obj.isSigned()) {
            sign(obj, true);
        } else {
            log.warn("trying to sign an already signed object");
        }
        return obj;
    }
    
    /**
     * signs a SignableSAMLObject
     * @param obj
     * @param force if true the object is signed even if already signed
     * @return the signed object
     * @throws org.opensaml.xml.signature.SignatureException
     */
    public SignableSAMLObject sign(SignableSAMLObject obj, boolean force) 
	throws ValidationException, SignatureException
    {
	// With force false, the call falls back to sign(obj), which signs only when the object is not
	// yet signed; so both entry points reach this branch for unsigned objects.
	if (force) {

	    KeyInfo keyinfo = null;
	    try {
		// A new generator on each call builds KeyInfo from the credential; a SecurityException is
		// rethrown as ValidationException without its message.
		keyinfo = factory.newInstance().generate(credential);
	    } catch (org.opensaml.xml.security.SecurityException e) {
		log.error("error generating KeyInfo from signing credential");
		throw new ValidationException(
		    "error generating KeyInfo from signing credential");
            }
            // The Signature is attached before marshalling so that the marshalled DOM contains the
            // Signature element that is later filled in.
            Signature signature = new SignatureBuilder().buildObject();
            signature.setSigningCredential(credential);
            signature.setSignatureAlgorithm(signaturealg);
            signature.setCanonicalizationAlgorithm(canonicalizationalg);
            signature.setKeyInfo(keyinfo);
            obj.setSignature(signature);
            
            // Signer.signObject computes the signature over the object's DOM, so marshalling must
            // run first; a marshalling error stops the process before any signature value exists.
            Marshaller marshaller = mFactory.getMarshaller(obj);
            try {
                marshaller.marshall(obj);
            } catch (MarshallingException ex) {
                log.error("error while signing SAML object: " + ex.getLocalizedMessage());
                throw new ValidationException("error while signing SAML Object: "
                        + ex.getLocalizedMessage());
            }
            // Runs only after a successful marshall; its SignatureException reaches the caller
            // without being wrapped.
            Signer.signObject(obj.getSignature());
            log.info("SAML object signed with key #" + Key.serialVersionUID);
        } else {
            sign(obj);
        }
        return obj;
	
    }//sign SignableSAMLOBject
    
    
    
//------------------------------------------------------------------------------
    /**
     * signs a SAMLSignedObject unless it is already signed
     * @param obj
     * @return the signed object
     */
    public SAMLSignedObject sign(SAMLSignedObject obj) throws ValidationException {
        // Follows the same rule of skipping signed objects as the SignableSAMLObject form, but
        // every error arrives as a ValidationException.
        if (!obj.isSigned()) {
            sign(obj, true);
        } else {
            log.warn("trying to sign an already signed object");
        }
        return obj;
    }

    /**
     * signs a SAMLSignedObject
     * @param obj
     * @param force if true the object is signed even if already signed
     * @return the signed object
     */
    public SAMLSignedObject sign(SAMLSignedObject obj, boolean force) throws ValidationException {
        if (force) {
	    
            try {
                // The signature and digest URIs, the key and the X.509 chain go directly to the
                // object's own sign method; a SAMLException is turned into a ValidationException.
                obj.sign(signaturealg, digestalg, this.key, certchain);
            } catch (SAMLException ex) {
                log.error("error while signing SAML object: " + ex.getLocalizedMessage());
                throw new ValidationException("error while signing SAML Object: "
                        + ex.getLocalizedMessage());
            }
            log.info("SAML object signed with key #" + Key.serialVersionUID);
        } else {
            sign(obj);
        }
        return obj;

    }//sign

}//SAMLSigner
