/*
 * Declares a handler that answers an AuthenticationRequest with an AuthenticationResponse and
 * accepts a ServletContext.
 */
package net.melrotec.edugain.base;

import javax.servlet.ServletContext;

public interface AuthenticationRequestAdaptor {

    AuthenticationResponse incomingAuthenticationRequest(AuthenticationRequest request);

    void setServletContext(ServletContext context);

}
