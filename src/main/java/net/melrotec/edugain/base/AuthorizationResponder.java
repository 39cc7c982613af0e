package net.melrotec.edugain.base;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.opensaml.SAMLException;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;
import org.opensaml.SOAPException;
import org.opensaml.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Servlet that answers SOAP-wrapped SAML authorization requests, handing each one to the adaptor
 * class named by the "request_receiver_adaptor" init parameter.
 */
public class AuthorizationResponder extends HttpServlet implements Responder {
	private Logger log = Logger.getLogger(AuthorizationResponder.class);
	 
/**
	 * 
	 * handles an incoming SOAP authorization request and writes the SOAP response
	 * 
	 * @param httpRequest incoming HTTP request
	 * @param httpResponse outgoing HTTP response
	 * @exception ServletException (thrown by HttpServlet)
	 * @exception IOException (thrown when reading the request or writing the response)
	 * @exception BaseException (thrown when the request cannot be processed)
	 * 
	 */	protected void doProcessHTTPRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException, BaseException {
		        AuthorizationRequestAdaptor receiver_adaptor = null;
		        AuthorizationResponse authzResponse = null;
		        AuthorizationRequest authzRequest = null;
		        ServletContext context = getServletContext();
		        String receiverAdaptorClassName = context.getInitParameter("request_receiver_adaptor");
		        // Get adaptor class for incoming request and instantiate it
		        try {
		            // A new adaptor instance is created and given the servlet context on every
		            // request, so adaptors keep no state between calls through this field.
		            Class receiverAdaptorClass = Class.forName(receiverAdaptorClassName);
		            receiver_adaptor = (AuthorizationRequestAdaptor) receiverAdaptorClass.newInstance();
		            receiver_adaptor.setServletContext(context);
		        } 
		        catch (ClassNotFoundException ex) {
		            // Each reflection failure is logged and rethrown as BaseException, so the
		            // caller sees a single exception type.
		            log.error("adaptor class " + receiverAdaptorClassName + " not found");
		            throw new BaseException("adaptor class " + receiverAdaptorClassName + " not found");
		        } 
		        catch (InstantiationException ex) {
		            log.error("adaptor class " + receiverAdaptorClassName + " cannot be instantiated");
		            throw new BaseException("adaptor class " + receiverAdaptorClassName + " cannot be instantiated");
		        } 
		        catch (IllegalAccessException ex) {
		            log.error("cannot access adaptor class " + receiverAdaptorClassName);
		            throw new BaseException("cannot access adaptor class " + receiverAdaptorClassName);
		        }
		        
		        // Read content of SOAP body 
	            if (httpRequest.getCharacterEncoding() == null) httpRequest.setCharacterEncoding("UTF-8");
	            BufferedReader reader = httpRequest.getReader();	             
	            StringBuilder content = new StringBuilder();
	            char[] bytes = new char[4096];
	            // a single read may return only part of the body
	            int count;
	            // The loop runs until read returns -1 at end of stream, so bodies longer than the
	            // 4096-char buffer are joined in order.
	            while ((count = reader.read(bytes, 0, bytes.length)) != -1)
	                content.append(bytes, 0, count);
            String soapMessage = content.toString();
	           
	            // The text is encoded with the request charset before it is handed to the
	            // parser.
	            InputStream byteData = new ByteArrayInputStream(soapMessage.getBytes(httpRequest.getCharacterEncoding()));

	            Document doc = null;
       try {
         // read and parse the SOAP message
         doc = XML.parserPool.parse(byteData);
         // get SOAP Envelope element
         Element e = doc.getDocumentElement();
         if (!XML.isElementNamed(e, "http://schemas.xmlsoap.org/soap/envelope/", "Envelope")) {
                log.error("incompatible or missing SOAP envelope detected");
                throw new SOAPException(
                        SOAPException.VERSION,
                        "incompatible or missing SOAP envelope detected"
                );
         }
                
         // skip forward to first SOAP Header/Body child
        Node n = e.getFirstChild();
        // Whitespace text and comment nodes between elements are skipped so only element children
        // are checked.
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
          n = n.getNextSibling();
                
        // if there's a Header, look for any unsupported mustUnderstand
        // headers and fail
        if (
                XML.isElementNamed(
                        (Element) n, "http://schemas.xmlsoap.org/soap/envelope/", "Header"
                )
        ) {
            // No header is supported, so any element header with mustUnderstand equal to "1"
            // rejects the whole message.
            for (Node header = n.getFirstChild(); header != null; header = header.getNextSibling()) {
               if (
                        header.getNodeType() == Node.ELEMENT_NODE &&
                                ((Element) header).getAttributeNS(
                                        "http://schemas.xmlsoap.org/soap/envelope/", "mustUnderstand"
                                ).equals("1")
                ) {
                        log.error("unsupported mandatory SOAP header detected");
                        throw new SOAPException(
                                SOAPException.MUSTUNDERSTAND,
                                "unsupported mandatory SOAP header detected"
                        );
                }
            }
                    
            // move forward to the Body
            n = n.getNextSibling();
            while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
         }
                
         // get first child of the SOAP Body, we only handle one element
         if (n != null) {
          // Only the first element child of the Body is used as the SAML request; any further
          // elements are ignored.
          n = n.getFirstChild();
          while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
         }
         // construct SAMLRequest
         SAMLRequest samlRequest = new SAMLRequest((Element) n);
         // translate it to a more native  AuthorizationRequest
         authzRequest = new AuthorizationRequest();
         // The SAML request is translated before the adaptor sees it, so adaptors work only with
         // AuthorizationRequest.
         authzRequest.fromSAML(samlRequest);
         // Adaptor can now handle it
         authzResponse = receiver_adaptor.incomingAuthorizationRequest(authzRequest);
        }
        catch (SAMLException ex) {
        	log.error("SAML exception processing received SAML request");
        	throw new BaseException("SAML exception processing received SAML request");
        }
        catch (IOException ex) {
        	log.error("IO exception receiving SOAP message");
        	throw new BaseException("IO exception receiving SOAP message");
        }
        catch (SAXException ex) {
        	log.error("SAX exception while parsing SOAP message");
        	throw new BaseException("SAX exception while parsing SOAP message");
        }
        // A response is written only when the adaptor returns one; a null result is reported as an
        // error and nothing is sent.
        if (authzResponse != null) {
        try {
        	// convert AuthorizationResponse to SAML Response
         SAMLResponse samlResponse = (SAMLResponse)authzResponse.toSAML();
         // convert SAML Response into a DOM 
         Node respnode = samlResponse.toDOM();
         // The envelope and body are built in the response's own document so respnode can be
         // appended without importing it into another document.
         Document respdoc = respnode.getOwnerDocument();
         // create SOAP envelope
         Element env = respdoc.createElementNS(
                    "http://schemas.xmlsoap.org/soap/envelope/", "soap:Envelope"
         );
         // add namespaces to envelope
         env.setAttributeNS(
                    "http://www.w3.org/2000/xmlns/",
                    "xmlns:soap",
                    "http://schemas.xmlsoap.org/soap/envelope/"
         );
         // The xsd and xsi prefixes are declared once on the envelope so that canonicalization
         // sees them in scope for the whole body.
         env.setAttributeNS(
                    "http://www.w3.org/2000/xmlns/", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema"
        );
        env.setAttributeNS(
                            "http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance"
         );
        // link envelope into empty document 
        if (respdoc.getDocumentElement() == null) respdoc.appendChild(env);
        else respdoc.replaceChild(env, respdoc.getDocumentElement());
         
         // create SOAP body and insert the response
        Element body = respdoc.createElementNS(
                "http://schemas.xmlsoap.org/soap/envelope/",
                "soap:Body"
         );
         env.appendChild(body);
         body.appendChild(respnode);

         try {
        	// Comments are omitted and the canonical form is UTF-8 bytes, which matches the
        	// charset declared in the content type below.
        	Canonicalizer c = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
          byte[] bodyMessage = c.canonicalizeSubtree(env);
               
          // Now we can send the SOAP message
          httpResponse.setContentType("text/xml; charset=UTF-8");
          httpResponse.getOutputStream().write(bodyMessage);
         } // end try
         catch (InvalidCanonicalizerException ex) {
        			log.error("invalid canonicalizer");
        			throw new BaseException("invalidad canonicalizer");
         }
         catch (CanonicalizationException ex) {
        			log.error("canonicalization error: "+ex.getLocalizedMessage());
        			throw new BaseException("canonicalization error: "+ex.getLocalizedMessage());
         }
			} // end try
         catch (SAMLException ex) {
        			log.error("SAML exception: "+ex.getLocalizedMessage());
        			throw new BaseException("SAML exception: "+ex.getLocalizedMessage());
         } // end catch SAMLException
		} // end if authzResponse != null
		else {
			log.error("null authorization response received from adaptor");
			throw new BaseException("null authorization response received from adaptor");
		}
	}
	
	/**
	 * GET and POST are handled identically; every checked failure is logged and surfaced as
	 * ServletException.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
		try {
			    doProcessHTTPRequest(request, response);		
		} // end try
		catch (IOException ex) {
			log.error("IO exception: "+ex.getLocalizedMessage());			
			throw new ServletException("IO exception: "+ex.getLocalizedMessage());			
		} // end catch IOException
		catch (BaseException ex) {
			log.error("base exception: "+ex.getLocalizedMessage());			
			throw new ServletException("base exception: "+ex.getLocalizedMessage());
		} // end catch BaseException
		catch (ServletException ex) {
			log.error("servlet exception: "+ex.getLocalizedMessage());			
			throw new ServletException(ex);
		} // end catch ServletException
	 } // end doGet method

	 
	 /**
	  * Same handling as doGet, so a client may send the SOAP message with either method.
	  */
	 protected void doPost (HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
	  	try {
		    doProcessHTTPRequest(request, response);
	    } // end try
	    catch (IOException ex) {
		    log.error("IO exception: "+ex.getLocalizedMessage());			
		    throw new ServletException("IO exception: "+ex.getLocalizedMessage());			
		} // end catch IOException
	    catch (BaseException ex) {
		    log.error("base exception: "+ex.getLocalizedMessage());			
		    throw new ServletException("base exception: "+ex.getLocalizedMessage());
		} // end catch BaseException
	    catch (ServletException ex) {
			log.error("servlet exception: "+ex.getLocalizedMessage());			
			throw new ServletException(ex);
		} // end catch ServletException
		} // end 	doPost method

		/**
		 * Description reported to the servlet container.
		 */
		public String getServletInfo() {
			return "eduGAIN Web SSO Home Bridging element";
		} // end getServletInfo method
	
} // end AuthorizationResponder class
