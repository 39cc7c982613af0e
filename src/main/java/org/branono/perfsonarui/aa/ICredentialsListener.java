package org.branono.perfsonarui.aa;

/**
 * The one a request asks for the user's credentials when the service wants them.
 */
public interface ICredentialsListener {
}
