package net.melrotec.edugain.base.websso;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import net.melrotec.edugain.base.AuthenticationResponse;

/**
 * Interface to be implemented by adaptor for {@link WebSSOResponseListener}
 */
public interface WebSSOResponseAdaptor {
  /**
   * This method receives the AuthenticationResponse
   * @param response Authentication Response
   * @param target Originally Requested Location
   * @param httpResponse HttpServletResponse Object sent at the end of the
   * redirect method chain
   */
  void incomingAuthenticationResponse(AuthenticationResponse response,
      String target, HttpServletResponse httpResponse);

  /**
   * This method will be invoked right before 
   * incomingAuthenticationResponse will be invoked,
   * from the {@link WebSSOResponseListener} in order
   * to give the adaptor all servlet context information
   * @param context context of the listening servlet
   */
  public void setServletContext( ServletContext context );
}
