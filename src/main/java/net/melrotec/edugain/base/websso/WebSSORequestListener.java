package net.melrotec.edugain.base.websso;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.melrotec.edugain.base.AttributeRequester;
import net.melrotec.edugain.base.AuthenticationRequest;

import org.apache.log4j.Logger;

/**
 * Web SSO mode: Servlet listener that receives Web Browser Redirection after
 * the main eduGAIN portal. Proper configuration is necessary, refer to
 * one specific implementation class.
 * 
 */
public final class WebSSORequestListener extends HttpServlet {
 
	/**
	 * Log handler
	 */
	private Logger log = Logger.getLogger(AttributeRequester.class);

	/**
	 * Process HTTP requests.
	 * Initialize context with servlet configuration parameters
	 * @param httpRequest HttpServletRequest sent to servlet
	 * @param httpResponse HttpServletResponse to be handled
	 */
	protected void doProcessHTTPRequest(
			HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			throws ServletException, IOException {
				
		//Receiving adaptor for user's identity provider web sso request 
		WebSSORequestAdaptor receiver_adaptor = null;
		
		//retrieve servlet context
		ServletContext context = getServletContext();

		//SERVLET CONFIGURATION
        
        //init parameter with web sso adaptor class name
		String receiverAdaptorClassName = 
			context.getInitParameter("request_receiver_adaptor");		
		
        //init parameter telling whether the adaptor wants the HttpServletRequest
		String adaptorNeedsRequestToBePassed = 
			context.getInitParameter("pass_servlet_request");
        
		try {
          //get a class to load WebSSORequestAdaptor from the class name (passed through servlet parameters)
		  Class receiverAdaptorClass = Class.forName(receiverAdaptorClassName);
          //create instance of WebSSORequestAdaptor
		  receiver_adaptor = (WebSSORequestAdaptor) receiverAdaptorClass.newInstance();

          //if true -> have HttpServletRequest to be passed to the receiver_adaptor
		  if("true".equalsIgnoreCase(adaptorNeedsRequestToBePassed)) {
            //with method
			String adaptorMethodNameReceivingRequest = 
				context.getInitParameter("pass_servlet_request_to_method");
            
			if(adaptorMethodNameReceivingRequest != null) {
			  try {
                //if method is not null get by reflection it's definition
				Method method = receiver_adaptor.getClass().getMethod(
						adaptorMethodNameReceivingRequest, 
						new Class[]{HttpServletRequest.class});
				method.invoke(receiver_adaptor, new Object[] { httpRequest });
			  } catch(SecurityException ex) {
				log.error("security exception when trying to invoke method");
				throw new ServletException("security exception when trying to invoke method");
			  } catch(NoSuchMethodException ex) {
				log.error("no such method '"+adaptorMethodNameReceivingRequest+"' to invoke");
				throw new ServletException("no such method '"+adaptorMethodNameReceivingRequest+
						"' to invoke");
			  } catch(IllegalArgumentException ex) {
				log.error("method '"+adaptorMethodNameReceivingRequest+
						"' received illegal arguments");
				throw new ServletException("method '"+adaptorMethodNameReceivingRequest+"' received illegal arguments");
			  } catch(InvocationTargetException ex) {
				log.error("cannot invoke method '"+adaptorMethodNameReceivingRequest+"'");
				throw new ServletException("cannot invoke method '"+adaptorMethodNameReceivingRequest+"'");
			  } catch(IllegalAccessException ex) {
				log.error("illegal access to method '"+adaptorMethodNameReceivingRequest+"'");
				throw new ServletException("illegal acceso to method '"+adaptorMethodNameReceivingRequest+"'");
			  }
			}
		  }
          
          //set the context for the adaptor
		  receiver_adaptor.setServletContext(context);
		} catch(ClassNotFoundException ex) {
		  log.error("adaptor class '"+receiverAdaptorClassName+"' not found");
		  throw new ServletException("adaptor class '"+receiverAdaptorClassName+"' not found");
		} catch(InstantiationException ex) {
		  log.error("adaptor class '"+receiverAdaptorClassName+"' cannot be instantiated");
		  throw new ServletException("adaptor class '"+receiverAdaptorClassName+"' cannot be instantiated");
		} catch(IllegalAccessException ex) {
		  log.error("illegal access to adaptor class '"+receiverAdaptorClassName+"'");
		  throw new ServletException("illegal access to adaptor class '"+receiverAdaptorClassName+"'");

		}
        
        //BUILD THE AUTHENTICATION REQUEST
        
		AuthenticationRequest authnRequest = new AuthenticationRequest();
		//my own Id, taken from the "componentId" servlet context attribute
		authnRequest.setHomeSite((String)context.getAttribute("componentId"));
		//generate request identifier
		authnRequest.generateRequestID();
        
		//rebuild Resource
		try {
		  authnRequest.setResource(new URI(httpRequest.getParameter("target")));
		} catch(URISyntaxException ex) {
		  log.error("URI syntax exception rebuilding Resource field");
		  throw new ServletException("URi syntax exception rebuilding Resource field");
		}
		//rebuild Shire
		try {
		  authnRequest.setShire(new URI(httpRequest.getParameter("shire")));
		} catch(URISyntaxException ex) {
		  log.error("URI syntax exception rebuilding Shire field");
		  throw new ServletException("URi syntax exception rebuilding Shire field");
		}
        
		receiver_adaptor.incomingAuthenticationRequest(authnRequest, httpResponse);
	}
	
	/**
	 * Get redirections from the eduGAIN portal.
	 * @param request HttpServletRequest sent to servlet
	 * @param response HttpServletResponse to be handled
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		doProcessHTTPRequest(request, response);		
	}

	/**
	 * Handle HTTP POST the same way as HTTP GET.
	 * @param request HttpServletRequest sent to servlet
	 * @param response HttpServletResponse to be handled
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		doProcessHTTPRequest(request, response);
	}


	public String getServletInfo() {
		return "eduGAIN Web SSO Home Bridging element";
	}
}
