package net.melrotec.edugain.meta.rest;

import java.net.URL;
import java.util.ArrayList;

import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.metadata.HomeLocator;
import net.melrotec.edugain.meta.query.MetaQueryException;
import net.melrotec.edugain.validation.ValidationException;

import org.opensaml.xml.XMLObject;

/**
 * Client for a metadata service reached over URLs built from a base URL, an optional federation ID
 * and an optional entity ID. Each operation has a form taking an explicit URL and a form using the
 * client's stored base URL. The "Root" forms return the parsed XML root instead of converting it
 * to BEMetaData.
 */
public interface RESTClient {
	
	// lookup version with base URL provided
	public ArrayList<BEMetaData> lookupMetaData(URL mdsBaseUrl) 
			throws MetaQueryException;
	
	// lookup version with implicit base URL
	public ArrayList<BEMetaData> lookupMetaData() 
			throws MetaQueryException;
		
	// lookupMetaDataRoot version with base URL provided  
	public XMLObject lookupMetaDataRoot(URL mdsBaseUrl) 
			throws MetaQueryException;
		
	// lookupMetaDataRoot version without base URL provided
	public XMLObject lookupMetaDataRoot() 
			throws MetaQueryException;
	
	// Specified Federation MetaData lookup version with base URL provided
	public ArrayList<BEMetaData> lookupMetaData(URL mdsUrl, String federationID) 
			throws MetaQueryException, ValidationException;
	
	// Specified Federation MetaData lookup version without base URL provided
	public ArrayList<BEMetaData> lookupMetaData(String federationID) 
			throws MetaQueryException, ValidationException;
	
	// lookupMetaDataRoot version with base URL provided
	public XMLObject lookupMetaDataRoot(URL mdsUrl, String federationID) 
			throws MetaQueryException, ValidationException;
	
	// lookupMetaDataRoot version without base URL provided
	public XMLObject lookupMetaDataRoot(String federationID) 
			throws MetaQueryException, ValidationException;
	
	//Specified Business Entity MetaData lookup version with base URL provided
	public BEMetaData lookupMetaData(URL mdsUrl, String federationID, String entityID) 
			throws MetaQueryException, ValidationException;
	
	//Specified Business Entity MetaData lookup version without base URL provided
	public BEMetaData lookupMetaData(String federationID, String entityID) 
			throws MetaQueryException, ValidationException;
	
	// lookupMetaDataRoot version with base URL provided
	public XMLObject lookupMetaDataRoot(URL mdsUrl, String federationID, String entityID) 
			throws MetaQueryException, ValidationException;
	
	// lookupMetaDataRoot - version without base URL provided 
	public XMLObject lookupMetaDataRoot(String federationID, String entityID) 
			throws MetaQueryException, ValidationException;
			
	// Searching Federation MetaData for Business Entities matching HomeLocator parameters and criteria - REST call with base URL provided
	public ArrayList<BEMetaData> searchMetaData(URL mdsUrl, ArrayList<HomeLocator> homeloc) 
			throws MetaQueryException, ValidationException;
	
	// Searching Federation MetaData for Business Entities matching HomeLocator parameters and criteria - REST call without base URL provided
	public ArrayList<BEMetaData> searchMetaData(ArrayList<HomeLocator> homeloc) 
			throws MetaQueryException, ValidationException;
		
	// searchMetaDataRoot - version with base URL provided 
	public XMLObject searchMetaDataRoot(URL mdsUrl, ArrayList<HomeLocator> homeloc) 
			throws MetaQueryException, ValidationException;
	
	// searchMetaDataRoot - version without base URL provided 
	public XMLObject searchMetaDataRoot(ArrayList<HomeLocator> homeloc) 
			throws MetaQueryException, ValidationException;
	
	// Searching Specified Federation MetaData for Business Entities matching HomeLocator parameters and criteria - version with base URL provided
	public ArrayList<BEMetaData> searchMetaData(URL mdsUrl, String federationID, ArrayList<HomeLocator> homeloc) 
			throws MetaQueryException, ValidationException;
	
	// Searching Specified Federation MetaData for Business Entities matching HomeLocator parameters and criteria - version without base URL provided
	public ArrayList<BEMetaData> searchMetaData(String federationID, ArrayList<HomeLocator> homeLocList) 
			throws MetaQueryException, ValidationException;
		
	// searchMetaDataRoot version with base URL provided 
	public XMLObject searchMetaDataRoot(URL mdsUrl, String federationID, ArrayList<HomeLocator> homeLocList) 
			throws MetaQueryException, ValidationException;
	
	// Publischer MetaData publish method 
	public void publishMetaData(URL mdsBase, String federationID, String entityID, BEMetaData beMetaData) 
			throws MetaQueryException;
	
	// Publischer MetaData publish method 
	public void publishMetaData(String federationID, String entityID, BEMetaData beMetaData) 
			throws MetaQueryException;

	/**
	 * URL used by the most recent lookup or search that built one from path or query parts; it is
	 * not updated by the calls that go straight to the base URL.
	 */
	public URL getMdsUrl();
	/**
	 * Base URL used by every overload that takes no URL argument.
	 */
	public URL getMdsBaseUrl();
	
}
