/*
 * Holds the STARTTLS key managers, protocol names and cipher suites; each is null until set.
 * Setters store a copy of the array and throw NullPointerException on a null argument, while
 * getters return the stored array itself.
 */
package edu.raltetro.sasl_ca;

import javax.net.ssl.KeyManager;

public class StartTLSConfig {
	private KeyManager[] starttlsKeyManagers = null;

	private String[] starttlsProtocols = null;

	private String[] starttlsCipherSuites = null;

	public KeyManager[] getStartTLSKeyManagers() {
		return starttlsKeyManagers;
	}

	public void setStartTLSKeyManagers(KeyManager[] starttlsKeyManagers) {
		this.starttlsKeyManagers = starttlsKeyManagers.clone();
	}

	public String[] getStartTLSProtocols() {
		return starttlsProtocols;
	}

	public void setStartTLSProtocols(String[] starttlsProtocols) {
		this.starttlsProtocols = starttlsProtocols.clone();
	}

	public String[] getStartTLSCipherSuites() {
		return starttlsCipherSuites;
	}

	public void setStartTLSCipherSuites(String[] starttlsCipherSuites) {
		this.starttlsCipherSuites = starttlsCipherSuites.clone();
	}
}
