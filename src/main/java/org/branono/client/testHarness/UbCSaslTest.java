/*
 * Command-line harness that takes nine arguments, points the JVM's trust store at a given file,
 * and sets up a SASL CA client using 1024-bit RSA in "auth-only" mode for one user. After
 * generating a key pair, it takes one of two paths. The "get" path fetches a certificate for that
 * key pair and prints its details. The "authn" path fetches a certificate, uses it to sign an
 * AuthNEE request with a WS-Security signature, sends the request through Axis and prints the
 * response. test() assigns the userID, clientConfig and client fields, and the other two methods
 * read client, so test() must run first.
 */
package org.branono.client.testHarness;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.Message;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.ws.security.SOAPConstants;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.apache.ws.security.util.WSSecurityUtil;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.branono.base.auxiliary.components.authn.DynamicCrypto;
import org.branono.base.auxiliary.components.authn.SOAPUtil;
import org.branono.base.exceptions.BranoNoException;
import org.branono.client.base.authn.saslca.SASLCAClient;
import org.branono.client.base.authn.saslca.SASLCAClientConfiguration;
import org.branono.client.base.authn.saslca.UserID;
import org.branono.client.base.requests.authService.AuthNEERequestGenerator;
import org.w3c.dom.Document;

/**
 * User based and Computer based SASL Test
 * 
 * <args>
 *  <ul>
 *    <li>SASL CA Server Hostname</li>
 *    <li>SASL CA Server Port (e.g. 8443)</li>
 *    <li>TrustStore File</li>
 *    <li>TrustStore Password</li>    
 *    <li>TrustStore Type (e.g. jks)</li>
 *    <li>User/Computer Name</li>
 *    <li>Password</li>        
 *    <li>Operation (Type <i>get</i> if you just want to obtain an certificate)</li>    
 *    <li>End point address of a branoNo service</li>
 *  <ul>
 * </args>
 * 
 */
public class UbCSaslTest {
	
	/**
	 * All three fields are assigned only in test(); until then client is null, and
	 * checkCertificate or sendAuthNEERequest would dereference null.
	 */
	private UserID userID;
	private SASLCAClientConfiguration clientConfig;
	private SASLCAClient client;
	
	
	public void test(String[] args) {

		try {

			String saslcaserver = null;
			String saslcaport = null;
			String truststorefile = null;
			String truststorepassword = null;
			String truststoretype = null;
			String username = null;
			String password = null;
			String operation = null;
			String endPointAddress = null;
			
			// Arguments are positional, so any count other than nine prints an error and returns
			// before any field is set.
			if (args.length != 9) {
				System.out.println("Error: Wrong number (" + args.length + "!= 9) of parameters!!!");
				return;
			} else {
				saslcaserver = args[0];
				saslcaport = args[1];
				truststorefile = args[2];
				truststorepassword = args[3];
				truststoretype = args[4];
				username = args[5];
				password = args[6];
				operation = args[7];
				endPointAddress = args[8];
			}
			
			// Both passwords are masked in the echo, while every other argument is printed as
			// given.
			System.out.println("SASL CA Server: " + saslcaserver);
			System.out.println("SASL CA Port: " + saslcaport);
			System.out.println("TrustStore File: " + truststorefile);
			System.out.println("TrustStore Password: ********");
			System.out.println("TrustStore Type: " + truststoretype);		
			System.out.println("Username: " + username);
			System.out.println("Password: ********");		
			System.out.println("Operation: " + operation);		
			System.out.println("End Point: " + endPointAddress);
			
			// JSSE reads these properties when it builds its default SSL context, so they must be
			// set before any TLS connection is opened in this JVM.
			System.setProperty("javax.net.ssl.trustStore", truststorefile);
			System.setProperty("javax.net.ssl.trustStorePassword", truststorepassword);
			System.setProperty("javax.net.ssl.trustStoreType", truststoretype);
			userID = new UserID(username, password);          
			// AUTH_ONLY
			clientConfig = new SASLCAClientConfiguration(saslcaserver, Integer.parseInt(saslcaport), "RSA", 1024, "auth-only");
			// Create the SASL CA client
			client = new SASLCAClient(userID, clientConfig);
			// Generating a RSA keypair (e.g.)
			KeyPair keyPair = client.generateKeyPair();
			
			// The comparison is case-sensitive, and only "get" and "authn" do anything. Any other
			// value ends after the key pair is generated and prints no further output.
			if (operation.equals("get")) {
				// get the certificate 
				this.checkCertificate(keyPair);
			} else if (operation.equals("authn")) {
				// send an authNRequest
				this.sendAuthNEERequest(keyPair, endPointAddress);
			}
             
		} catch (BranoNoException e) {
			// Only these two checked exceptions are caught and printed. A non-numeric port makes
			// Integer.parseInt throw NumberFormatException, which propagates out of test().
			e.printStackTrace();
		} catch (CertificateParsingException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Requests a certificate from the SASL CA for the key pair, then prints the issuer and
	 * subject, any http-prefixed alternative names and the validity window.
	 */
	public void checkCertificate(KeyPair keyPair) throws CertificateParsingException, BranoNoException {

		// Retrieve an X509 certificate from the SASL CA Server
		X509Certificate cert = client.getCertficate(keyPair);

		System.out.println("Issuer DN: " + cert.getIssuerDN().toString());
		System.out.println("Subject DN: " + cert.getSubjectDN().toString());

		Collection altNameCollection = cert.getSubjectAlternativeNames();
		if (altNameCollection != null) {
			Iterator altNames = altNameCollection.iterator();
			while (altNames.hasNext()) {
				List pair = (List) altNames.next();
				for (int i = 0; i < pair.size(); i++) {
					if (pair.get(i).toString().startsWith("http")) {
						System.out.println("Subject Alternative Name:" + pair.get(i).toString());
					}
				}
			}
		}
		// DateFormat.getInstance() formats both date and time in SHORT style for the default
		// locale.
		System.out.println("Valid from: " + DateFormat.getInstance().format(cert.getNotBefore()));
		System.out.println("Valid until: " + DateFormat.getInstance().format(cert.getNotAfter()));
		           
	}	
	
	/**
	 * Builds an AuthNEE request, signs it with a freshly issued certificate and sends it to the
	 * endpoint. Any failure is rethrown as a BranoNoException carrying only the message text.
	 */
	public void sendAuthNEERequest(KeyPair keyPair, String endPointAddress) throws BranoNoException {
		
		try {
			
			// The Axis Call is configured with endpoint and operation name before the signed
			// envelope is passed to invoke.
			Call call = (Call) new Service().createCall();			
			// Endpoint of the branoNo service
			call.setTargetEndpointAddress( new java.net.URL(endPointAddress) );
						
			// Set the operation name			
			call.setOperationName(new QName( "http://soapinterop.org/", "submit") );
                
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setNamespaceAware(true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// The AuthNEE request is rendered into a fresh, empty DOM document, and that
			// document's root element becomes the single SOAP body element.
			Document messageDOM = new AuthNEERequestGenerator().generateRequestMessage().getDOM(documentBuilder.newDocument());
            
			SOAPBodyElement soapBodyElement = new SOAPBodyElement(messageDOM.getDocumentElement());
			SOAPEnvelope requestSoapEnvelope = new SOAPEnvelope();
			requestSoapEnvelope.addBodyElement(soapBodyElement);
			
			// Some WSS4J setup...
			Security.addProvider( new BouncyCastleProvider() );
			// The private key and the certificate fetched just below are stored in this Crypto's
			// key store under alias "xmlsec". The "authn" path therefore also requests a
			// certificate from the CA.
			Crypto crypto = new DynamicCrypto();
			KeyStore keyStore = crypto.getKeyStore();
			

			// Retrieve privatekey from SASLCA Keypair
			PrivateKey pk = keyPair.getPrivate();
			// Get the certficate
			X509Certificate cert = client.getCertficate(keyPair);
			// Set entry for the certficate (xmlsec)
			keyStore.setKeyEntry("xmlsec", pk, "security".toCharArray(), new Certificate[] { cert });

			// Create a signature    	
			WSSecSignature signature = new WSSecSignature();
			// The alias and password must match the key entry stored above; otherwise the
			// signature cannot locate the private key.
			signature.setUserInfo("xmlsec", "security");
			
			
			// The SOAP version is read from the envelope itself, so the signed part names the
			// matching envelope namespace URI.
			SOAPConstants soapConstants = WSSecurityUtil.getSOAPConstants(requestSoapEnvelope.getAsDOM());
			Vector vec = new Vector(1, 1);
    		vec.add(new WSEncryptionPart("STRTransform", soapConstants.getEnvelopeURI(), "Content"));    		
    		signature.setParts(vec);
    		// With a direct reference, the certificate is embedded as a BinarySecurityToken in the
    		// security header. The receiver can then check the signature without holding the
    		// certificate beforehand.
    		signature.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);

			// Some WSS4J setup...
			Document messageDocument = requestSoapEnvelope.getAsDocument();
			
			// The security header, with actor "test", must be in the document before build(),
			// which writes the signature into it.
			WSSecHeader header = new WSSecHeader();
			header.setActor("test");
			header.insertSecurityHeader(messageDocument);
        
			// Sign the message by using the signature
			Document signedDocument = signature.build(messageDocument, crypto, header);
			
			// The signed DOM is converted back into an Axis Message, because invoke takes an Axis
			// SOAPEnvelope.
			Message signedMessage = (Message) SOAPUtil.toSOAPMessage(signedDocument);
			SOAPEnvelope signedSoapEnvelope = signedMessage.getSOAPEnvelope();
			 
			// Send the Request
			Double initialTime = new Long(System.currentTimeMillis()).doubleValue();
		
			SOAPEnvelope soapResponse = call.invoke( signedSoapEnvelope );
			
			Double responseTime = new Long(System.currentTimeMillis()).doubleValue();
			
			// Only the first body element of the response is pretty-printed, with four-space
			// indentation and "\n" line separators.
			Document responseDocument = soapResponse.getFirstBody().getAsDocument();
        	
        	StringWriter out = new StringWriter();
        	OutputFormat format = new OutputFormat( responseDocument );
        	format.setIndent(4);
        	format.setIndenting( true );
        	format.setLineSeparator( "\n" );
        	
        	XMLSerializer serializer = new XMLSerializer( out, format );
        	serializer.asDOMSerializer();        	
        	serializer.serialize( responseDocument.getDocumentElement() );
        	out.close();
        	
        	System.out.println("---- Response message");
        	System.out.println(out.toString());
        	System.out.println("---------------------");
        	
		} catch (Exception e) {
			// A null message from the caught exception yields a BranoNoException with a null
			// message.
			throw new BranoNoException(e.getMessage());
		}		
		       
	}	
	
	/**
	 * Passes the raw arguments to test(), which does its own count check.
	 */
	public static void main(String[] args){
		
		UbCSaslTest dt = new UbCSaslTest();
		dt.test(args);
		
	}

}
