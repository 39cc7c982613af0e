package edu.raltetro.sasl_ca.util;

/**
 * This class specifies the property string names that the SASL CA server requires and other plugins may use. All properties contained in
 * this file are required in order for the SASL CA server to function.
 * 
 */
public class MandatoryPropertyNames
{
    // Required SASL CA configuration items
    /** The DNS domain name of the host this SASL CA server intends to listen on */
    public static final String SASLCA_HOSTNAME = "saslca.ServerName";
    /** The tcp port the SASL CA server will be listening on. */
    public static final String SASLCA_TCP_PORT = "saslca.ServerPort";
    /**
     * convertProperties reads every field declared here by reflection, and with mandatory set each
     * key must be present. Adding a field therefore makes it required, and fields must stay public
     * String constants, or the read fails with IllegalAccessException or ClassCastException.
     */
    public static final String SASLCA_SASL_MECHANISMS = "saslca.SaslMechanisms";
    public static final String SASLCA_MAX_THREADS = "saslca.MaxThreads";
    public static final String SASLCA_CERTDB_IMPL = "saslca.CertDB";
    public static final String CRYPTO_CERT_SIGNING_ALGORITHM = "saslca.CertSigningAlgorithm";
    public static final String CERT_OPAQUE_LIFETIME = "saslca.OpaqueCertLifetime";
    public static final String CERT_IDENTITY_LIFETIME = "saslca.IdentityCertLifetime";
    public static final String CERT_PEERSERVER_LIFETIME = "saslca.PeerServerCertLifetime";

    // Required configuration relating to the certificate signing application
    /** The filename of the filesystem keystore used to store this CA's asymmetric keys */
    public static final String KEYSTORE_FILE = "saslca.KeyStore.File";
    public static final String KEYSTORE_TYPE = "saslca.KeyStore.Type";
    public static final String KEYSTORE_SIGNING_ALIAS = "saslca.KeyStore.Alias";
    /** The password used to obtain access to the keys stored in the filesystem keystore */
    public static final String KEYSTORE_PASSWORD = "saslca.KeyStore.Password";
    /** The password used to obtain access to the private key used to sign all certificates issued by this SASL CA server */
    public static final String KEYSTORE_PRIVKEY_PASSWORD = "saslca.KeyStore.PrivateKeyPassword";

    // General configuration relating to the generation of SASL-CA CryptoHandles
    public static final String CRYPTO_HANDLE_CIPHER = "saslca.CryptoHandleAlg";
    /** The alias string for the crypto handle encryption key in the filesystem keystore */
    public static final String KEYSTORE_CIPHER_KEY_ALIAS = "saslca.KeyStore.EncryptionKeyAlias";
    /** The password used to obtain access to the private key used for CryptoHandle encryption by this CA server */
    public static final String KEYSTORE_CIPHER_KEY_PASSWORD = "saslca.KeyStore.EncryptionKeyPassword";
    public static final String CRYPTO_HANDLE_MAC = "saslca.CryptoHandleMAC";
    /** The alias string for the MAC key in the filesystem keystore */
    public static final String KEYSTORE_MAC_KEY_ALIAS = "saslca.KeyStore.MACKeyAlias";
    /** The password used to obtain access to the MAC key used to produce message authentication codes attached to CryptoHandles */
    public static final String KEYSTORE_MAC_KEY_PASSWORD = "saslca.KeyStore.MACKeyPassword";

    // Required directory resolver configuration parameters
    /** Relative or absolute path to the DirectoryResolver configuration file used by a registered implementation */
    public static final String DIRECTORY_RESOLVER_FILE = "saslca.ResolverFile";
    // These prefixed parameters let you designate the name of an LDAP attribute mapped by a directory resolver plugin.
    public static final String DIRECTORY_COUNTRY = "saslca.C";
    /**
     * Each key in this group names a directory attribute, and the key with ".value" appended
     * supplies its fallback.
     */
    public static final String DIRECTORY_STATE = "saslca.ST";
    public static final String DIRECTORY_CITY = "saslca.L";
    public static final String DIRECTORY_ORGANIZATION = "saslca.O";
    public static final String DIRECTORY_DEPARTMENT = "saslca.OU";
    public static final String DIRECTORY_COMMON_NAME = "saslca.CN";
    public static final String DIRECTORY_MAIL = "saslca.mail";
    public static final String DIRECTORY_URL = "saslca.URL";
    public static final String DIRECTORY_PRINCIPAL = "saslca.Principal";

    // These prefixed properties provide default values for the above attributes in case the Directory Resolver is unable to retrieve
    // a non-null.
    public static final String DIRECTORY_COUNTRY_VALUE = "saslca.C.value";
    /**
     * These keys are mandatory as well, so every fallback must be present in the configuration
     * even when it is unused.
     */
    public static final String DIRECTORY_STATE_VALUE = "saslca.ST.value";
    public static final String DIRECTORY_CITY_VALUE = "saslca.L.value";
    public static final String DIRECTORY_ORGANIZATION_VALUE = "saslca.O.value";
    public static final String DIRECTORY_DEPARTMENT_VALUE = "saslca.OU.value";
    public static final String DIRECTORY_COMMON_NAME_VALUE = "saslca.CN.value";
    public static final String DIRECTORY_MAIL_VALUE = "saslca.mail.value";
    public static final String DIRECTORY_URL_VALUE = "saslca.URL.value";
    public static final String DIRECTORY_PRINCIPAL_VALUE = "saslca.Principal.value";

}// end public class MandatoryPropertyNames
