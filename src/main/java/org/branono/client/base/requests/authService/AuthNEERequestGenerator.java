package org.branono.client.base.requests.authService;

/**
 * Makes the requests to the authentication service that authenticate an end entity (AuthNEE):
 * the entity is the one whose certificate signs the request.
 */
public class AuthNEERequestGenerator {

	/**
	 * @return an AuthNEERequest message
	 */
	public AuthNEERequest generateRequestMessage() {
		// The id is unique only per millisecond; two requests made in the same millisecond share
		// it.
		return new AuthNEERequest("authNEERequest" + System.currentTimeMillis());
	}
}
