package edu.raltetro.sasl_ca.util;

/**
 * This class specifies the property string names that the SASL CA server supports and may be specified.
 * 
 * 
 */
public class OptionalPropertyNames
{

    /**
     * These fields are read by the same reflection with mandatory false, so keys that are absent
     * are simply left out of the map.
     */
    public static final String SASLCA_SKEW_SECONDS = "saslca.CertSkewSeconds";
    // Thread pool timeout
    public static final String SASLCA_THREADPOOL_TIMEOUT = "saslca.ThreadPoolTimeOut";
    public static final String SASLCA_SERIALNUMBER_IMPLEMENTATION = "saslca.SerialNumberGenerator";
    public static final String SASLCA_AUTHZ_PLUGINS = "saslca.authz";
    public static final String SASLCA_CRL_URLS = "saslca.crlurls";
    public static final String SASLCA_MANDATORY_ATTRIBUTES = "saslca.MandatoryAttributes";
    public static final String SASLCA_POLICY_OID = "saslca.PolicyOID";
    public static final String SASLCA_CPS_URL = "saslca.CPS";

    /**
     * Specifies an alternative JCE provider for the symmetric encryption key used to encrypt the security token for SASL
     * authentication.
     */
    public static final String CRYPTO_HANDLE_CIPHER_PROVIDER = "saslca.CryptoHandleAlgProvider";
    public static final String CRYPTO_HANDLE_MAC_PROVIDER = "saslca.CryptoHandleMACProvider";
    public static final String CRYPTO_MAX_OPS = "saslca.MaxPKIOps";
    public static final String CRYPTO_PRNG_ALGORITHM = "saslca.PRNGAlgorithm";
    public static final String CRYPTO_PRNG_PROVIDER = "saslca.PRNGProvider";

    // List of acceptable SSL/TLS protocols
    public static final String STARTTLS_PROTOCOLS = "saslca.STARTTLS.Protocols";
    // Cipher suite names that are acceptable for STARTTLS sessions
    public static final String STARTTLS_CIPHERSUITES = "saslca.STARTTLS.CipherSuites";
    public static final String STARTTLS_ALTNAMES = "saslca.STARTTLS.AdditionalHostNames";

    // Prefix common to EduGAIN properties
    public static final String EDUGAIN_PREFIX = "saslca.EduGAIN.";
    /**
     * The names are built from the prefix, for example "saslca.EduGAIN.CertLifetime".
     */
    public static final String CERT_EDUGAIN_LIFETIME = EDUGAIN_PREFIX + "CertLifetime";
    public static final String CERT_EDUGAIN_COMPONENT_PREFIX = EDUGAIN_PREFIX + "ComponentPrefix";
    public static final String CERT_EDUGAIN_SUBJECT_PREFIX = EDUGAIN_PREFIX + "SubjectPrefix";
}// end public class OptionalPropertyNames
