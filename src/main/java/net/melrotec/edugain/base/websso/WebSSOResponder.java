package net.melrotec.edugain.base.websso;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import net.melrotec.edugain.base.AttributeRequester;
import net.melrotec.edugain.base.AuthenticationResponse;
import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.base.Configurator;

import org.apache.log4j.Logger;
import org.opensaml.SAMLException;
import org.opensaml.SAMLResponse;

/**
 * Produce SAML assertions, respond to users request, create POST message.
 * Used at the Home component of one organization.
 * Refer to one implementation to correctly tune Home.
 * 
 */
public class WebSSOResponder {
	
	/**
	 * Log handler
	 */
	private Logger log = Logger.getLogger(AttributeRequester.class);

	/**
	 * Default constructor
	 */
	public WebSSOResponder() {
		// Called only for its effect on Configurator; the returned instance is not kept.
		Configurator.getInstance();
	}

	/**
	 * Configurator must be initialized with
	 * keystore location and password and
	 * data store parameters.
	 * @param props properties of this component
	 */
	public WebSSOResponder(Properties props) {
		// Called only to set up Configurator with these properties; the returned instance is not
		// kept.
		Configurator.getInstance(props);
	}
	
	/**
	 * Send authentication response back to the Shire trough
	 * HTTP POST method.
	 * @param response Response to be sent for one AuthenticationRequest
	 * @param httpResponse HttpServletResponse, the object which has been received
	 * by the servlet that received the AuthenticationRequest
	 * @param location location of Shire
	 * @param target location originally requested by user
	 */
	
	public void sendAuthenticationResponse(AuthenticationResponse response,
			HttpServletResponse httpResponse, URI location, URI target) throws BaseException {
      
		// The content type is set before getWriter is called, so that the writer picks up its
		// character encoding.
		httpResponse.setContentType( "text/html" );
		PrintWriter writer = null;
		// the POST profile carries a signed Response, which WebSSOResponseListener validates
		response.setStrictMode(true);

		try {
          // The page posts its form to the shire as soon as it loads. Base64 text uses only
          // letters, digits, '+', '/' and '=', so the SAMLResponse value needs no escaping, unlike
          // location and target.
          writer = httpResponse.getWriter();

          //SEND SAML RESPONSE
          writer.println(
          "<html><body onload='javascript:resp_form.submit()' >\n" +
  		  "<form name='resp_form' method='post' action='" + escapeAttribute(location.toString()) + "'>\n" +
  		  "   <input name='SAMLResponse' type='hidden' value='" + new String(((SAMLResponse) response.toSAML()).toBase64()) + "' />\n" +
  		  "   <input name='TARGET' type='hidden' value='" + escapeAttribute(target.toString()) + "' />\n" +		    	  
  		  "</form></body></html>");
		} catch(IOException ex) {
		  log.error("IO exception building the response");
		  throw new BaseException("IO exception building the response");
		} catch(SAMLException ex) {
		  log.error("SAML exception: " + ex.getLocalizedMessage());
		  throw new BaseException("SAML exception: " + ex.getLocalizedMessage());
		}
		// This is reached only on success, because every catch above throws.
		writer.close();
	}

	/**
	 * Escape a value to be placed inside an HTML attribute
	 * @param value raw value
	 * @return escaped value
	 */
	private static String escapeAttribute(String value) {
		// The ampersand is replaced first. Otherwise the entities added by the later replacements
		// would be escaped again, so that "<" would end up as "&amp;lt;".
		return value.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}
}
