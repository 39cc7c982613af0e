package net.melrotec.edugain.base.websso;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import net.melrotec.edugain.base.AuthenticationRequest;

/**
 * Interface to be be implemented by adaptor for {@link WebSSORequestListener}.
 * 
 */
public interface WebSSORequestAdaptor {
  /**
   * This method receives the AuthenticationRequest
   * @param request Authentication Request built from HTTP header
   * @param httpResponse HttpServletResponse Object sent at the end of the
   * redirect method chain
   */
  void incomingAuthenticationRequest(AuthenticationRequest request, HttpServletResponse httpResponse);
  
  /**
   * This method will be invoked right before the 
   * incomingAuthenticationRequest will be invoked,
   * from the {@link WebSSORequestListener} in order
   * to give the adaptor all servlet context information
   * 
   * @param context context of the listening servlet
   */
  public void setServletContext( ServletContext context );
}
