package org.branono.client.base.authn.saslca;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.Subject;

import codec.pkcs10.CertificationRequest;

import edu.raltetro.sasl_ca.ClientProtocolHandler;
import edu.raltetro.sasl_ca.apps.client.ClientConfiguration;
import edu.raltetro.sasl_ca.apps.client.subject.MyOwnCallbackHandler;
import edu.raltetro.sasl_ca.util.Util;

import org.apache.log4j.Logger;
import org.branono.base.exceptions.BranoNoException;

/**
 * Obtains certificates from a SASL CA for a user, who signs in with name and password, through
 * the SASL CA's client library (ClientProtocolHandler).
 */
public class SASLCAClient {

	private static final Logger logger = Logger.getLogger(SASLCAClient.class);

	private final UserID userID;
	private final ClientConfiguration config;

	/**
	 * The library configuration is taken once here; every request of this client uses that same
	 * instance.
	 */
	public SASLCAClient(UserID userID, SASLCAClientConfiguration clientConfig) {
		this.userID = userID;
		this.config = clientConfig.getClientConfiguration();
	}

	/**
	 * @return a new key pair of the configured algorithm and size
	 */
	public KeyPair generateKeyPair() throws BranoNoException {
		try {
			return Util.generateKeyPair(config.getKeyAlgorithm(), config.getKeySize());
		} catch (Exception e) {
			// Only the message is kept; the original exception and its stack trace are dropped.
			throw new BranoNoException(e.getMessage());
		}
	}

	/**
	 * Signs in to the SASL CA as the user and asks it for an identity certificate for the key
	 * pair.
	 * 
	 * @return the certificate, issued by the CA
	 * @throws BranoNoException if the CA can't be reached, refuses the user or issues no
	 *             certificate
	 */
	public X509Certificate getCertficate(KeyPair keyPair) throws BranoNoException {
		Map<CertificationRequest, X509Certificate[]> certs;
		CertificationRequest csr;
		try {
			ClientProtocolHandler cph = new ClientProtocolHandler(config.getServerName(), config.getServerPort(),
					new MyOwnCallbackHandler(userID.getName(), userID.getPassword()), config.getSaslProperties());
			// Each STARTTLS setting is passed on only when it is configured; otherwise the handler
			// is left as constructed.
			if (config.getTLSProtocols() != null) {
				cph.setStartTLSProtocols(config.getTLSProtocols());
			}
			if (config.getTLSCipherSuites() != null) {
				cph.setStartTLSCipherSuites(config.getTLSCipherSuites());
			}
			// The subject name is always "CN=identity", and the signature algorithm is built from
			// the key algorithm, e.g. "RSA" gives "SHA1withRSA".
			csr = ClientProtocolHandler.generateCSR("CN=identity", keyPair, "SHA1with" + config.getKeyAlgorithm());
			cph.addCSR(csr);
			// The user becomes the Subject's principal, and the handler runs under Subject.doAs,
			// so code it runs finds the user in the access-control context.
			Subject subject = new Subject();
			subject.getPrincipals().add(userID);
			logger.info("Asking " + config.getServerName() + ":" + config.getServerPort() + " for a certificate for "
					+ userID.getName());
			certs = Subject.doAs(subject, cph);
		} catch (Exception e) {
			// The cause is reported when there is one, so a wrapped failure shows its own text
			// rather than the wrapper's.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new BranoNoException("No certificate from the SASL CA: " + cause);
		}
		// The result is keyed by the very CSR added above; no entry for it means the CA issued
		// nothing for this request.
		X509Certificate[] chain = certs.get(csr);
		if (chain == null) {
			throw new BranoNoException("The SASL CA issued no certificate for " + userID.getName());
		}
		// Only the first certificate of the chain is returned.
		return chain[0];
	}
}
