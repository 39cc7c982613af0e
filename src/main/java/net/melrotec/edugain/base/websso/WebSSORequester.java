package net.melrotec.edugain.base.websso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import net.melrotec.edugain.base.AttributeRequester;
import net.melrotec.edugain.base.AuthenticationRequest;
import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.base.Configurator;

import org.apache.log4j.Logger;

/**
 * Sends the user's browser to the home site of an authentication request, with shire, target and a
 * timestamp in the query string.
 */
public class WebSSORequester {
   	
	/**
	 * Log handler
	 */
	private Logger log = Logger.getLogger(AttributeRequester.class);

	/**
	 * Default constructor
	 */
	public WebSSORequester() {
		// Called only for its effect on Configurator; the returned instance is not kept.
		Configurator.getInstance();
	}

	/**
	 * Configurator must be initialized with
	 * keystore location and password.
	 * @param props properties of this component
	 */
	public WebSSORequester(Properties props) {
		// Called only to set up Configurator with these properties; the returned instance is not
		// kept.
		Configurator.getInstance(props);
	}
	
	/**
	 * Build the URL the user has to be redirected to for authentication
	 * @param request Authentication Request to be sent
	 * @return redirection URL
	 */
	public String getAuthenticationRequestURL(AuthenticationRequest request)
		throws BaseException {
		String redirectTo = null;
		String homeBEServletAddress = null;
		
		
        // A HomeSite is required. Home locators are not resolved here, so a request carrying only
        // home locators always ends in a BaseException.
        if(request.getHomeSite() != null) {
          homeBEServletAddress = request.getHomeSite();
        } else {
		  if(request.getHomeLocators() == null) {
            log.error("no HomSite nor HomeLocator found, please provide them within the request");
            throw new BaseException("no HomeSite nor HomeLocator found, please provide them within the request");
		  }
		  //home locators are not resolved, so no address can be built
		  log.error("home locators are not resolved, please provide a HomeSite within the request");
		  throw new BaseException("home locators are not resolved, please provide a HomeSite within the request");
        }
		
		try {
		  // Shire and target are URL-encoded so that their own '?' and '&' cannot split the query
		  // string. getShire and getResource must not return null.
		  String shire = URLEncoder.encode(request.getShire().toString(),"UTF-8");
		  String target = URLEncoder.encode(request.getResource().toString(),"UTF-8");
		  
		  // Milliseconds since the epoch, taken when the URL is built.
		  long timestamp = new java.util.Date().getTime();
		  
		  // The home site is used as it is, so it must not already hold a query string, or a
		  // second '?' would follow.
		  redirectTo = homeBEServletAddress + "?" + "shire=" + shire + "&" +
				   "target=" + target + "&" + "time=" + timestamp;
		  
		} catch(UnsupportedEncodingException ex) {
			//never occurs
			log.error("UTF-8 encoding is not supported, unable to redirect");
			throw new BaseException("UTF-8 encoding is not supported, unable to redirect");
		}
		
		return redirectTo;
	}
	
	/**
	 * Send authentication request trough HTTP GET method and wait for the
	 * adaptor HTTPServletRequestListener to receive the AuthenticationRequest
	 * @param request Authentication Request sent out
	 * @param httpResponse HttpServletResponse, the object which has been received
	 * by the servlet that wants to send the AuthenticationRequest
	 */
	public void sendAuthenticationRequest(AuthenticationRequest request,
			HttpServletResponse httpResponse) throws BaseException {
		
		String redirectTo = null;
		String homeBEServletAddress = null;
		
		// The same HomeSite rule as getAuthenticationRequestURL: home locators alone always end in
		// a BaseException.
		if(request.getHomeSite() != null) {
          homeBEServletAddress = request.getHomeSite();
        } else {
		  if(request.getHomeLocators() == null) {
            log.error("no HomeSite nor HomeLocator found, please provide them within the request");
            throw new BaseException("no HomeSite nor HomeLocator found, please provide them within the request");
		  }
		  //home locators are not resolved, so no address can be built
		  log.error("home locators are not resolved, please provide a HomeSite within the request");
		  throw new BaseException("home locators are not resolved, please provide a HomeSite within the request");
        }  
		
		try {
		  String providerId  = URLEncoder.encode(request.getProducerId().toString(),"UTF-8");
		  String shire = URLEncoder.encode(request.getShire().toString(),"UTF-8");
		  String target = URLEncoder.encode(request.getResource().toString(),"UTF-8");
		  long timestamp = new java.util.Date().getTime();
		  
		  // Differs from getAuthenticationRequestURL only by the leading providerId parameter, so
		  // getProducerId must not return null either.
		  redirectTo = homeBEServletAddress + "?" + "providerId=" + providerId + "&" + "shire=" + shire + "&" +
				   "target=" + target + "&" + "time=" + timestamp;
		  
          // sendRedirect sets the status and Location header itself, so the response must not be
          // committed before this point.
          httpResponse.setContentType("text/html");
		  httpResponse.sendRedirect(redirectTo);
		} catch(UnsupportedEncodingException ex) {
			//never occurs
			log.error("UTF-8 encoding is not supported, unable to redirect");
			throw new BaseException("UTF-8 encoding is not supported, unable to redirect");
		} catch(IOException ex) {
			log.error("");
			throw new BaseException("WebSSORequester: unable to send redirection.");
		}
	}
}
