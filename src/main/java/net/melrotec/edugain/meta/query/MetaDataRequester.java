/*
 * Fetches metadata from a metadata service by HTTP or HTTPS GET and turns it into domain objects.
 * requestMetaData opens the connection into the mdsConnection field and records the status;
 * readContents then reads from that same field, so it must follow a successful requestMetaData.
 * getXMLMetaData chains the request, extractXMLData's cut of the named root element and
 * unmarshalling. getFedMetaData and getBEMetaData then map the resulting XMLObject according to
 * its type. Each request overwrites the status fields, so concurrent requests on one instance
 * overwrite each other's state.
 */
package net.melrotec.edugain.meta.query;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.base.SecureConnection;
import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.metadata.FederationMetaData;
import net.melrotec.edugain.meta.metadata.HomeLocator;

import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.XMLObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataRequester {
	private HttpURLConnection mdsConnection;
	/**
	 * Holds the code of the last hop: after a 302 the recursive requestMetaData overwrites it with
	 * the status of the redirect target. It is 0 before any request.
	 */
	private int queryRespCode;
	private String queryRespMessage;
	private MetaDataUnmarshaller mdUnmarshaller = new MetaDataUnmarshaller();
	
	private static Logger log = LoggerFactory.getLogger(MetaDataRequester.class);
	
	public MetaDataRequester() {
		
	}

	
	/**
	 * Fetches the URL, cuts out the element named root, and unmarshals it. If the request failed
	 * with an IO or secure-connection error, requestMetaData throws a MetaQueryException.
	 */
	public XMLObject getXMLMetaData(URL url, String root) throws MetaQueryException {
		XMLObject xmlObj;
		
		StringBuffer response = requestMetaData(url);
		StringBuffer xmlStr = extractXMLData(response, root);
		xmlObj = mdUnmarshaller.unmarshallMetaData(xmlStr);
		return xmlObj;
	}
	
	
	/**
	 * A null root also fails the instanceof test, so it raises the same MetaQueryException as a
	 * root of the wrong type.
	 */
	public FederationMetaData getFedMetaData(XMLObject root) throws MetaQueryException {
		FederationMetaData fedMd = null;
		if (root instanceof EntitiesDescriptor) {
			EntitiesDescriptor entitiesDescr = (EntitiesDescriptor) root;
			fedMd = mdUnmarshaller.mapToFedMetaData(entitiesDescr);
		}
		else
			throw new MetaQueryException("Root of xml document is null or different than an EntitiesDescriptor.");
		return fedMd;
	}
	
	
	public BEMetaData getBEMetaData(XMLObject root) throws MetaQueryException {
		BEMetaData beMd = null;
		if (root instanceof EntityDescriptor) {
			EntityDescriptor entityDescr = (EntityDescriptor) root;
			beMd = mdUnmarshaller.mapToBEMetaData(entityDescr); 
		}
		else
			throw new MetaQueryException("Root of xml document is null or different than an EntityDescriptor.");
		return beMd;
	}
	
	/**
	 * Performs a GET and returns the body only for status 200. A 302 recurses to the Location URL
	 * without a depth limit. IO and secure-connection errors are logged and throw a
	 * MetaQueryException.
	 */
	public StringBuffer requestMetaData(URL url) throws MetaQueryException {
		StringBuffer response = null;
		try {
			if (url.getProtocol().equals("http")) {
				mdsConnection = (HttpURLConnection) url.openConnection();
			}
			else if (url.getProtocol().equals("https")) {
				SecureConnection conn = new SecureConnection();
				mdsConnection = conn.open(url);
			}
	        
	        // Reading the status sends the request. A 200 whose body cannot be read comes back
	        // from readContents as null and is turned into an IOException, so it ends up as the
	        // same connection-error MetaQueryException.
	        queryRespCode = mdsConnection.getResponseCode();
	        queryRespMessage = mdsConnection.getResponseMessage();
	        if (queryRespCode == HttpURLConnection.HTTP_OK ) {
	        	response = readContents();
	        	if (response == null)
	        		throw new IOException("Incomplete response from the MDS");
	        }
	        else if (queryRespCode == HttpURLConnection.HTTP_MOVED_TEMP) {
	        	URL redirURL = new URL(mdsConnection.getHeaderField("Location"));
	        	response = requestMetaData(redirURL);
	        }
	        else {
	        	throw new MetaQueryException("REST error: " 
	        			+ queryRespCode + "\n" 
	        			+ queryRespMessage);
	        }
	    }
	    catch (IOException e) {
	    	log.error("MDS connection error: " + e.getMessage());
	    	throw new MetaQueryException("MDS connection error: " + e.getMessage());
	    }
	    catch (BaseException e) {
	    	log.error("Error while opening secure connection to the MDS: " + e.getMessage());
	    	throw new MetaQueryException("Error while opening secure connection to the MDS: " + e.getMessage());
	    }
	    return response;
	}
	

	/**
	 * Reads from whatever connection requestMetaData last opened, as UTF-8 text. On an IO error
	 * null is returned.
	 */
	public StringBuffer readContents() {
		StringBuffer data = new StringBuffer();
		BufferedInputStream in = null;
	    try {
			in = new BufferedInputStream(mdsConnection.getInputStream());
			
			InputStreamReader r = new InputStreamReader(in, "UTF-8");
			int c;
			// The reader decodes multi-byte UTF-8 sequences before each char is appended, so
			// non-ASCII text arrives intact.
			while ((c=r.read()) != -1)
				data.append((char)c);
	    }
	    catch (IOException e) {
	    	log.error(e.getMessage());
	    	return null;
	    }
		
	    return data;
		
	}
	

    /**
     * Reads with FileReader, which decodes with the platform default charset, in chunks of up to
     * 100000 chars. Unlike readContents, it lets IO errors reach the caller.
     */
    public StringBuffer readXMLFile(String fullPathFilename) throws IOException {
    	StringBuffer sb = new StringBuffer(100000);
        BufferedReader reader = new BufferedReader(new FileReader (fullPathFilename));
        char[] chars = new char[100000];
        int numRead = 0;
        while( (numRead = reader.read(chars)) > -1){
            sb.append(chars, 0, numRead);
        }
        reader.close();
        return sb;
    }


	/**
	 * Cuts from the first occurrence of <root to the end of the last </root>, dropping anything
	 * outside it, such as an XML declaration. For root A and the text <?xml?><A>x</A>, the result
	 * is <A>x</A>.
	 */
	public StringBuffer extractXMLData(StringBuffer sb, String root) throws MetaQueryException {
		StringBuffer xmlsb = new StringBuffer();
		int istart = sb.indexOf("<" + root);
		if (istart == -1)
			throw new MetaQueryException("Root of xml document should be an " + root);
		else {
			String endTag = "</" + root + ">";
			int iend = sb.lastIndexOf(endTag) + endTag.length();
			for (int i=istart; i<iend; i++) {
				xmlsb.append(sb.charAt(i));	
			}
		}
		return xmlsb;
	}
	
	
	/**
	 * Joins the pairs as name=value separated by &, with no URL encoding: (a,1),(b,2) gives
	 * a=1&b=2, and a single pair gives a=1. The list must not be empty, because the final get uses
	 * index size-1, which is -1 for an empty list and throws.
	 */
	public String buildQueryString(ArrayList<HomeLocator> homelocators) {
		String query = "";
		HomeLocator hl = null;
		if (homelocators.size() > 1) {
			for (int i=0; i < homelocators.size()-1; i++) {
				hl = homelocators.get(i);
				query += hl.getName() + "=" + hl.getValue() + "&";
			}
		}
		// Adding last name value pair
		hl = homelocators.get(homelocators.size()-1);
		query += hl.getName() + "=" + hl.getValue();
		return query;
	}
	
	
	
	public int getQueryRespCode() {
		return queryRespCode;
	}

	
	public String getQueryRespMessage() {
		return queryRespMessage;
	}


	
}
