package org.branono.perfsonarui.aa;

/**
 * The credentials listener of the Swing client's requests.
 */
public class SwingCredentialListener implements ICredentialsListener {

	/**
	 * Holds no state; ICredentialsListener declares no methods.
	 */
	public SwingCredentialListener() {
	}
}
