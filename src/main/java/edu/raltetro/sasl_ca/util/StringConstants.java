/*
 * Holds shared constants: properties key prefixes, each built onto one root prefix, the properties
 * file name, security layer keywords, certificate subject identifiers, and key store and STARTTLS
 * key settings.
 */
package edu.raltetro.sasl_ca.util;

public class StringConstants {
	// String constants
	public static final String SASL_CA_VERSION = "SASL-CA 0.4.2";

	// Property key prefixes and the properties file name
	public static final String rootPropertiesPrefix = "saslca.";
	/**
	 * Concatenation yields "saslca.SerialNumberGenerator.", so changing the root prefix changes
	 * this and every other prefix below it.
	 */
	public static final String saslcaSNGPropertiesPrefix = rootPropertiesPrefix + "SerialNumberGenerator.";
	public static final String principalMapperPropertiesPrefix = rootPropertiesPrefix + "PrincipalMapper.";
	public static final String secLayerPropertiesPrefix = rootPropertiesPrefix + "SaslMechanisms.";
	public static final String starttlsPrefix = rootPropertiesPrefix + "STARTTLS.";
	public static final String certdbPrefix = rootPropertiesPrefix + "CertDB.";
	public static final String propertiesFileName = "sasl-ca.properties";

	// Security layer keyword identifiers
	public static final String secLayerMutualAuth = "mutual-auth";
	public static final String secLayerAuthOnly = "auth-only";
	public static final String secLayerAuthInt = "auth-int";
	public static final String secLayerAuthConf = "auth-conf";

	// Certificate identifiers
	public static final String opaqueCertIdentifier = "CN=opaque";
	public static final String identityCertIdentifier = "CN=identity";
	/**
	 * Unlike the other certificate identifiers, this one ends with a colon.
	 */
	public static final String peerserverCertIdentifier = "CN=peerserver:";
	public static final String edugainCertIdentifier = "CN=edugain";

	// KeyStore and STARTTLS key constants
	public static final String defaultKeyStoreType = "JCEKS";
	public static final String starttlsAlias = "STARTTLS";
	public static final String starttlsKeyAlgorithm = "RSA";
	public static final int starttlsKeySize = 1024;
	public static final String starttlsSignatureAlgorithm = "SHA1withRSA";
	

	/**
	 * The private constructor stops the class from being instantiated elsewhere, so its members
	 * are reached only statically.
	 */
	private StringConstants() {
	}
}
