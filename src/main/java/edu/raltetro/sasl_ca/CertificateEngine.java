/*
 * Issues X.509 certificates for PKCS#10 requests, signing them with a CA key and certificate chain
 * that the constructor loads once from a keystore. createCertificate runs every configured
 * CertPolicy first. It then derives the subject from the certificate type: an encrypted handle,
 * resolver attributes, the CSR's hostname or a random eduGAIN URN. It adds validity, key usage,
 * key identifiers and optional CRL and policy extensions, signs under a semaphore that caps
 * concurrent private-key operations, logs to CertDB and returns the new certificate ahead of the
 * signing chain. refreshCertificate checks that an old certificate was signed by this CA and that
 * the new CSR is signed by the old certificate's key. It then recovers the principal and reissues
 * through createCertificate. dispose releases the resolver and the certificate database, and the
 * constructor also calls it when setup fails.
 */
package edu.raltetro.sasl_ca;

import cdc.standard.CDCStandardProvider;

import codec.Base64;
import codec.CorruptedCodeException;
import codec.asn1.ASN1IA5String;
import codec.asn1.ASN1ObjectIdentifier;
import codec.asn1.ASN1OctetString;
import codec.asn1.DERDecoder;
import codec.asn1.Decoder;
import codec.pkcs10.CertificationRequest;
import codec.x509.AlgorithmIdentifier;
import codec.x509.GeneralName;
import codec.x509.X509Extension;
import codec.x509.extensions.AuthorityKeyIdentifierExtension;
import codec.x509.extensions.BasicConstraintsExtension;
import codec.x509.extensions.CRLDistributionPointsExtension;
import codec.x509.extensions.CertificatePoliciesExtension;
import codec.x509.extensions.DistributionPoint;
import codec.x509.extensions.ExtendedKeyUsageExtension;
import codec.x509.extensions.SubjectKeyIdentifierExtension;

import edu.internet2.middleware.shibboleth.aa.AAAttribute;
import edu.internet2.middleware.shibboleth.aa.AAAttributeSet;
import edu.internet2.middleware.shibboleth.aa.attrresolv.AttributeResolver;
import edu.internet2.middleware.shibboleth.aa.attrresolv.ResolverAttribute;
import edu.internet2.middleware.shibboleth.aa.attrresolv.ResolverAttributeSet;
import edu.internet2.middleware.shibboleth.common.LocalPrincipal;
import edu.raltetro.sasl_ca.asn1.ExtendedKeyUsageException;
import edu.raltetro.sasl_ca.asn1.IssuerAltNameGenerator;
import edu.raltetro.sasl_ca.asn1.KeyIdentifier;
import edu.raltetro.sasl_ca.asn1.KeyUsage;
import edu.raltetro.sasl_ca.asn1.KeyUsageException;
import edu.raltetro.sasl_ca.asn1.OIDs;
import edu.raltetro.sasl_ca.asn1.SubjectAltNameGenerator;
import edu.raltetro.sasl_ca.authz.CertPolicy;
import edu.raltetro.sasl_ca.authz.CertPolicyAuthorizationException;
import edu.raltetro.sasl_ca.certdb.CertDB;
import edu.raltetro.sasl_ca.serial.SerialNumberGenerator;
import edu.raltetro.sasl_ca.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.opensaml.SAMLException;
import org.safehaus.uuid.UUID;
import org.safehaus.uuid.UUIDGenerator;


/** Issues X509 certificates for PKCS#10 requests, signed with a key and
 * certificate chain loaded from a keystore.
 *
 * The keystore alias may hold a full certificate chain or a single
 * signing certificate together with the private key.
 */

public class CertificateEngine {

    /* Logger */
    private static final Logger logger = Logger.getLogger(CertificateEngine.class);

    /**
     * Issuer chain as stored under the keystore alias, with the CA's own certificate at index 0;
     * it is appended after the new certificate in every returned array.
     */
    private X509Certificate[] signingCertChain;

    /**
     * Each chain certificate's DER encoding in Base64, each followed by one space, so the string
     * always ends in a space; returned by getSignedCertChain.
     */
    private String base64SigningCertChain;

    /**
     * Set to signingCertChain[0] by the constructor; its subject becomes issuerDN and its subject
     * key identifier feeds akiExt.
     */
    private X509Certificate signingCert;

    /**
     * Public key of signingCert, used by refreshCertificate to verify that an old certificate came
     * from this CA.
     */
    private PublicKey publicKey;

    /**
     * Key under the configured alias; signs every certificate in signCert.
     */
    private PrivateKey privateKey;

    /**
     * Subject of the signing certificate, written as the issuer of every certificate issued.
     */
    private X500Principal issuerDN;

    /**
     * JCA algorithm name from saslca.CertSigningAlgorithm, used both to sign new certificates and
     * to verify old ones in refreshCertificate.
     */
    private String certSigningAlgorithm;

    /**
     * The same algorithm as an ASN.1 identifier, written into each certificate before its
     * to-be-signed bytes are taken.
     */
    private AlgorithmIdentifier certSigningAlgId;

    /**
     * Built from the file named by saslca.ResolverFile, queried by fetchAttributes and destroyed
     * by dispose.
     */
    private AttributeResolver resolver;
    
    /**
     * Turns a principal and time into the opaque subject CN, and turns that CN back into a
     * principal in refreshCertificate.
     */
    private CryptoShibHandle handleGenerator;

    /**
     * Supplies the serial number for each issued certificate.
     */
    private SerialNumberGenerator sng;
 
    /**
     * Every entry is consulted before a certificate is built; a policy refuses by throwing.
     */
    private List<CertPolicy> policyList;
    
    /**
     * Receives a record of each issued certificate; disposed by dispose.
     */
    private CertDB certDB;
    
    /**
     * Each flag is true only when its saslca.<name> property is exactly "attribute"; then the
     * matching value field names a resolver attribute instead of holding literal DN text.
     */
    private boolean fetchCattribute;
    private boolean fetchSTattribute;
    private boolean fetchLattribute;
    private boolean fetchOattribute;
    private boolean fetchOUattribute;
    private boolean fetchCNattribute;
    private boolean fetchMailattribute;
    private boolean fetchURLattribute;
    private boolean fetchPrincipalattribute;

    /**
     * Literal component text, or the attribute name to resolve when the matching fetch flag is
     * set; null when the property is absent, which drops that component from the DN.
     */
    private String Cvalue;
    private String STvalue;
    private String Lvalue;
    private String Ovalue;
    private String OUvalue;
    private String CNvalue;
    private String Mailvalue;
    private String URLvalue;
    private String Principalvalue;

    /**
     * Names from saslca.MandatoryAttributes that match a configured attribute; an identity
     * certificate fails unless each of them resolves to at least one string value.
     */
    private List<String> mandatoryAttributes = new ArrayList<String>();

    /**
     * notBefore is set this many seconds before the request time; 0 when the property is absent or
     * not an integer.
     */
    private int certSkewSeconds;
    /**
     * Lifetimes in seconds; setCertLifetime shows how they add up per certificate type.
     */
    private int opaqueCertLifetime;
    private int identityCertLifetime;
    private int peerserverCertLifetime;
    /**
     * A value of 0 or less disables eduGAIN certificates: no eduGAIN SAN generator is built and
     * createCertificate refuses that type.
     */
    private int edugainCertLifetime;
    /**
     * Trimmed prefix that is joined with ":" and a random UUID to form the eduGAIN URN; empty
     * string when unset.
     */
    private String edugainDNPrefix;
    private String edugainSubjectPrefix;

    /**
     * When non-null, each certificate gets a certificate policies extension with this OID, with
     * cps attached as a qualifier if that is also set.
     */
    private ASN1ObjectIdentifier policyOID;
    private ASN1IA5String cps;

    /**
     * Built from the mail and URL flags and values; adds subject alternative names to opaque and
     * identity certificates.
     */
    private final SubjectAltNameGenerator sanGenerator;
    /**
     * Null when eduGAIN lifetime is 0 or less; otherwise takes both names from resolved attributes
     * keyed "email" and "uri".
     */
    private final SubjectAltNameGenerator edugainSanGenerator;
    /**
     * Copied from the signing certificate's subject alternative name; null if that conversion
     * throws, and then it is not added.
     */
    private X509Extension issuerAltNameExtension;
    /**
     * Holds the signing certificate's subject key identifier; null when the signing certificate
     * has none, and then no authority key identifier is added.
     */
    private final AuthorityKeyIdentifierExtension akiExt;
    /**
     * Its permits bound how many sign() calls run at once across threads issuing certificates at
     * the same time.
     */
    private Semaphore cryptoSemaphore;

    /**
     * Built once in the constructor and added unchanged to certificates; crlExtension stays null
     * when saslca.crlurls is absent.
     */
    private X509Extension basicConstraintsExtension;
    private X509Extension keyUsageExtension;
    private CRLDistributionPointsExtension crlExtension = null;

    /**
     * Permit count used when saslca.MaxPKIOps is absent or not an integer.
     */
    private static final int defaultMaxCryptoOps = 10;

    /**
     * Reads every setting from props, loads and checks the signing key and chain, and builds the
     * extensions shared by all certificates. After the argument null checks, any failure is
     * logged, dispose releases what was opened, and the cause is rethrown wrapped in
     * CertificateEngineException. Both keystore passwords and the three main lifetimes have no
     * fallback, so missing or non-numeric values abort construction.
     */
    public CertificateEngine(Map<String, String> props,
                             List<CertPolicy> csrPolicy,
                             CryptoShibHandle handleGenerator,
                             SerialNumberGenerator sng,
                             CertDB certdb)
            throws CertificateEngineException, IllegalArgumentException
    {

        if (props == null)
            throw new IllegalArgumentException("props is null");

        if (csrPolicy == null)
            throw new IllegalArgumentException("csrPolicy is null");

        if (handleGenerator == null)
            throw new IllegalArgumentException("Must provider a CryptoShibHandle generator");

        if (sng == null)
            throw new IllegalArgumentException("Must provider a SerialNumberGenerator");

        if (certdb == null)
            throw new IllegalArgumentException("Must provide a CertDB for logging");

        // Collaborators are stored before the try so dispose can release certDB even when setup
        // fails early.
        this.policyList = csrPolicy;
        this.handleGenerator = handleGenerator;
        this.sng = sng;
        this.certDB = certdb;
        try {

            char [] keyStorePassword = null;
            String keyStoreType = null;
            String keystoreFileName = null;
            String saslcaKeyStoreAlias = null;
            char [] keyStorePrivateKeyPassword = null;
            String skewString = null;
            String opaqueCertLifetimeString = null;
            String identityCertLifetimeString = null;
            String peerserverCertLifetimeString = null;
            String edugainCertLifetimeString = null;
            String edugainDNPrefixString = null;
            String edugainSubjectPrefixString = null;
        
            certSigningAlgorithm = props.get("saslca.CertSigningAlgorithm");
            certSigningAlgId = new AlgorithmIdentifier(certSigningAlgorithm);
            keyStoreType = props.get("saslca.KeyStore.Type");
            keystoreFileName = props.get("saslca.KeyStore.File");
            saslcaKeyStoreAlias = props.get("saslca.KeyStore.Alias");
            // toCharArray on an absent property throws NullPointerException, which the outer catch
            // wraps, so both passwords are required.
            keyStorePassword = props.get("saslca.KeyStore.Password").toCharArray();
            keyStorePrivateKeyPassword = props.get("saslca.KeyStore.PrivateKeyPassword").toCharArray();
            opaqueCertLifetimeString = props.get("saslca.OpaqueCertLifetime");
            opaqueCertLifetime = Integer.parseInt(opaqueCertLifetimeString);
            identityCertLifetimeString = props.get("saslca.IdentityCertLifetime");
            identityCertLifetime = Integer.parseInt(identityCertLifetimeString);
            peerserverCertLifetimeString = props.get("saslca.PeerServerCertLifetime");
            peerserverCertLifetime = Integer.parseInt(peerserverCertLifetimeString);
            
            edugainCertLifetimeString = props.get("saslca.EduGAIN.CertLifetime");
            // A blank or absent eduGAIN lifetime becomes 0, which turns eduGAIN issuance off.
            if ((edugainCertLifetimeString == null)
                || (edugainCertLifetimeString.trim().length() <= 0)) {
                edugainCertLifetime = 0;
            } else {
                edugainCertLifetime = Integer.parseInt(edugainCertLifetimeString);
            }

            edugainDNPrefixString = props.get("saslca.EduGAIN.ComponentPrefix");
            if ((edugainDNPrefixString == null)
                || (edugainDNPrefixString.trim().length() <= 0)) {
                edugainDNPrefix = "";
            } else {
                edugainDNPrefix = edugainDNPrefixString.trim();
            }

            edugainSubjectPrefixString = props.get("saslca.EduGAIN.SubjectPrefix");
            if ((edugainSubjectPrefixString == null)
                || (edugainSubjectPrefixString.trim().length() <= 0)) {
                edugainSubjectPrefix = "";
            } else {
                edugainSubjectPrefix = edugainSubjectPrefixString.trim();
            }

            if ((edugainCertLifetime <= 0)
                || (edugainDNPrefix == null)) {
                edugainSanGenerator = null;
            } else {
                edugainSanGenerator = new SubjectAltNameGenerator(true, true,
                                                                  "email", "uri");
            }
            
            skewString = props.get("saslca.CertSkewSeconds");
            try {
                // Integer.parseInt(null) also throws NumberFormatException, so an absent property
                // lands here and gives zero skew.
                certSkewSeconds = Integer.parseInt(skewString);
            } catch (NumberFormatException numEx) {
                this.logger.info("saslca.CertSkewSeconds was set to an unparsable value ("+skewString+"). Setting to zero.");
                certSkewSeconds = 0;
            }
            
            String resolverConfigFileString = props.get("saslca.ResolverFile");
            File configFile = new File(resolverConfigFileString);
            // File.toURI makes the path absolute, so a relative saslca.ResolverFile is resolved
            // against the working directory.
            resolver = new AttributeResolver(configFile.toURI().toString());

            String maxCryptoOps = props.get("saslca.MaxPKIOps");
            try {
                // As with skew, an absent value reaches the catch through NumberFormatException
                // and falls back to defaultMaxCryptoOps.
                cryptoSemaphore = new Semaphore(Integer.parseInt(maxCryptoOps));
            } catch (NumberFormatException numEx) {
                this.logger.info("saslca.MaxPKIOps was set to an illegal value ("+maxCryptoOps+"). Using "+defaultMaxCryptoOps+" instead.");
                cryptoSemaphore = new Semaphore(defaultMaxCryptoOps);
            }

            String cpsOIDString = props.get("saslca.PolicyOID");

            // A blank or absent saslca.PolicyOID means no certificate policies extension at all,
            // whatever saslca.CPS holds.
            if ((cpsOIDString == null)
                || (cpsOIDString.trim().length() <= 0)) {
                policyOID = null;
            } else {
                policyOID = new ASN1ObjectIdentifier(cpsOIDString.trim());
            }
            String CPRURLString = props.get("saslca.CPS");

            if ((CPRURLString == null)
                || (CPRURLString.trim().length() <= 0)) {
                cps = null;
            } else {
                cps = new ASN1IA5String(CPRURLString.trim());
            }

            // The stream is closed in the finally block whether or not load succeeds; a wrong
            // store password makes load throw, and the outer catch wraps it.
            KeyStore ks = KeyStore.getInstance(keyStoreType);
            FileInputStream keyStoreFile = null;
            try {
                keyStoreFile = new FileInputStream(keystoreFileName);
                ks.load(keyStoreFile, keyStorePassword);
            } finally {
                if (keyStoreFile != null) {
                    keyStoreFile.close();
                }
            }
            
            // The alias must exist and be a key entry, because issuance needs the private key and
            // not just a certificate.
            if (!ks.containsAlias(saslcaKeyStoreAlias)) {
                throw new KeyStoreException("KeyStore "+keystoreFileName+" does not contain an entry for alias "+saslcaKeyStoreAlias);
            }
            if (!ks.isKeyEntry(saslcaKeyStoreAlias)) {
                throw new KeyStoreException("alias "+saslcaKeyStoreAlias+" in KeyStore "+keystoreFileName+"does not point to a KeyEntry");
            }

            try {
                // KeyStore returns the chain leaf first, so the CA's own certificate ends up at
                // index 0 of signingCertChain.
                Certificate[] chain = ks.getCertificateChain(saslcaKeyStoreAlias);
                signingCertChain = new X509Certificate[chain.length];
                for(int i = 0; i < chain.length; i++){
                    signingCertChain[i] = (X509Certificate)chain[i];
                }
            } catch (ClassCastException ex) {
                logger.info("alias "+saslcaKeyStoreAlias+" in KeyStore "+keystoreFileName+" does not contain a certificate chain.");
            }
            if (signingCertChain == null) {
                logger.info("Checking keystore "+keystoreFileName+" for a single certificate entry");
                Object o = ks.getCertificate(saslcaKeyStoreAlias);
                if (o == null) {
                    logger.fatal("alias "+saslcaKeyStoreAlias+" in KeyStore "+keystoreFileName+" does not contain a certificate or a certificate chain. Unable to get signing certificate.");
                    throw new KeyStoreException("KeyStore does not contian a certificate chain or a single signing certificate.");
                }
                signingCert = (X509Certificate)o;
                signingCertChain = new X509Certificate[1];
                signingCertChain[0] = signingCert;
                logger.info("Found a single signing certificate in KeyStore");
            }
            // The chain leaf supplies both the key used to verify old certificates and the issuer
            // name.
            signingCert = signingCertChain[0];
            publicKey = signingCert.getPublicKey();
            // A wrong private-key password makes getKey throw, which the outer catch wraps; a null
            // key is also turned into a failure below.
            privateKey = (PrivateKey) ks.getKey(saslcaKeyStoreAlias, keyStorePrivateKeyPassword);

            if (privateKey == null) {
                logger.error("Unable to extract private key from alias "+saslcaKeyStoreAlias+" in KeyStore "+keystoreFileName);
                throw new NullPointerException("privateKey is null");
            }

            // The chain must pass Util.verifyCertChain, and each member must be inside its
            // validity period now, or construction fails.
            boolean validChain = Util.verifyCertChain(signingCertChain);
            if (!validChain)
                throw new CertificateException("signing certificate chain is not valid");

            // signCert repeats this check on every issuance, because chain certificates can expire
            // while the engine is running.
            for (X509Certificate c : signingCertChain)
                c.checkValidity();

            //Base64-encoded signing chain, space separated
            StringBuilder buffer = new StringBuilder();
            // For example, a two-certificate chain gives "A B " with one trailing space, where A
            // and B are the Base64 encodings.
            for (X509Certificate c : signingCertChain) {
                buffer.append(Base64.encode(c.getEncoded()));
                buffer.append(" ");
            }
            base64SigningCertChain = buffer.toString();
            issuerDN = signingCert.getSubjectX500Principal();
            
            // Adds the CDC provider so that Signature.getInstance can find algorithms it supplies.
            Security.addProvider(new CDCStandardProvider());

            //Setup extensions that we don't change.
            basicConstraintsExtension = new BasicConstraintsExtension(false, true);
            // This key usage is shared by every type except eduGAIN, which gets its own in
            // setPermissions.
            KeyUsage ku = new KeyUsage();
            //digitalSignature, keyEncipherment, dataEncipherment
            ku.setKeyUsageBit(0, true);
            ku.setKeyUsageBit(2, true);
            ku.setKeyUsageBit(3, true);
            keyUsageExtension = ku.getExtension();

            // saslca.crlurls is split on single spaces, and each entry becomes its own
            // distribution point holding one URI general name.
            String crlURLs = props.get("saslca.crlurls");
            if (crlURLs != null) {
                String[] urlList = crlURLs.trim().split(" ");
                CRLDistributionPointsExtension crlExtension = new CRLDistributionPointsExtension();
                for (String url : urlList) {
                    logger.debug("adding crl dp: " + url);
                    GeneralName name = new GeneralName();
                    name.setUniformResourceIdentifier(new ASN1IA5String(url));
                    DistributionPoint dp = new DistributionPoint();
                    dp.addDistributionPointName(name);
                    crlExtension.addCRLDistributionPoint(dp);
                }
                this.crlExtension = crlExtension;
            }

            // A component is fetched from the resolver only when its property is exactly
            // "attribute"; any other value, or none, means the .value property is used literally.
            fetchCattribute = "attribute".equals(props.get("saslca.C"));
            fetchSTattribute = "attribute".equals(props.get("saslca.ST"));
            fetchLattribute = "attribute".equals(props.get("saslca.L"));
            fetchOattribute = "attribute".equals(props.get("saslca.O"));
            fetchOUattribute = "attribute".equals(props.get("saslca.OU"));
            fetchCNattribute = "attribute".equals(props.get("saslca.CN"));
            fetchMailattribute = "attribute".equals(props.get("saslca.mail"));
            fetchURLattribute = "attribute".equals(props.get("saslca.URL"));
            fetchPrincipalattribute = "attribute".equals(props.get("saslca.Principal"));

            Cvalue = props.get("saslca.C.value");
            STvalue = props.get("saslca.ST.value");
            Lvalue = props.get("saslca.L.value");
            Ovalue = props.get("saslca.O.value");
            OUvalue = props.get("saslca.OU.value");
            CNvalue = props.get("saslca.CN.value");
            Mailvalue = props.get("saslca.mail.value");
            URLvalue = props.get("saslca.URL.value");
            Principalvalue = props.get("saslca.Principal.value");

            // Every attribute to fetch must have a definition plug-in registered in the resolver,
            // so a configuration gap fails here with MissingPluginException instead of at
            // issuance.
            ResolverAttribute[] attributesToFetch = getAttributesToFetch();
            List<String> attributePlugins = Arrays.asList(resolver.listRegisteredAttributeDefinitionPlugIns());
            for (ResolverAttribute attribute : attributesToFetch) {
                if (!(attributePlugins.contains(attribute.getName())))
                    throw new MissingPluginException("Missing an attribute definition for " + attribute.getName());
            }

            // Mandatory names are split on single spaces, matched case-insensitively against
            // configured attribute names and stored as typed; names that match nothing are
            // dropped.
            String s = props.get("saslca.MandatoryAttributes");
            if (s != null) {
                String [] attrs = s.trim().split(" ");
                for (String attr : attrs) {
                    for (ResolverAttribute a : attributesToFetch) {
                        if (a.getName().equalsIgnoreCase(attr)) {
                            mandatoryAttributes.add(attr);
                            break;
                        }
                    }
                }
            }

            sanGenerator = new SubjectAltNameGenerator(fetchMailattribute, fetchURLattribute,
                                                       Mailvalue, URLvalue);

            try {
                // Any failure deriving the issuer alternative name only leaves it out of issued
                // certificates.
                issuerAltNameExtension = IssuerAltNameGenerator.convertSubjectAltName(signingCert);
            } catch (Exception ex) {
                issuerAltNameExtension = null;
            }

            // akiExt is final and assigned last, after the signing certificate is fixed.
            akiExt = makeAuthorityKey(signingCert);

        } catch (Exception ex) {
            // dispose releases whatever was created before the failure; it null-checks the
            // resolver because the failure may come before the resolver is built.
            logger.fatal("Fatal error setting up CertificateEngine class", ex);
            //prevent resource leakage
            this.dispose();
            throw new CertificateEngineException("Error initializing CertificateEngine", ex);
        }
    }

    /**
     * Adds basic constraints, key usage and a critical extended key usage extension to cert. The
     * extended key usage purposes depend on certType: identity gets time stamping, server and
     * client authentication; opaque gets time stamping and client authentication; peerserver gets
     * server authentication only. eduGAIN gets server and client authentication, email protection,
     * code signing and time stamping, and any other type gets server and client authentication.
     */
    private void setPermissions(codec.x509.X509Certificate cert, CertType certType)
            throws CertificateEncodingException, ExtendedKeyUsageException {

        cert.addExtension(basicConstraintsExtension);
        // eduGAIN certificates get a newly built KeyUsage that also sets bit 1 (nonRepudiation);
        // every other type reuses the shared keyUsageExtension.
        if (certType != CertType.edugain) {
            cert.addExtension(keyUsageExtension);
        } else {
            //Use a different keyUsage for edugain certs.
            try {
                KeyUsage ku = new KeyUsage();
                //digitalSignature, keyEncipherment, dataEncipherment, nonRepudiation
                ku.setKeyUsageBit(0, true);
                ku.setKeyUsageBit(2, true);
                ku.setKeyUsageBit(3, true);
                ku.setKeyUsageBit(1, true);
                cert.addExtension(ku.getExtension());
            } catch (KeyUsageException ex) {
                logger.error("Error creating KeyUsage Extension for edugain certificate", ex);
                throw new ExtendedKeyUsageException(ex);
            }
        }

        ExtendedKeyUsageExtension eku;
        try {
            // Construction or marking-critical failures are rethrown as ExtendedKeyUsageException,
            // which the caller wraps in turn.
            eku = new ExtendedKeyUsageExtension();
            eku.setCritical(true);
        } catch (Exception ex) {
            throw new ExtendedKeyUsageException(ex);
        }
        if (certType == CertType.identity) {
            eku.addPurpose(ExtendedKeyUsageExtension.id_kp_timeStamping);
            eku.addPurpose(ExtendedKeyUsageExtension.id_kp_serverAuth);
            eku.addPurpose(OIDs.ExtendedKeyUsageClientAuthOID);
        } else if (certType == CertType.opaque) {
            eku.addPurpose(ExtendedKeyUsageExtension.id_kp_timeStamping);
            eku.addPurpose(OIDs.ExtendedKeyUsageClientAuthOID);
        } else if (certType == CertType.peerserver) {
            eku.addPurpose(ExtendedKeyUsageExtension.id_kp_serverAuth);
        } else if (certType == CertType.edugain) {
            eku.addPurpose(OIDs.ExtendedKeyUsageServerAuthOID);
            eku.addPurpose(OIDs.ExtendedKeyUsageClientAuthOID);
            eku.addPurpose(OIDs.ExtendedKeyUsageEmailProtectionOID);
            eku.addPurpose(OIDs.ExtendedKeyUsageCodeSigningOID);
            eku.addPurpose(OIDs.ExtendedKeyUsageTimestampingOID);
        } else { // default case: no timestamping
            eku.addPurpose(ExtendedKeyUsageExtension.id_kp_serverAuth);
            eku.addPurpose(OIDs.ExtendedKeyUsageClientAuthOID);
        }

        cert.addExtension(eku);
    }

    /**
     * Checks the validity of every chain certificate again, writes the algorithm identifier into
     * cert, signs its to-be-signed bytes with privateKey and stores the signature. A chain
     * certificate that has expired since construction makes issuance fail here.
     */
    private void signCert(codec.x509.X509Certificate cert) throws CertificateException, IllegalArgumentException, InterruptedException, InvalidKeyException, NoSuchAlgorithmException, SignatureException{

        if (cert == null)
            throw new IllegalArgumentException("cert is null");

        for (X509Certificate c : signingCertChain)
            c.checkValidity();

        // The algorithm is set before the to-be-signed bytes are taken, so the signed bytes carry
        // the same algorithm identifier as the outer signature field.
        cert.setSignatureAlgorithm(certSigningAlgId);
        byte[] bytesToBeSigned = cert.getTBSCertificate(certSigningAlgId);
        Signature sig = Signature.getInstance(certSigningAlgorithm);
        sig.initSign(privateKey);
        sig.update(bytesToBeSigned);
        byte[] signatureBytes;
        try {
            // Only sign() runs while a permit is held; hashing the bytes in update happens outside
            // the limit.
            cryptoSemaphore.acquire(); //we may be rate limited here.
            signatureBytes = sig.sign();
        } finally {
            cryptoSemaphore.release();
        }
        cert.setSignature(signatureBytes);
    }

    /**
     * Builds, signs, logs and returns one certificate for the CSR, typed by certType, for
     * username. The result is the new certificate followed by the whole signing chain, so its
     * length is signingCertChain.length + 1. A policy refusal reaches the caller as
     * CertPolicyAuthorizationException. Every later failure, including a disabled eduGAIN type, is
     * logged and wrapped in CertificateEngineException.
     */
    public X509Certificate[] createCertificate(CertificationRequest icsr,
                                               CertType certType,
                                               String username,
                                               InetAddress [] i_ipAddrs,
                                               String [] hostnames)
       throws IllegalArgumentException, CertPolicyAuthorizationException, CertificateEngineException {


        // The same instant seeds the opaque handle and the start of the validity period, so the
        // two agree.
        Date currentDate = new Date(); //this is time "t0"

        if (icsr == null)
            throw new IllegalArgumentException("csr is null");

        if (certType == null)
            throw new IllegalArgumentException("certType is null");

        if (username == null)
            throw new IllegalArgumentException("username is null");

        CertificationRequest csr = null;
        try {
            // The request is re-decoded from its encoding so later steps work on a separate copy
            // and never on the caller's object.
            csr = new CertificationRequest(icsr.getEncoded());
        } catch (Exception ex) {
            //we should have caught this earlier.
        }

        //clone ipAddrs just to make sure the input never changes.
        InetAddress [] ipAddrs = i_ipAddrs == null ? null : i_ipAddrs.clone();

        //Policy check required.
        for (CertPolicy policyObject : policyList) {
            //this may actually throw an exception for us.
            policyObject.isCSRAuthorized(certType, csr, username);
        }

        //Parsing name and getting attributes
        try {
            codec.x509.X509Certificate cert = new codec.x509.X509Certificate();

            //DN Calculation
            if (certType.equals(CertType.opaque)) {
                // The subject is a single CN holding a handle made from the username and t0, so
                // the user's name does not appear in the certificate; refreshCertificate maps the
                // handle back with getPrincipal.
                logger.info("making an opaque cert: " + username);
                Principal princ = new LocalPrincipal(username);
                String encryptedHandle = "CN="+handleGenerator.getCryptoHandle(princ, currentDate);
                X500Principal subjectDN = new X500Principal(encryptedHandle);
                cert.setSubjectDN(subjectDN);
                logger.info("SubjectDN = " + subjectDN);
                
                cert.addExtension(sanGenerator.getSubjectAltName(encryptedHandle, null, null, null));
            } else if (certType.equals(CertType.identity)) {
                logger.info("making an identity cert for: " + username);
                Principal princ = new LocalPrincipal(username);
                // The resolved attribute map feeds both the DN from makeDN and the subject
                // alternative names, so configured mail and URL attributes show up there.
                Map<String, String[]> resolvedAttributes = fetchAttributes(princ, certType);
                String DN = makeDN(resolvedAttributes);
                X500Principal subjectDN = new X500Principal(DN);
                cert.setSubjectDN(subjectDN);
                logger.info("SubjectDN = " + subjectDN);

                cert.addExtension(sanGenerator.getSubjectAltName(DN, resolvedAttributes, null, null));
            } else if (certType.equals(CertType.peerserver)) {
                //For peerserver, we'll use the CSR's DN, minus the component
                //stuff in front, as our DN.
                String hostname = csr.getSubjectDN().getName().substring(("CN=peerserver:").length());
                // The CSR subject is assumed to start with "CN=peerserver:", and exactly that many
                // characters (14) are cut off; for example "CN=peerserver:hostA" yields the
                // subject "CN=hostA".
                logger.info("making a peerserver cert for: " + username + " for host " + hostname);
                X500Principal subjectDN = new X500Principal("CN="+hostname);
                cert.setSubjectDN(subjectDN);
                logger.info("SubjectDN = " + subjectDN);
            } else if (certType.equals(CertType.edugain)) {
                // This refusal is thrown inside the try, so the caller receives it wrapped in
                // CertificateEngineException.
                if (edugainCertLifetime <= 0) {
                    throw new CertPolicyAuthorizationException("edugain certificates are not enabled.");
                }
                logger.info("making an eduGAIN cert for: " + username);
                //Currently, this DN is random and has nothing to do with the
                // user who authenticated.
                Principal princ = new LocalPrincipal(username);

                // The UUID comes from the generator that Util.prngFactory supplies for this
                // thread.
                UUID uuid = UUIDGenerator.getInstance().generateRandomBasedUUID(Util.prngFactory.get());

                // For prefix "p" and UUID u, this gives "p:u", which URL-encodes to "p%3Au" and
                // becomes the urn query value; the result is the URI subject alternative name.
                String temp = edugainDNPrefix + ":" + uuid.toString();
                String eduGainDN = "http://registry.edugain.org/resolver?urn=" + URLEncoder.encode(temp, "UTF-8");
                Map<String, String[]> resolvedAttributes = new HashMap<String, String []>();
                // The key "uri" matches the attribute name edugainSanGenerator was built with.
                resolvedAttributes.put("uri", new String [] {eduGainDN});
                cert.addExtension(edugainSanGenerator.getSubjectAltName(null, resolvedAttributes, null, null, true));
            }

            // The public key from the CSR is certified as is; it also yields the subject key
            // identifier below.
            PublicKey key = csr.getPublicKey();

            //Validity, issuer, key and permissions
            setCertLifetime(cert, certType, currentDate);
            cert.setIssuerDN(issuerDN);
            cert.setSubjectPublicKey(key);
            setPermissions(cert, certType);
            //None of the below deal with authorization
            cert.setSerialNumber(sng.getSerialNumber());

            // The subject key identifier comes from the CSR key and the authority key identifier
            // from the signing certificate, which lets verifiers pair each certificate with its
            // issuer.
            SubjectKeyIdentifierExtension skiExt = new SubjectKeyIdentifierExtension();
            skiExt.setKeyIdentifier(KeyIdentifier.getKeyIdentifier(key));
            cert.addExtension(skiExt);

            if (akiExt != null) {
                cert.addExtension(akiExt);
            }

            if (issuerAltNameExtension != null) {
                cert.addExtension(issuerAltNameExtension);
            }

            if (crlExtension != null) {
                cert.addExtension(crlExtension);
            }

            // The CPS is attached only as a qualifier of the policy OID; a CPS without an OID adds
            // nothing.
            if (policyOID != null) {
                CertificatePoliciesExtension policyExtension = new CertificatePoliciesExtension();
                if (cps != null) {
                    policyExtension.addPolicyInformationCPS(policyOID, cps);
                } else {
                    policyExtension.addPolicyInformation(policyOID);
                }
                cert.addExtension(policyExtension);
            }

            //Signing
            signCert(cert);

            //Put the new cert in front of the signing chain
            X509Certificate [] signedCertArray = new X509Certificate[signingCertChain.length+1];
            // For a two-certificate signing chain, the result holds three entries: the new
            // certificate, then the chain in stored order.
            signedCertArray[0] = cert;
            System.arraycopy(signingCertChain, 0, signedCertArray, 1, signingCertChain.length);
            
            logger.info("Subject DN Issuer: "+signedCertArray[1].getSubjectDN().getName());
            // Only the first client address is recorded, or null when no addresses were passed.
            certDB.log(cert, username, ipAddrs == null ? null : ipAddrs[0], certType);
            
            return signedCertArray;
        } catch (Exception ex) {
            // Any failure after the policy checks ends here and is rethrown as
            // CertificateEngineException.
            logger.error("Error making certificate", ex);
            throw new CertificateEngineException("Error making certificate", ex);
        }
    }


    /**
     * Reissues a certificate for the holder of oldCert without new authentication. The old
     * certificate must be currently valid and signed by this CA's key. The new CSR must be signed
     * by the old certificate's private key. The principal is then recovered from the old subject
     * and the work is handed to createCertificate, so policy checks and logging apply again.
     */
    public X509Certificate [] refreshCertificate(X509Certificate oldCert,
                                                 CertificationRequest newCSR,
                                                 CertType certType,
                                                 InetAddress [] ipAddrs,
                                                 String [] hostnames)
        throws IllegalArgumentException, CertificateEngineException, CertificateExpiredException, CertificateNotYetValidException {

        if (oldCert == null)
            throw new IllegalArgumentException("oldCert is null");

        if (newCSR == null)
            throw new IllegalArgumentException("newCSR is null");

        if (certType == null)
            throw new IllegalArgumentException("certType is null");


        // An expired or not-yet-valid old certificate is reported through checkValidity's own
        // exceptions, unwrapped.
        oldCert.checkValidity();

        //Check that the old cert was signed by us.
        try {
            // Verification uses this CA's configured algorithm, so the old certificate must have
            // been signed with the same algorithm as current issuance.
            Signature sig = Signature.getInstance(certSigningAlgorithm);
            sig.initVerify(publicKey);
            sig.update(oldCert.getTBSCertificate());
            if (!sig.verify(oldCert.getSignature())) {
                throw new CertificateEngineException("Unable to verify that we signed old certificate");
            }
        } catch (Exception ex) {
            throw new CertificateEngineException("Unable to verify that we signed old certificate", ex);
        }

        //Verify that the new CSR is properly signed.
        //If the CSR's algorithm can't be read, fall back to the old cert's.

        String csrSigAlg;

        try {
            // In a PKCS#10 request the second element is the signature AlgorithmIdentifier, which
            // names the algorithm used to check the CSR.
            AlgorithmIdentifier algId = (AlgorithmIdentifier)newCSR.get(1);
            csrSigAlg = algId.getAlgorithmName();
        } catch (Exception ex) {
            csrSigAlg = oldCert.getSigAlgName();
        }

        try {
            Signature sig = Signature.getInstance(csrSigAlg);
            // Verifying with the old certificate's key proves the requester holds the old private
            // key, even when the new CSR carries a different public key.
            sig.initVerify(oldCert.getPublicKey());
            sig.update(newCSR.getTBS());
            boolean validSig = sig.verify(newCSR.getSignature());
            if (!validSig) {
                throw new CertificateEngineException("New CSR does not have a proper signature.");
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new CertificateEngineException("Unable to find JCE provider for signature algorithm", ex);
        } catch (InvalidKeyException ex) {
            throw new CertificateEngineException("Old cert's public key is invalid for new CSR's signature", ex);
        } catch (SignatureException ex) {
            throw new CertificateEngineException("Used improperly initialized Signature object", ex);
        } catch (CorruptedCodeException ex) {
            throw new CertificateEngineException("New CSR is malformed", ex);
        }
        X509Certificate [] newCertChain = null;
        try {
            String principal = null;

            //get oldCert's cryptoShibHandle via SubjectDN (after "CN=")
            String handle = oldCert.getSubjectDN().getName().substring(3);
            try {
                // A failure to map the handle is ignored, and the DN parsing below is tried
                // instead.
                principal = handleGenerator.getPrincipal(handle);
            } catch (Exception cshEx) {
                // do nothing here, there might be a name
            }

            if (principal == null) {
                //try using the DN name instead
                String dn = oldCert.getSubjectDN().getName();
                // Reverses makeDN's layout. For example, "C=GB, CN=A User(user1@realm)/u@x" gives
                // cn "A User(user1@realm)/u@x", then the text inside the parentheses is
                // "user1@realm", and cutting at "@" gives "user1". Missing markers lead to index
                // errors, which are reported as a DN decoding failure.
                int cnIndex = dn.indexOf("CN=");
                int end = dn.indexOf(",", cnIndex);
                if (end == -1)
                    end = dn.length();
                String cn = dn.substring(cnIndex+3, end);
                //inside cn are parenthesis buffering out the user's name
                int parenStart = cn.indexOf("(");
                int parenEnd = cn.indexOf(")");
                principal = cn.substring(parenStart+1,parenEnd);
                //get rid of scope component if necessary
                int scopeOffset = principal.indexOf("@");
                if(scopeOffset != -1) {
                    principal = principal.substring(0,scopeOffset);
                }
            }

            // A policy refusal during reissue is rewrapped as CertificateEngineException.
            newCertChain = createCertificate(newCSR, certType, principal, ipAddrs, hostnames);
        }
        catch (IndexOutOfBoundsException ex)
        {
            throw new CertificateEngineException("Error decoding DN of existing certificate", ex);
        } catch (CertPolicyAuthorizationException ex) {
            throw new CertificateEngineException("cert refresh not authorized", ex);
        }
        return newCertChain;
    }

    /**
     * Sets notBefore to currentDate minus certSkewSeconds, and sets notAfter by adding lifetimes
     * to notBefore through the fall-through switch below.
     */
    private void setCertLifetime(codec.x509.X509Certificate cert, CertType certType, Date currentDate)
    {
        GregorianCalendar notBeforeCal = new GregorianCalendar();
        notBeforeCal.setTime(currentDate);
        //Set notBefore at (t0-skew seconds)
        notBeforeCal.add(Calendar.SECOND, -1 * certSkewSeconds);
        cert.setNotBefore(notBeforeCal);

        //Now for notAfter. notAfter=t0-(skews)+ValidTime
        GregorianCalendar notAfterCal = (GregorianCalendar)notBeforeCal.clone();
        //Cases fall through: each type's lifetime also adds the lifetimes
        //of the types listed below it.
        switch (certType)
        {
        // Worked example with skew 300 and lifetimes of 3600 opaque, 7200 identity, 600 peerserver
        // and 0 eduGAIN: opaque ends at t0 - 300 + 11400 = t0 + 11100, identity at t0 + 7500,
        // peerserver at t0 + 300 and eduGAIN at t0 - 300.
        case opaque:
            notAfterCal.add(Calendar.SECOND, opaqueCertLifetime);
        case identity:
            notAfterCal.add(Calendar.SECOND, identityCertLifetime);
        case peerserver:
            notAfterCal.add(Calendar.SECOND, peerserverCertLifetime);
        case edugain:
            notAfterCal.add(Calendar.SECOND, edugainCertLifetime);
            break;
        }
        cert.setNotAfter(notAfterCal);
    }

    /**
     * Resolves the configured attributes for princ and returns a map from attribute name to its
     * string values. Non-string values are dropped, and attributes with no string values are left
     * out of the map. With no attributes configured, the resolver is not called and an empty map
     * is returned. Mandatory attributes are enforced only for identity certificates.
     */
    private Map<String, String []> fetchAttributes(Principal princ,
                                                   CertType certType)
        throws CertificateEngineException {

        Map<String, String [] > resolvedAttributes = new HashMap<String, String []>();

        AAAttribute [] attributesToFetch = getAttributesToFetch();
        if (attributesToFetch.length > 0) {
            AAAttributeSet attrSet = new AAAttributeSet(attributesToFetch);
            // The resolver fills attrSet in place; "SASL-CA" is passed as both of the resolver's
            // requester and responder arguments.
            resolver.resolveAttributes(princ, "SASL-CA", "SASL-CA", attrSet);
            ResolverAttributeSet.ResolverAttributeIterator setIterator = attrSet.resolverAttributeIterator();
            // A resolver that returns nothing at all is an error for any type that calls this
            // method.
            if (!setIterator.hasNext()) {
                logger.error("no attributes returned");
                throw new CertificateEngineException("no attributes returned");
            }

            while (setIterator.hasNext()) {
                ResolverAttribute attribute = setIterator.nextResolverAttribute();
                List<String> attributeValues = new ArrayList<String>();
                Iterator<Object> attributeIterator = attribute.getValues();
                if (!attributeIterator.hasNext()) {
                    logger.info("No values returned for attribute " + attribute.getName());
                } else {
                    while (attributeIterator.hasNext()) {
                        Object obj = attributeIterator.next();
                        if (obj instanceof String) {
                            String s = (String)obj;
                            //strip characters used as separators in the DN
                            s = s.replaceAll(",","");
                            s = s.replaceAll("\\(","");
                            s = s.replaceAll("\\)","");
                            s = s.replaceAll("/","");
                            attributeValues.add(s);
                        }
                    }
                    if (attributeValues.size() > 0) {
                        resolvedAttributes.put(attribute.getName(),
                                               attributeValues.toArray(new String[attributeValues.size()]));
                    }
                }
            }

            // Mandatory names are looked up by exact key in the map, which is keyed by the
            // resolver's attribute names.
            if ((mandatoryAttributes.size() > 0) &&
                (certType == CertType.identity)) {
                //we don't currently bother with listing what's missing.
                boolean foundAll = true;
                for (String mandatoryAttribute : mandatoryAttributes) {
                    if (!resolvedAttributes.containsKey(mandatoryAttribute)) {
                        foundAll = false;
                        break;
                    }
                }
                if (!foundAll) {
                    throw new CertificateEngineException("Unable to retrieve all identity cert attributes. Aborting.");
                }
            }
        }

        return resolvedAttributes;
    }

    /**
     * Joins C, ST, L, O, OU and CN in that order with ", ", skipping null components. The
     * principal is then appended in parentheses and the mail value after "/", both directly onto
     * the preceding text rather than as separate RDNs. For example, with C "GB", O "Org", CN "A
     * User", principal "user1" and mail "u@x", the result is "C=GB, O=Org, CN=A User(user1)/u@x".
     */
    private String makeDN(Map<String, String []> resolvedAttributes) {
        StringBuilder x500Name = new StringBuilder();
        String component = null;
        component = getDNComponent(fetchCattribute, Cvalue, resolvedAttributes);
        if (component != null) {
            x500Name.append("C=");
            x500Name.append(component);
        }
        component = getDNComponent(fetchSTattribute, STvalue, resolvedAttributes);
        if (component != null) {
            if (x500Name.length() > 0)
                x500Name.append(", ");
            x500Name.append("ST=");
            x500Name.append(component);
        }
        component = getDNComponent(fetchLattribute, Lvalue, resolvedAttributes);
        if (component != null) {
            if (x500Name.length() > 0)
                x500Name.append(", ");
            x500Name.append("L=");
            x500Name.append(component);
        }
        component = getDNComponent(fetchOattribute, Ovalue, resolvedAttributes);
        if (component != null) {
            if (x500Name.length() > 0)
                x500Name.append(", ");
            x500Name.append("O=");
            x500Name.append(component);
        }
        component = getDNComponent(fetchOUattribute, OUvalue, resolvedAttributes);
        if (component != null) {
            if (x500Name.length() > 0)
                x500Name.append(", ");
            x500Name.append("OU=");
            x500Name.append(component);
        }
        component = getDNComponent(fetchCNattribute, CNvalue, resolvedAttributes);
        if (component != null) {
            if (x500Name.length() > 0)
                x500Name.append(", ");
            x500Name.append("CN=");
            x500Name.append(component);
        }
        component = getDNComponent(fetchPrincipalattribute, Principalvalue, resolvedAttributes);
        if (component != null) {
            x500Name.append("(");
            x500Name.append(component);
            x500Name.append(")");
        }
        component = getDNComponent(fetchMailattribute, Mailvalue, resolvedAttributes);
        if (component != null) {
            x500Name.append("/");
            x500Name.append(component);
        }
        return x500Name.toString();
    }

    /**
     * Returns attributeValue literally when fetchAttribute is false; otherwise it looks
     * attributeValue up as a name in resolvedAttributes and returns its first value. For example,
     * with the map {"ou": ["A","B"]} and name "ou", it returns "A"; an unresolved name gives null,
     * and the component is left out.
     */
    private String getDNComponent(boolean fetchAttribute,
                                  String attributeValue,
                                  Map<String, String []> resolvedAttributes) {
        String value = null;
        if (!fetchAttribute) {
            value = attributeValue;
        } else {
            String [] temp = resolvedAttributes.get(attributeValue);
            if (temp == null) {
                value = null;
            } else {
                value = temp[0];
            }
        }
        return value;
    }

    /**
     * Builds the attribute requests in the order C, ST, L, O, OU, CN, mail, URL, Principal. A name
     * that the AAAttribute constructor rejects is logged and skipped, so the array can be shorter
     * than the number of set flags. The constructor uses the result for the plug-in and
     * mandatory-name checks, and fetchAttributes calls it again on every resolution.
     */
    private AAAttribute [] getAttributesToFetch() {
        List<AAAttribute> attributesToFetch = new ArrayList<AAAttribute>();
        if (fetchCattribute) {
            try {
                attributesToFetch.add(new AAAttribute(Cvalue));
            } catch (SAMLException ex) {
                logger.error("Unable to add "+Cvalue+" to attributesToFetch", ex);
            }
        }
        if (fetchSTattribute) {
            try {
                attributesToFetch.add(new AAAttribute(STvalue));
            } catch (SAMLException ex) {
                logger.error("Unable to add "+STvalue+" to attributesToFetch", ex);
                            }
        }
        if (fetchLattribute) {
            try {
                attributesToFetch.add(new AAAttribute(Lvalue));
            } catch (SAMLException ex) {
                logger.error("Unable to add "+Lvalue+" to attributesToFetch", ex);                            }
        }
        if (fetchOattribute) {
            try {
                attributesToFetch.add(new AAAttribute(Ovalue));
            } catch (SAMLException ex) {
                logger.error("Unable to add "+Ovalue+" to attributesToFetch", ex);                            }
        }
        if (fetchOUattribute) {
            try {
                attributesToFetch.add(new AAAttribute(OUvalue));
            } catch (SAMLException ex) {
                logger.error("Unable to add "+OUvalue+" to attributesToFetch", ex);                            }
        }
        if (fetchCNattribute) {
            try {
                attributesToFetch.add(new AAAttribute(CNvalue));
            } catch (SAMLException ex) {
                logger.error("Unable to add "+CNvalue+" to attributesToFetch", ex);                            }
        }
        if (fetchMailattribute) {
            try {
                attributesToFetch.add(new AAAttribute(Mailvalue));
            } catch (SAMLException ex) {
                logger.error("Unable to add "+Mailvalue+" to attributesToFetch", ex);                            }
        }
        if (fetchURLattribute) {
            try {
                attributesToFetch.add(new AAAttribute(URLvalue));
            } catch (SAMLException ex) {
                logger.error("Unable to add "+URLvalue+" to attributesToFetch", ex);                            }
        }
        if (fetchPrincipalattribute) {
            try {
                attributesToFetch.add(new AAAttribute(Principalvalue));
            } catch (SAMLException ex) {
                logger.error("Unable to add "+Principalvalue+" to attributesToFetch", ex);                            }
        }
        return attributesToFetch.toArray(new AAAttribute[attributesToFetch.size()]);
    }

    /**
     * Returns the space-separated Base64 chain built once in the constructor.
     */
    public String getSignedCertChain() {
        return base64SigningCertChain;
    }

    /**
     * Copies the signing certificate's subject key identifier into an authority key identifier
     * extension. It returns null for a null certificate or one without that extension. Decoding
     * errors propagate to the constructor, which then fails.
     */
    private static AuthorityKeyIdentifierExtension makeAuthorityKey(X509Certificate cert)
        throws Exception
    {
        if (cert == null)
            return null;

        byte [] extBytes = cert.getExtensionValue(OIDs.SubjectKeyIdentifierOID.toString());
        if (extBytes == null)
            return null;

        //the extension value is an octet string wrapping the key identifier octet string
        ByteArrayInputStream bais = new ByteArrayInputStream(extBytes);
        Decoder decoder = new DERDecoder(bais);
        ASN1OctetString oct = new ASN1OctetString();
        // getExtensionValue returns the DER OCTET STRING around the extension value, and the first
        // read removes that outer layer.
        decoder.readOctetString(oct);

        extBytes = oct.getByteArray();
        bais = new ByteArrayInputStream(extBytes);
        decoder = new DERDecoder(bais);
        // The second read decodes the SubjectKeyIdentifier, itself an OCTET STRING, leaving the
        // raw key identifier bytes.
        decoder.readOctetString(oct);
        byte [] keyID = oct.getByteArray();

        AuthorityKeyIdentifierExtension ext = new AuthorityKeyIdentifierExtension();
        ext.setKeyIdentifier(keyID);
        return ext;
    }

    /**
     * Releases the resolver and the certificate database. Each field is null-checked because the
     * constructor calls this after a partial setup. It is synchronized so that two threads do not
     * run the releases at the same time.
     */
    public synchronized void dispose() {
        if (resolver != null)
            resolver.destroy();
        if (certDB != null)
            certDB.dispose();
    }
}
