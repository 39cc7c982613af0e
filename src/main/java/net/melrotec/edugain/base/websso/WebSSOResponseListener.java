package net.melrotec.edugain.base.websso;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.melrotec.edugain.base.AttributeRequester;
import net.melrotec.edugain.base.AuthenticationResponse;
import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.validation.ValidationException;
import net.melrotec.edugain.validation.Validator;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.opensaml.SAMLException;
import org.opensaml.SAMLResponse;
import org.opensaml.XML;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Website SSO mode: a servlet that receives POST-ed SAMLResponse, handles
 * it and passes it with the target to the configured adaptor.
 * Proper configuration is necessary, see the concrete implementation
 * of the adaptor.
 * 
 */
public final class WebSSOResponseListener extends HttpServlet {

	/**
	 * Log handler
	 */	
	private Logger log = Logger.getLogger(AttributeRequester.class);

	/**
	 * Handle incoming SAML Response
	 * @param httpRequest HttpServletRequest received by servlet
	 * @param httpResponse HttpServletResponse to be handled
	 */
	
	protected void doProcessHTTPRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
		throws ServletException, IOException {
		//set response type to be HTML
		httpResponse.setContentType("text/html");

		//get response writer
		PrintWriter writer = httpResponse.getWriter();

		//adaptor  to process SAML response
		WebSSOResponseAdaptor adaptor = null;

		//Context of the servlet
		//contains configuration parameters
		ServletContext context = getServletContext();

	    //SERVLET CONFIGURATION
        
		//get servlet configuration parameters
        //get adaptor name to use to process SAML response
		String adaptorClassName = context.getInitParameter("response_receiver_adaptor");
		
		//open html tags
		writer.println("<html>");
		// The opening tags are written before the adaptor is called and the closing tags after it,
		// so anything the adaptor writes to the same response falls between them.
		writer.println("<head>");

		try {
		  //load adaptor class and istantiate it
          Class adaptorClass = Class.forName(adaptorClassName);
		  // A new adaptor is built on every request from the response_receiver_adaptor init
		  // parameter. The class needs an accessible no-argument constructor and must implement
		  // WebSSOResponseAdaptor.
		  adaptor = (WebSSOResponseAdaptor) adaptorClass.newInstance();

          //if true pass the HttpServletRequest to adaptor's method
		  String adaptorNeedsRequestToBePassed = context.getInitParameter("pass_servlet_request");
		 
		  // Only the text "true", in any case, turns this on. A missing parameter leaves it off.
		  if("true".equalsIgnoreCase(adaptorNeedsRequestToBePassed)) {
            
            //get method name to which pass HttpServletRequest
			String adaptorMethodNameReceivingRequest = context.getInitParameter("pass_servlet_request_to_method");
            
			// If pass_servlet_request is on but no method name is configured, the request is not
			// passed, and nothing is logged.
			if(adaptorMethodNameReceivingRequest != null) {
              
              //invoke passing using reflection mechanism
			  try {
				// getMethod finds only public methods, so the adaptor method must be public and
				// take exactly one HttpServletRequest.
				Method method = adaptor.getClass().getMethod(adaptorMethodNameReceivingRequest,	new Class[]{HttpServletRequest.class});
				method.invoke(adaptor, new Object[] { httpRequest });
			  } catch(SecurityException ex) {
				log.error("security exception when trying to invoke method");
				throw new ServletException("security exception when trying to invoke method");
			  } catch(NoSuchMethodException ex) {
				log.error("no such method '" + adaptorMethodNameReceivingRequest + "' to invoke");
				throw new ServletException("no such method '" + adaptorMethodNameReceivingRequest + "' to invoke");
			  } catch(IllegalArgumentException ex) {
				log.error("method '" + adaptorMethodNameReceivingRequest + "' received illegal arguments");
				throw new ServletException("method '" + adaptorMethodNameReceivingRequest + "' received illegal arguments");
			  } catch(InvocationTargetException ex) {
				log.error("cannot invoke method '" + adaptorMethodNameReceivingRequest + "'");
				throw new ServletException("cannot invoke method '" + adaptorMethodNameReceivingRequest + "'");
			  } catch(IllegalAccessException ex) {
				log.error("illegal access to method '" + adaptorMethodNameReceivingRequest+"'");
				throw new ServletException("illegal access to method '" + adaptorMethodNameReceivingRequest + "'");
			  }
			}
		  }
          
          // The context is set after any request-passing call, so the method named in
          // pass_servlet_request_to_method cannot rely on it being present yet.
          adaptor.setServletContext(context);

		} catch(ClassNotFoundException ex) {
		  log.error("adaptor class '" + adaptorClassName + "' not found");
		  throw new ServletException("adaptor class '" + adaptorClassName + "' not found");
		} catch(InstantiationException ex) {
		  log.error("adaptor class '" + adaptorClassName + "' cannot be instantiated");
		  throw new ServletException("adaptor class '" + adaptorClassName + "' cannot be instantiated");
		} catch(IllegalAccessException ex) {
		  log.error("illegal access to adaptor class '" + adaptorClassName + "'");
		  throw new ServletException("illegal access to adaptor class '"+adaptorClassName+"'");
		}

		AuthenticationResponse authNresponse = new AuthenticationResponse();
		SAMLResponse response = null;
		Document doc = null;
		
		//rebuild SAML response from POST parameters
		try {
		  // This holds the Base64 form that WebSSOResponder writes. Base64 text is ASCII, so
		  // getBytes with the platform charset gives the same bytes.
		  InputStream byteData = new ByteArrayInputStream(Base64.decodeBase64(httpRequest.getParameter("SAMLResponse").getBytes()));
		  doc = XML.parserPool.parse(byteData);
		  
		  response = new SAMLResponse(doc.getDocumentElement());	
		  
		} catch(SAMLException ex) {
		   log.error("SAML exception: " + ex.getLocalizedMessage());
		   throw new ServletException("SAML exception: " + ex.getLocalizedMessage());
		} catch(SAXException ex) {
		   log.error("parse error rebuilding SAML response");
		   throw new ServletException("parse error rebuilding SAML response");
		}
        
		Validator validator = null;
		//new instance of a Validator
		try {
		  validator = new Validator();
		} catch(ValidationException ex) {
		  log.error("cannot instantiate Validator");
		  throw new ServletException("cannot instantiate Validator");
		}
		//validate with it
		try {
		  // Validation runs before fromSAML and before the adaptor call, so the adaptor only ever
		  // sees responses that passed the Validator.
		  validator.validate(response);
	    } catch(ValidationException ex) {
		  log.error("cannot validate SAML response");
		  throw new ServletException("cannot validate SAML response");
		}
        
		try {
		  authNresponse.fromSAML(response);
		} catch(BaseException ex) {
		  log.error("cannot build authentication response from SAML");
		  throw new ServletException("cannot build authentication response from SAML");
		}
        
		// TARGET is passed on as posted. The responder HTML-escapes it in the form, and the
		// browser unescapes it on submit, so it arrives as the original URI text.
		String target = httpRequest.getParameter("TARGET");
        
		//send to the adaptor ready response and redirection target
		adaptor.incomingAuthenticationResponse(authNresponse, target, httpResponse);

		//close html tags
		writer.println("</body>");
		writer.println("</html>");

		// Closing ends the page, so the adaptor must finish writing before it returns.
		writer.close();
	}
  
	/**
	 * HTTP GET request -> redirects to doProcessHTTPRequest()
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// GET and POST are handled the same way, so a SAMLResponse in the query string is accepted
		// too.
		doProcessHTTPRequest(request, response);
		
	}

	/**
	 * HTTP POST request -> redirects to doProcessHTTPRequest()
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		doProcessHTTPRequest(request, response);
	
	}

	public String getServletInfo() {
		return "eduGAIN Web SSO Home Bridging Element";
	}
}
