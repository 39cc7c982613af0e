package org.branono.client.base.authn.saslca;

import java.util.Properties;

import edu.raltetro.sasl_ca.apps.client.ClientConfiguration;

import org.branono.base.exceptions.BranoNoException;

/**
 * The settings of a SASL CA client: the server, the key pair's algorithm and size, and the SASL
 * security layer (as in ClientConfiguration.setupSaslSecurityLayer, e.g. "auth-only"). Other
 * settings, such as saslca.STARTTLS.Protocols, come from the system properties.
 */
public class SASLCAClientConfiguration {

	private final ClientConfiguration configuration;

	public SASLCAClientConfiguration(String host, int port, String keyAlgorithm, int keySize, String securityLayer)
			throws BranoNoException {
		// The arguments become the saslca.* properties ClientConfiguration reads; the key size
		// goes under "saslca.KeyStrength", and port and size are written as decimal text.
		Properties props = new Properties();
		props.setProperty("saslca.ServerName", host);
		props.setProperty("saslca.ServerPort", String.valueOf(port));
		props.setProperty("saslca.KeyAlgorithm", keyAlgorithm);
		props.setProperty("saslca.KeyStrength", String.valueOf(keySize));
		props.setProperty("saslca.SecurityLayer", securityLayer);
		try {
			configuration = new ClientConfiguration(props);
		} catch (Exception e) {
			// Only the message is kept; the cause is dropped.
			throw new BranoNoException(e.getMessage());
		}
	}

	/**
	 * @return the settings as the SASL CA's client library reads them
	 */
	ClientConfiguration getClientConfiguration() {
		// The same instance is returned on every call, so all clients built from this
		// configuration share it.
		return configuration;
	}
}
