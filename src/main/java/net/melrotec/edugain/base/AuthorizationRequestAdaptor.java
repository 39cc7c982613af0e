/*
 * Callback that receives the servlet context and answers AuthorizationRequests with
 * AuthorizationResponses.
 */
package net.melrotec.edugain.base;

import javax.servlet.ServletContext;

public interface AuthorizationRequestAdaptor {
    public void setServletContext(ServletContext context);

    public AuthorizationResponse incomingAuthorizationRequest(AuthorizationRequest request);
}
