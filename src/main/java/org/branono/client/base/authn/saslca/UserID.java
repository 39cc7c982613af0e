package org.branono.client.base.authn.saslca;

import java.security.Principal;

/**
 * A user (or computer) that signs in to the SASL CA: its name and its password.
 */
public class UserID implements Principal {

	private final String name;
	private final String password;

	/**
	 * The password is kept as given; SASLCAClient hands it to the CA's callback handler.
	 */
	public UserID(String name, String password) {
		this.name = name;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}
}
