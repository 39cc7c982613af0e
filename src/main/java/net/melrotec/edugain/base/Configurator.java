package net.melrotec.edugain.base;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.xml.ConfigurationException;

/**
 * The process-wide eduGAIN settings: SAML version, key store, trust store, signing key, signature,
 * digest and canonicalization algorithms, the file of valid component patterns and the folder of
 * CRLs. The default settings are read from the file named by the system property
 * {@value #CONFIG_FILE_PROPERTY}, or else from /edugain.properties on the class path.
 * The first instance also bootstraps OpenSAML 2.
 */
public class Configurator {

    /** system property naming the settings file */
    public static final String CONFIG_FILE_PROPERTY = "edugain.config";

    /** SAML version of encoded messages: 1.0, 1.1 (default) or 2.0 */
    public static final String PROPS_SAML_VERSION = "edugain.saml.version";
    /** key store file holding the signing key and its certificate chain */
    public static final String PROPS_KEYSTORE_FILE = "edugain.keystore.file";
    /** password of the key store and of the signing key */
    public static final String PROPS_KEYSTORE_PASSWD = "edugain.keystore.passwd";
    /** trust store file holding the trusted CA certificates */
    public static final String PROPS_TRUSTSTORE_FILE = "edugain.truststore.file";
    /**
     * Password of the trust store; an unset one is passed to the store as empty.
     */
    public static final String PROPS_TRUSTSTORE_PASSWD = "edugain.truststore.passwd";
    /** alias of the signing key and its certificate chain in the key store */
    public static final String PROPS_CERT_CHAIN_ALIAS = "edugain.keystore.alias";
    public static final String PROPS_SIGNATURE_ALG = "edugain.signature.alg";
    public static final String PROPS_DIGEST_ALG = "edugain.digest.alg";
    public static final String PROPS_CANONICALIZATION_ALG = "edugain.canonicalization.alg";
    /** file of the regular expressions that accepted component names match, one a line */
    public static final String PROPS_VALID_COMPONENTS_FILE = "edugain.validcomponents.file";
    /** folder holding the CRLs of the trusted CAs (PEM or DER files) */
    public static final String PROPS_CRL_DIR = "edugain.crl.dir";

    private static Logger log = Logger.getLogger(Configurator.class);

    /**
     * Replaced by every call of getInstance(Properties); holders of an earlier instance keep their
     * own settings.
     */
    private static Configurator instance;

    /**
     * Set only after a successful bootstrap, so a failed bootstrap is tried again by the next
     * instance.
     */
    private static boolean bootstrapped = false;

    private Properties properties;

    private Configurator(Properties props) {
        properties = props;
        // Every instance goes through here, but OpenSAML is bootstrapped at most once per loaded
        // class.
        bootstrap();
    }

    /**
     * Returns the process-wide instance, made from the default settings on first use.
     */
    public static synchronized Configurator getInstance() {
        if (instance == null) {
            instance = new Configurator(loadDefaultProperties());
        }
        return instance;
    }

    /**
     * Installs the given settings as the process-wide ones and returns the new instance.
     */
    public static synchronized Configurator getInstance(Properties props) {
        // Unlike the no-argument form, this replaces the instance even when one already exists.
        instance = new Configurator(props);
        return instance;
    }

    public Properties getProperties() {
        return properties;
    }

    public SAMLVersion getVersion() {
        // Unset means SAML 1.1.
        return SAMLVersion.valueOf(properties.getProperty(PROPS_SAML_VERSION, "1.1"));
    }

    public KeyStore loadKeyStore() throws BaseException {
        return load(PROPS_KEYSTORE_FILE, PROPS_KEYSTORE_PASSWD);
    }

    public KeyStore loadTrustStore() throws BaseException {
        return load(PROPS_TRUSTSTORE_FILE, PROPS_TRUSTSTORE_PASSWD);
    }

    /**
     * Returns the signing key named by the chain alias, unlocked with the key store password.
     */
    public Key getPrivateKey() throws BaseException {
        String alias = properties.getProperty(PROPS_CERT_CHAIN_ALIAS);
        // The signing key is unlocked with the key store password, so it must share that password.
        String passwd = properties.getProperty(PROPS_KEYSTORE_PASSWD, "");
        Key key;
        try {
            // Reloads the key store from its file on every call.
            key = loadKeyStore().getKey(alias, passwd.toCharArray());
        } catch (Exception ex) {
            log.error("cannot read private key '" + alias + "': " + ex.getLocalizedMessage());
            throw new BaseException("cannot read private key '" + alias + "': " + ex.getLocalizedMessage());
        }
        // getKey returns null when the alias is absent or is not a key entry.
        if (key == null) {
            log.error("no private key with alias '" + alias + "'");
            throw new BaseException("no private key with alias '" + alias + "'");
        }
        return key;
    }

    /**
     * Reads the valid component patterns; blank lines and lines starting with # are skipped.
     */
    public ArrayList<String> loadDefaultValidComponents() throws BaseException {
        String file = properties.getProperty(PROPS_VALID_COMPONENTS_FILE);
        if (file == null) {
            log.error("'" + PROPS_VALID_COMPONENTS_FILE + "' not set");
            throw new BaseException("'" + PROPS_VALID_COMPONENTS_FILE + "' not set");
        }
        ArrayList<String> patterns = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimmed first, so indented comment lines are skipped and patterns never carry
                // edge spaces.
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    patterns.add(line);
                }
            }
        } catch (IOException ex) {
            log.error("cannot read valid components from " + file);
            throw new BaseException("cannot read valid components from " + file);
        }
        return patterns;
    }

    private KeyStore load(String fileKey, String passwdKey) throws BaseException {
        String file = properties.getProperty(fileKey);
        if (file == null) {
            log.error("'" + fileKey + "' not set");
            throw new BaseException("'" + fileKey + "' not set");
        }
        try (InputStream in = new FileInputStream(file)) {
            // Both the key store and the trust store must be JKS files.
            KeyStore store = KeyStore.getInstance("JKS");
            // An unset password is passed as an empty one.
            store.load(in, properties.getProperty(passwdKey, "").toCharArray());
            return store;
        } catch (Exception ex) {
            log.error("cannot load key store " + file + ": " + ex.getLocalizedMessage());
            throw new BaseException("cannot load key store " + file + ": " + ex.getLocalizedMessage());
        }
    }

    private static Properties loadDefaultProperties() {
        Properties props = new Properties();
        String file = System.getProperty(CONFIG_FILE_PROPERTY);
        // A class-path resource that is absent yields null, which try-with-resources skips on
        // close, leaving the settings empty.
        try (InputStream in = file != null ? new FileInputStream(file)
                : Configurator.class.getResourceAsStream("/edugain.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException ex) {
            log.error("cannot read settings from " + file + ": " + ex.getLocalizedMessage());
        }
        return props;
    }

    private static synchronized void bootstrap() {
        if (!bootstrapped) {
            try {
                DefaultBootstrap.bootstrap();
                bootstrapped = true;
            } catch (ConfigurationException ex) {
                log.error("cannot bootstrap OpenSAML: " + ex.getLocalizedMessage());
            }
        }
    }
}
