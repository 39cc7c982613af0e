package org.branono.base.auxiliary.components.authn;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.ws.security.components.crypto.CryptoBase;

/**
 * A WSS4J Crypto over a key store that lives in memory only: it starts empty, and its user puts
 * in the keys and certificates (for instance ones just issued by a SASL CA) through
 * getKeyStore().
 */
public class DynamicCrypto extends CryptoBase {

	public DynamicCrypto() throws GeneralSecurityException, IOException {
		keystore = KeyStore.getInstance("JKS");
		// Loading from null sets up an empty store. A JKS store that was never loaded throws
		// KeyStoreException when used.
		keystore.load(null, null);
	}

	/**
	 * @return null: the JDK's providers
	 */
	protected String getCryptoProvider() {
		return null;
	}

	/**
	 * @return null: there is no default alias
	 */
	public String getDefaultX509Alias() {
		return null;
	}
}
