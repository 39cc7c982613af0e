/*
 * Publishes and deletes metadata on a metadata service over HTTP or HTTPS. bePublish and
 * fppPublish build a target URL from a base, a federation ID and, for bePublish, an entity ID.
 * They marshal BEMetaData into an XML string through the shared mdMarshaller and pass it to the
 * String-URL publishMetaData. beDelete and fppDelete build the same URLs and pass them to
 * deleteMetaData. The String-URL methods use commons-httpclient and, for https, register a
 * client-certificate protocol for the whole JVM before each request. The URL overload uses
 * HttpURLConnection instead and stores its status in fields that the getters read.
 */
package net.melrotec.edugain.meta.publish;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.base.Configurator;
import net.melrotec.edugain.base.SecureConnection;
import net.melrotec.edugain.meta.metadata.BEMetaData;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class MetaDataPublisher {
	private Configurator cfg = Configurator.getInstance();
	/**
	 * Holds the connection of the latest publishMetaData(URL, String) call, and each call or
	 * redirect replaces it, so concurrent calls on one instance overwrite each other's connection.
	 */
	private HttpURLConnection mdsConnection;
	private MetaDataMarshaller mdMarshaller = new MetaDataMarshaller();
	/**
	 * Set only by publishMetaData(URL, String). After a 302 the recursive call overwrites it, so
	 * it holds the status of the last hop. It is 0 until that method runs.
	 */
	private int publishRespCode;
	private String publishRespMessage;

	private static Logger log = LoggerFactory.getLogger(MetaDataPublisher.class); 


	
	/**
	 * Sends data through the shared mdsConnection field, which each call overwrites. The result is
	 * kept in publishRespCode and publishRespMessage. IO and secure-connection failures are
	 * logged and rethrown as MetaPublishException.
	 */
	public void publishMetaData(URL url, String data) throws MetaPublishException {
		try {
			if (url.getProtocol().equals("http")) {
		    	System.out.println("Opening HttpURLConnection");
				mdsConnection = (HttpURLConnection) url.openConnection();
				mdsConnection.setDoOutput(true);
				mdsConnection.setDoInput(true);
			}
			else if (url.getProtocol().equals("https")) {
				SecureConnection conn = new SecureConnection();
				conn.setPost();
				mdsConnection = conn.open(url);
			}
	        // The data goes as the form field "metadata", as in the other publish methods.
	        String form = "metadata=" + URLEncoder.encode(data, "UTF-8");
	        // The writer uses UTF-8.
	        OutputStreamWriter out = new OutputStreamWriter(mdsConnection.getOutputStream(), "UTF-8");
	        out.write(form);
	        out.flush();
	        out.close();
	        
	        // Reading the response code sends the body written above and waits for the reply. The
	        // code and message are stored before the check so the getters also report failed
	        // requests.
	        publishRespCode = mdsConnection.getResponseCode();
	        publishRespMessage = mdsConnection.getResponseMessage();
	        if (publishRespCode != HttpURLConnection.HTTP_OK ) {
            	// On 302 the same data is posted again to the URL in the Location header, and this
            	// call then returns without throwing. Any other status but 200, for example 201 or
            	// 404, raises MetaPublishException.
            	if (publishRespCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            		URL redirUrl = new URL(mdsConnection.getHeaderField("Location"));
            		publishMetaData(redirUrl, data);
            	}
	        	else {
		        	throw new MetaPublishException("POST error: " 
		        			+ mdsConnection.getResponseCode() + ". " + mdsConnection.getResponseMessage());
	        	}
	        }
	        
	    }
	    catch (IOException e) {
	    	log.error("MDS connection error: " + e.getMessage());	    	
	    	throw new MetaPublishException("MDS connection error: " + e.getMessage());
	    }
	    catch (BaseException e) {
	    	log.error("Cannot open  secure connection to the MDS: " + e.getMessage());
	    	throw new MetaPublishException("Cannot open  secure connection to the MDS: " + e.getMessage());
	    }
	}
	

		
	/**
	 * Posts xmlString as the form field metadata with commons-httpclient and treats any status
	 * from 200 to 299 as success: 204 passes, while 302 or 500 throws MetaPublishException with
	 * the status text. The response body is printed to standard output, and the connection is
	 * released in every case.
	 */
	public void publishMetaData(String url, String xmlString) throws MetaPublishException  {
		if (url.startsWith("https")) {
			String keyStore =  cfg.getProperties().getProperty(Configurator.PROPS_KEYSTORE_FILE);
			String keyPass = cfg.getProperties().getProperty(Configurator.PROPS_KEYSTORE_PASSWD);
			String trustStore = cfg.getProperties().getProperty(Configurator.PROPS_TRUSTSTORE_FILE);
			String trustPass = cfg.getProperties().getProperty(Configurator.PROPS_TRUSTSTORE_PASSWD);
			try {
				// Builds a socket factory from the configured key store and trust store paths,
				// each prefixed with file:, and registers it as the https protocol for every
				// HttpClient in the JVM. Port 8443 is used when the URL names no port. If building
				// the factory fails, the error is only logged and the request goes ahead with
				// whatever https protocol was registered before.
				Protocol authhttps = new Protocol("https", new AuthSSLProtocolSocketFactory(
						new URL("file:"+keyStore), keyPass,
						new URL("file:"+trustStore), trustPass), 8443);
				Protocol.registerProtocol("https", authhttps);
			} catch (MalformedURLException e) {
				log.error("Cannot parse URL: " + e.getMessage());
			}  
			catch (IOException e) {
		    	log.error("Cannot create customised SSL protocol: " + e.getMessage());
			}
		}
		HttpClient client = new HttpClient();		
		
	    PostMethod method = new PostMethod(url);
	    try {
			// addParameter form-encodes the value when the body is built
		    method.addParameter("metadata", xmlString);
		    method.addRequestHeader(new Header("Content-Type",
		    		"application/x-www-form-urlencoded;charset=UTF-8"));
		    // Execute the method.
		    int status = client.executeMethod(method);
		    // Read the response body.
		    System.out.println(method.getResponseBodyAsString());
		    // SC_OK is 200 and SC_MULTIPLE_CHOICES is 300, so only statuses 200 through 299 pass.
		    if (status < HttpStatus.SC_OK || status >= HttpStatus.SC_MULTIPLE_CHOICES) {
		    	throw new MetaPublishException("POST error: " + status + ". " + method.getStatusText());
		    }
	    }
	    catch (HttpException e) {
	    	log.error(e.getMessage());
	    	throw new MetaPublishException(e.getMessage());
	    }
	    catch (IOException ioe) {
	    	log.error(ioe.getMessage());
	    	throw new MetaPublishException(ioe.getMessage());
	    }
	    finally {
		    // Release the connection.
		    method.releaseConnection();
	    }  
	}
	
	/**
	 * Sends the same request as the String overload of publishMetaData, but the body comes from a
	 * file decoded as UTF-8. The https registration is repeated here so this method works even
	 * when it is the first one called.
	 */
	public void publishMetaDataFile(String url, String file) throws MetaPublishException  {
		if (url.startsWith("https")) {
			String keyStore =  cfg.getProperties().getProperty(Configurator.PROPS_KEYSTORE_FILE);
			String keyPass = cfg.getProperties().getProperty(Configurator.PROPS_KEYSTORE_PASSWD);
			String trustStore = cfg.getProperties().getProperty(Configurator.PROPS_TRUSTSTORE_FILE);
			String trustPass = cfg.getProperties().getProperty(Configurator.PROPS_TRUSTSTORE_PASSWD);
			try {
				Protocol authhttps = new Protocol("https", new AuthSSLProtocolSocketFactory(
						new URL("file:"+keyStore), keyPass,
						new URL("file:"+trustStore), trustPass), 8443);
				Protocol.registerProtocol("https", authhttps);
			} catch (MalformedURLException e) {
				log.error("Cannot parse URL: " + e.getMessage());
			}  
			catch (IOException e) {
		    	log.error("Cannot create customised SSL protocol: " + e.getMessage());
			}
		}
		
		HttpClient client = new HttpClient();
		
		
	    PostMethod method = new PostMethod(url);
	    try {
			StringBuffer sb = new StringBuffer(1024);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(file), "UTF8"));
			String line;
			// readLine drops line terminators, so a newline is appended after each line.
			while ((line=reader.readLine()) != null) {
				// A file holding a, CRLF, b becomes a\nb\n: each line ending turns into \n, and a
				// final \n is added even when the file had none. An empty file gives an empty
				// body.
				sb.append(line).append('\n');
			}
			reader.close();
			
			String xmlString = sb.toString();

		    method.addParameter("metadata", xmlString);
		    method.addRequestHeader(new Header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"));
		    // Execute the method.
		    int status = client.executeMethod(method);
		    // Read the response body.
		    System.out.println(method.getResponseBodyAsString());
		    if (status < HttpStatus.SC_OK || status >= HttpStatus.SC_MULTIPLE_CHOICES) {
		    	throw new MetaPublishException("POST error: " + status + ". " + method.getStatusText());
		    }
	    }
	    catch (HttpException e) {
	    	log.error(e.getMessage());
	    	throw new MetaPublishException(e.getMessage());
	    }
	    catch (IOException ioe) {
	    	log.error(ioe.getMessage());
	    	throw new MetaPublishException(ioe.getMessage());
	    }
	    finally {
		    // Release the connection.
		    method.releaseConnection();
	    }  
	}


	/**
	 * Publishes one entity. The target is mdsBase followed by /federationID/entityID, so base B,
	 * federation F and entity E post to B/F/E. A malformed result is only logged, and the method
	 * returns without publishing or throwing, so callers see no error in that case.
	 */
	public void bePublish(URL mdsBase, 
						String federationID, 
						String entityID, 
						BEMetaData bemd) throws MetaPublishException  {
		try {
			String urlString = mdsBase + "/" + federationID + "/" + entityID;
			// Validates the URL before publishing
			new URL(urlString);
			Element mdRoot = mdMarshaller.marshallMetaData(bemd);
			String mdString = mdMarshaller.mapToXMLString(mdRoot);
			publishMetaData(urlString, mdString);
		} catch (MalformedURLException e) {
			log.error(e.getMessage());
		}
		
	}
	
	
	/**
	 * Publishes a whole federation document: the list, the component ID and the federation ID are
	 * marshalled into one XML root and posted to mdsBase/federationID. A malformed URL is logged
	 * and dropped, as in bePublish.
	 */
	public void fppPublish(URL mdsBase, 
			String federationID, 
			String fppCompID,  
			ArrayList<BEMetaData> bemdlist) throws MetaPublishException  {
		try {
			String urlString = mdsBase + "/" + federationID;
			// Validates the URL before publishing
			new URL(urlString);
			Element mdRoot = mdMarshaller.marshallMetaData(bemdlist, fppCompID, federationID);
			String mdString = mdMarshaller.mapToXMLString(mdRoot);
			publishMetaData(urlString, mdString);
		} catch (MalformedURLException e) {
			log.error(e.getMessage());
		}
		
	}
	
	
	
	/**
	 * Sends an HTTP DELETE, with the same global https registration as the publish methods. A
	 * non-2xx status or a connection failure raises MetaPublishException.
	 */
	public void deleteMetaData(String url) throws MetaPublishException {
		if (url.startsWith("https")) {
			String keyStore =  cfg.getProperties().getProperty(Configurator.PROPS_KEYSTORE_FILE);
			String keyPass = cfg.getProperties().getProperty(Configurator.PROPS_KEYSTORE_PASSWD);
			String trustStore = cfg.getProperties().getProperty(Configurator.PROPS_TRUSTSTORE_FILE);
			String trustPass = cfg.getProperties().getProperty(Configurator.PROPS_TRUSTSTORE_PASSWD);
			try {
				Protocol authhttps = new Protocol("https", new AuthSSLProtocolSocketFactory(
						new URL("file:"+keyStore), keyPass,
						new URL("file:"+trustStore), trustPass), 8443);
				Protocol.registerProtocol("https", authhttps);
			} catch (MalformedURLException e) {
				log.error("Cannot parse URL: " + e.getMessage());
			}  
			catch (IOException e) {
		    	log.error("Cannot create customised SSL protocol: " + e.getMessage());
			}
		}
		HttpClient client = new HttpClient();
		
	    DeleteMethod method = new DeleteMethod(url);
	    try {

		    int status = client.executeMethod(method);

		    // Read the response body.
		    System.out.println(method.getResponseBodyAsString());
		    if (status < HttpStatus.SC_OK || status >= HttpStatus.SC_MULTIPLE_CHOICES) {
		    	throw new MetaPublishException("DELETE error: " + status + ". " + method.getStatusText());
		    }
	    }
	    catch (HttpException e) {
	    	log.error(e.getMessage());
	    	throw new MetaPublishException(e.getMessage());
	    }
	    catch (IOException ioe) {
	    	log.error(ioe.getMessage());
	    	throw new MetaPublishException(ioe.getMessage());
	    }
	    finally {
		    // Release the connection.
		    method.releaseConnection();
	    }  
	}
	
	
	/**
	 * Deletes one entity at mdsBase/federationID/entityID, the same URL that bePublish posts to.
	 * If the URL is malformed, it is logged and no request is sent.
	 */
	public void beDelete(URL mdsBase, 
			String federationID, 
			String entityID) throws MetaPublishException {
		try {
			String urlString = mdsBase + "/" + federationID + "/" + entityID;
			// Validates the URL before deleting
			new URL(urlString);
			deleteMetaData(urlString);
		} catch (MalformedURLException e) {
			log.error(e.getMessage());
		}
	}

	
	/**
	 * Deletes at mdsBase/federationID, the URL that fppPublish posts to. If the URL is malformed,
	 * it is logged and no request is sent.
	 */
	public void fppDelete(URL mdsBase, 
			String federationID) throws MetaPublishException {
		try {
			String urlString = mdsBase + "/" + federationID;
			// Validates the URL before deleting
			new URL(urlString);
			deleteMetaData(urlString);
		} catch (MalformedURLException e) {
			log.error(e.getMessage());
		}
		
	
	}


	/**
	 * Reflects only publishMetaData(URL, String), since the commons-httpclient methods never
	 * update it. It is 0 before any such call.
	 */
	public int getPublishRespCode() {
		return publishRespCode;
	}

	
	/**
	 * Set together with publishRespCode and null until publishMetaData(URL, String) has run.
	 */
	public String getPublishRespMessage() {
		return publishRespMessage;
	}



	
}
