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
 * 
 * This servlet provides eduGAIN-compliant Web Authentication support for the
 * Home element of eduGAIN
 *
 */

public class AuthenticationResponder extends HttpServlet 
    implements Responder {
    
    /** the log4j Logger */
    private Logger log = Logger.getLogger(AuthenticationResponder.class);


    /**
     * doProcessHTTPRequest
     * 
     * process an HTTP request carrying a SOAP-wrapped SAML authentication
     * request and generate an HTTP message containing the SOAP-wrapped SAML
     * authentication response as response to the received request.
     * 
     */
    protected void doProcessHTTPRequest( HttpServletRequest httpRequest,
    		                             HttpServletResponse httpResponse ) 
    throws ServletException, java.io.IOException, BaseException {
    	// construct the Authentication Request Adaptor
    	AuthenticationRequestAdaptor receiver_adaptor = null;
    	AuthenticationResponse authzResponse = null;
    	AuthenticationRequest authzRequest = null;
    	// obtain an instance of the adaptor class name
        ServletContext context = getServletContext();
        String receiverAdaptorClassName = context.getInitParameter("request_receiver_adaptor");
        try {
        	// The adaptor class is named by the "request_receiver_adaptor" context init parameter
        	// and is created afresh on every request. It must have an accessible no-argument
        	// constructor and implement AuthenticationRequestAdaptor.
        	Class receiverAdaptorClass = Class.forName(receiverAdaptorClassName);
            receiver_adaptor = (AuthenticationRequestAdaptor) receiverAdaptorClass.newInstance();
            receiver_adaptor.setServletContext(context);
        } catch( ClassNotFoundException ex ) {
        	log.error("adaptor class " + receiverAdaptorClassName + " not found");
        	throw new BaseException("adaptor class " + receiverAdaptorClassName + " not found");
        } catch( InstantiationException ex ) {
        	log.error("adaptor class " + receiverAdaptorClassName + " cannot be instantiated");
        	throw new BaseException("adaptor class " + receiverAdaptorClassName + " cannot be instantiated");
        } catch( IllegalAccessException ex ) {
        	log.error("cannot access adaptor class " + receiverAdaptorClassName);
        	throw new BaseException("cannot access adaptor class " + receiverAdaptorClassName);
        } 
    	if (httpRequest.getCharacterEncoding() == null) httpRequest.setCharacterEncoding("UTF-8");
    	BufferedReader reader = httpRequest.getReader();
    	StringBuilder messageBuffer = new StringBuilder();
    	char[] chunk = new char[4096];
    	// a single read may return only part of the body, so keep reading
    	int read;
    	while( (read = reader.read(chunk, 0, chunk.length)) != -1 )
    		messageBuffer.append(chunk, 0, read);
    	String soapMessage = messageBuffer.toString();
        // The text is encoded with the request charset, which the reader decoded it with, before
        // it is handed to the parser.
        InputStream byteData = new java.io.ByteArrayInputStream( soapMessage.getBytes(httpRequest.getCharacterEncoding()) );
        Document doc = null;
        try {
           doc = XML.parserPool.parse(byteData);
           Element e = doc.getDocumentElement();
           // check SOAP envelope
           if( !XML.isElementNamed(e, "http://schemas.xmlsoap.org/soap/envelope/", "Envelope") ) {
              // invalid SOAP envelope - raise exception
              log.error("incompatible or missing SOAP envelope detected");
              throw new SOAPException( SOAPException.VERSION, 
                      "incompatible or missing SOAP envelope detected" );
           }
           Node n;
           // get first element (if any) in the SOAP envelope
           for( n = e.getFirstChild(); n != null && n.getNodeType() != Node.ELEMENT_NODE; 
                    n = n.getNextSibling() ); 
           // if there's a SOAP header, process it
           if( XML.isElementNamed( (Element)n, "http://schemas.xmlsoap.org/soap/envelope/", "Header" ) ) {
               // check for mandatory headers
               for( Node header = n.getFirstChild(); header != null; header = header.getNextSibling() ) {
                   // Only elements whose SOAP mustUnderstand attribute is exactly "1" are refused.
                   // Any other header is ignored, and so is a missing attribute, because
                   // getAttributeNS returns an empty string.
                   if( header.getNodeType() == Node.ELEMENT_NODE &&
                       ((Element)header).getAttributeNS( "http://schemas.xmlsoap.org/soap/envelope/", "mustUnderstand" ).equals("1") ) {
                       // this header is mandatory and is, therefore, not supported - raise an exception
                       log.error( "unsupported mandatory SOAP header detected" );
                       throw new SOAPException( SOAPException.MUSTUNDERSTAND,
                                                "unsupported mandatory SOAP header detected" );
                   }
               }
               // no mandatory headers, move to next node
               for( n = n.getNextSibling(); n != null && n.getNodeType() != Node.ELEMENT_NODE;
                   n = n.getNextSibling() );
           }
           // n is now the SOAP body; move to its first element child,
           // which should be the SAML authentication request
           if( n != null )
              for( n = n.getFirstChild(); 
                   n != null && n.getNodeType() != Node.ELEMENT_NODE; 
                   n = n.getNextSibling() ); 
           // build a SAML request
           SAMLRequest samlRequest = new SAMLRequest( (Element) n );
           authzRequest = new AuthenticationRequest();
           authzRequest.fromSAML(samlRequest);
           // now process the authentication request
           authzResponse = receiver_adaptor.incomingAuthenticationRequest(authzRequest);
        } catch (SAMLException ex) {
           log.error("SAML exception processing received SAML request");
           throw new BaseException("SAML exception processing received SAML request");
        } catch (IOException ex) {
           log.error("IO exception receiving SOAP message");
           throw new BaseException("IO exception receiving SOAP message");
        } catch (SAXException ex) {
           log.error("SAX exception while parsing SOAP message");
           throw new BaseException("SAX exception while parsing SOAP message");   
        }
        // if the adaptor has returned a response,
        // convert it to a SOAP message and send it back to the requester
        if( authzResponse != null )
           try {
        	  // The response DOM supplies the owner document in which the SOAP wrapper elements
        	  // are created. Building them in another document would make appendChild fail.
        	  Node respnode = ((SAMLResponse) authzResponse.toSAML()).toDOM();
        	  Document respdoc = respnode.getOwnerDocument();
        	  // first build the SOAP envelope
       		  Element env = respdoc.createElementNS( "http://schemas.xmlsoap.org/soap/envelope/", "soap:Envelope" );
       		  // Each prefix is declared explicitly because canonicalization writes only the
       		  // namespace attributes present in the DOM. Without these declarations the "soap:"
       		  // prefix would be written unbound.
       		  env.setAttributeNS( "http://www.w3.org/2000/xmlns/", 
       				  			  "xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/" );
       		  env.setAttributeNS( "http://www.w3.org/2000/xmlns/",
       				  			  "xmlns:xsd", "http://www.w3.org/2001/XMLSchema" );
       		  env.setAttributeNS( "http://www.w3.org/2000/xmlns/",
       				  			  "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance" );
       		  // The envelope must become the document element before the SAML response is moved
       		  // under the body. If the response node was itself the root, replaceChild detaches it
       		  // first, and body.appendChild then reattaches it inside the envelope.
       		  if( respdoc.getDocumentElement() == null )
       			  respdoc.appendChild(env);
       		  else 
       			  respdoc.replaceChild(env, respdoc.getDocumentElement());
       		  // now, create the SOAP body
       		  Element body = respdoc.createElementNS( "http://schemas.xmlsoap.org/soap/envelope/", "soap:Body" );
       		  env.appendChild(body);
    		  body.appendChild(respnode);
    		  try {
    			  Canonicalizer c = 
    				  Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
    			  // Inclusive C14N without comments serializes only the envelope subtree and emits
    			  // UTF-8, which matches the content type set below.
    			  byte[] bodyMessage = c.canonicalizeSubtree(env);
    			  httpResponse.setContentType("text/xml; charset=UTF-8");
    			  httpResponse.getOutputStream().write(bodyMessage);
    			  // Returning here is the only successful exit. Every other path ends in a
    			  // BaseException.
    			  return;
    		  } catch (InvalidCanonicalizerException ex) {
                  log.error("invalid canonicalizer");
                  throw new BaseException("invalidad canonicalizer");
              } catch (CanonicalizationException ex) {
                  log.error("canonicalization error: " + ex.getLocalizedMessage());
                  throw new BaseException("canonicalization error: " + ex.getLocalizedMessage());
              }
           } catch (SAMLException ex) {
              log.error("SAML exception: " + ex.getLocalizedMessage());
              throw new BaseException("SAML exception: " + ex.getLocalizedMessage());
           }
        // This is reached only when the adaptor returned null, because every exception in the
        // response branch is rethrown.
        log.error("null authentication response received from adaptor");
        throw new BaseException("null authentication response received from adaptor");
    }


    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
    	throws ServletException, java.io.IOException {
    	
    	try {
    		// GET is handled exactly like POST, so the SOAP message is read from the request body
    		// in both cases.
    		doProcessHTTPRequest(request, response);
    	} catch( IOException ex ) {
    		log.error("IO exception: " + ex.getLocalizedMessage());
    		throw new ServletException("IO exception: " + ex.getLocalizedMessage());
    	} catch( BaseException ex ) {
    		// Each failure is logged and then rethrown as a ServletException carrying only the
    		// message text, so the container reports the failure instead of sending a SOAP fault.
    		log.error("base exception: " + ex.getLocalizedMessage());
    		throw new ServletException("base exception: " + ex.getLocalizedMessage());
    	} catch( ServletException ex ) {
    		log.error("servlet exception: " + ex.getLocalizedMessage());
    		throw new ServletException(ex);
    	}
    	
        
    }

      
    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */    
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
       try {
          // As in doGet, every IOException, BaseException and ServletException is logged and
          // rethrown as a ServletException.
          doProcessHTTPRequest(request, response);
       } catch( IOException ex ) {
          log.error("IO exception: " + ex.getLocalizedMessage());
          throw new ServletException("IO exception: " + ex.getLocalizedMessage());
       } catch( BaseException ex ) {
          log.error("base exception: " + ex.getLocalizedMessage());
          throw new ServletException("base exception: " + ex.getLocalizedMessage());
       } catch( ServletException ex ) {
          log.error("servlet exception: " + ex.getLocalizedMessage());
          throw new ServletException(ex);
       }
    }
    
    
    /**
     * Returns a short description of the servlet.
     */
    public String getServletInfo() {
        return "eduGAIN Web SSO Home Bridging element";
    }
    
    

}
