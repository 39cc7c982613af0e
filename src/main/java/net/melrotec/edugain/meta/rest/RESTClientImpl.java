/*
 * Implements the metadata REST client by handing fetching and parsing to a MetaDataRequester and
 * publishing to a MetaDataPublisher. Each query method starts from a base URL, either passed in or
 * the stored mdsBaseUrl. It adds federation, entity or search parts, then fetches an XML root that
 * it expects to be an EntitiesDescriptor or an EntityDescriptor. Federation, entity and search
 * requests then run eduGAINComponentID name checks on that root. Methods ending in Root return the
 * checked XML tree, and the others convert it to BEMetaData. The full URL each request built is
 * kept in mdsUrl, so getMdsUrl reflects only the most recent call that built one.
 */
package net.melrotec.edugain.meta.rest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.metadata.FederationMetaData;
import net.melrotec.edugain.meta.metadata.HomeLocator;
import net.melrotec.edugain.meta.publish.MetaDataPublisher;
import net.melrotec.edugain.meta.publish.MetaPublishException;
import net.melrotec.edugain.meta.query.MetaDataRequester;
import net.melrotec.edugain.meta.query.MetaQueryException;
import net.melrotec.edugain.validation.ComponentID;
import net.melrotec.edugain.validation.ValidationException;
import net.melrotec.edugain.validation.eduGAINComponentID;

import org.opensaml.common.SignableSAMLObject;
import org.opensaml.xml.XMLObject;

public class RESTClientImpl implements RESTClient {
	
	/**
	 * Base of the metadata service, read by every overload without a URL parameter. After the
	 * no-argument constructor it stays null until setMdsBaseUrl is called, so the overloads that
	 * build a path or query from it throw a NullPointerException on toString.
	 */
	private URL mdsBaseUrl;
	/**
	 * Overwritten by every federation, entity and search call with the full request URL it built,
	 * and read back through getMdsUrl.
	 */
	private URL mdsUrl;
	private ComponentID valCompID;
	
	/**
	 * Each instance creates its own requester and publisher in both constructors, so no instance
	 * shares them with another.
	 */
	private MetaDataRequester mdRequester ;
	private MetaDataPublisher mdPublisher ;

	/**
	 * Leaves mdsBaseUrl null, so only the overloads that take an explicit URL can be used until
	 * setMdsBaseUrl is called.
	 */
	public RESTClientImpl() {
		
		mdRequester = new MetaDataRequester();
		mdPublisher = new MetaDataPublisher();
		
	}
	
	public RESTClientImpl(URL mdsBase) {
		
		mdsBaseUrl = mdsBase;
		mdRequester = new MetaDataRequester();
		mdPublisher = new MetaDataPublisher();
		
	}
	
	/**
	 * Fetches the whole metadata set at the base URL itself, with no path or query added and no
	 * name checks. It then flattens the EntitiesDescriptor into its list of business entity
	 * entries through FederationMetaData.
	 */
	public ArrayList<BEMetaData> lookupMetaData(URL mdsBase) throws MetaQueryException {
		
		FederationMetaData fedMd = null;
		
		XMLObject root = mdRequester.getXMLMetaData(mdsBase, "md:EntitiesDescriptor");
		
		fedMd = mdRequester.getFedMetaData(root);	
		
		return fedMd.getBeMetaDataList();
		
	}
	
	/**
	 * Same as the previous overload but uses the stored base URL. These unchecked lookups do not
	 * update mdsUrl.
	 */
	public ArrayList<BEMetaData> lookupMetaData() throws MetaQueryException {
		
		FederationMetaData fedMd = null;
		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsBaseUrl, "md:EntitiesDescriptor");
		
		fedMd = mdRequester.getFedMetaData(root);	
		
		return fedMd.getBeMetaDataList();
		
	}
	
	/**
	 * Returns the raw EntitiesDescriptor tree from the base URL, without conversion or validation.
	 */
	public XMLObject lookupMetaDataRoot(URL mdsBase) throws MetaQueryException {
				
		XMLObject root = mdRequester.getXMLMetaData(mdsBase, "md:EntitiesDescriptor");
				
		return root;
		
	}
	
	public XMLObject lookupMetaDataRoot() throws MetaQueryException {
		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsBaseUrl, "md:EntitiesDescriptor");
		
		return root;
		
	}
	
	/**
	 * Requests one federation by adding '/' and the federation ID to the base. For example, a base
	 * ending in /md with ID fedA gives .../md/fedA.
	 */
	public ArrayList<BEMetaData> lookupMetaData(URL mdsBase, String federationID) 
			throws MetaQueryException, ValidationException {
		
		FederationMetaData fedMd = null;
		
		try {
			this.mdsUrl = new URL(mdsBase.toString() + "/" + federationID);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		// The expected element name tells the requester which root to parse, and a federation
		// request expects an EntitiesDescriptor.
		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntitiesDescriptor");
		
		// The fetched root must be a SignableSAMLObject, or this cast throws a ClassCastException
		// before any name check runs.
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
	
		// The checks run before conversion, so a ValidationException ends the call before
		// getFedMetaData builds any BEMetaData. The federation name is checked against the
		// requested ID, while the entity check here takes no ID.
		cid.checkFederationName(federationID);
		cid.checkEntityName();
		
		fedMd = mdRequester.getFedMetaData(root);
		
		return fedMd.getBeMetaDataList();
		
	}
	
	/**
	 * Mirrors the explicit-URL overload above, using mdsBaseUrl as the base.
	 */
	public ArrayList<BEMetaData> lookupMetaData(String federationID) 
			throws MetaQueryException, ValidationException {
		
		FederationMetaData fedMd = null;
		
		try {
			this.mdsUrl = new URL(this.mdsBaseUrl.toString() + "/" + federationID);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntitiesDescriptor");
		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		cid.checkFederationName(federationID);
		cid.checkEntityName();
		
		fedMd = mdRequester.getFedMetaData(root);
		
		return fedMd.getBeMetaDataList();

	}
	
	/**
	 * Builds the same URL and runs the same name checks as lookupMetaData(URL, String), but
	 * returns the checked XML tree instead of converting it.
	 */
	public XMLObject lookupMetaDataRoot(URL mdsBase, String federationID) 
			throws MetaQueryException, ValidationException {
		
		try {
			this.mdsUrl = new URL(mdsBase.toString() + "/" + federationID);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntitiesDescriptor");
		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
	
		cid.checkFederationName(federationID);
		cid.checkEntityName();
		
		return root;
		
	}

	/**
	 * Root-returning variant of the federation lookup, using the stored base URL.
	 */
	public XMLObject lookupMetaDataRoot(String federationID) 
			throws MetaQueryException, ValidationException {
		
		try {
			this.mdsUrl = new URL(this.mdsBaseUrl.toString() + "/" + federationID);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntitiesDescriptor");
		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
	
		cid.checkFederationName(federationID);
		cid.checkEntityName();
		
		return root;
		
	}
			
	/**
	 * Requests a single entity at base/federationID/entityID, so federation fedA and entity ent1
	 * give .../fedA/ent1. It expects an EntityDescriptor root rather than an EntitiesDescriptor.
	 */
	public BEMetaData lookupMetaData(URL mdsBase, String federationID, String entityID) 
			throws MetaQueryException, ValidationException {
		
		try {
			this.mdsUrl = new URL(mdsBase.toString() + "/" + federationID + "/" + entityID);
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}
		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntityDescriptor");
		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);	
		
		cid.checkFederationName(federationID);
		// Both names are checked against the requested IDs. Only after that does getBEMetaData
		// turn the single descriptor into one BEMetaData.
		cid.checkEntityName(entityID);
		
		return mdRequester.getBEMetaData(root);
	}
	
	/**
	 * Same single-entity lookup against mdsBaseUrl.
	 */
	public BEMetaData lookupMetaData(String federationID, String entityID) 
			throws MetaQueryException, ValidationException  {
		
		try {
			this.mdsUrl = new URL(this.mdsBaseUrl.toString() + "/" + federationID + "/" + entityID);
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}
		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntityDescriptor");
		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);	
		
		cid.checkFederationName(federationID);
		cid.checkEntityName(entityID);
		
		return mdRequester.getBEMetaData(root);
	}
		
	/**
	 * Makes the same request and runs the same checks as the entity lookup, but returns the
	 * EntityDescriptor tree itself.
	 */
	public XMLObject lookupMetaDataRoot(URL mdsBase, String federationID, String entityID) 
			throws MetaQueryException, ValidationException {
		
		try {
			this.mdsUrl = new URL(mdsBase.toString() + "/" + federationID + "/" + entityID);
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}
		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntityDescriptor");
		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);	
		
		cid.checkFederationName(federationID);
		cid.checkEntityName(entityID);
		
		return root;
	}

	public XMLObject lookupMetaDataRoot(String federationID, String entityID) 
			throws MetaQueryException, ValidationException {
		
		try {
			this.mdsUrl = new URL(this.mdsBaseUrl.toString() + "/" + federationID + "/" + entityID);
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}
		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntityDescriptor");
		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);	
		
		cid.checkFederationName(federationID);
		cid.checkEntityName(entityID);
		
		return root;
	}
	
	/**
	 * Searches across the whole service. The requester turns the HomeLocator criteria into a query
	 * string, which is added after '?', so the path has no federation part.
	 */
	public ArrayList<BEMetaData> searchMetaData(URL mdsBase, ArrayList<HomeLocator> homeloc) 
			throws MetaQueryException, ValidationException {
		
		FederationMetaData fedMd = null;
		
		try {
			this.mdsUrl = new URL(mdsBase.toString() + "?" + mdRequester.buildQueryString(homeloc));
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}
		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntitiesDescriptor");
		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
	
		// With no requested federation, the checks without arguments are used, and
		// eduGAINComponentID decides which names they accept.
		cid.checkFederationName();
		cid.checkEntityName();
		
		fedMd = mdRequester.getFedMetaData(root);	
				
		return fedMd.getBeMetaDataList();
		
	}
	
	/**
	 * Same service-wide search built on mdsBaseUrl.
	 */
	public ArrayList<BEMetaData> searchMetaData(ArrayList<HomeLocator> homeloc) 
			throws MetaQueryException, ValidationException {
		
		FederationMetaData fedMd = null;
		
		try {
			this.mdsUrl = new URL(this.mdsBaseUrl.toString() + "?" + mdRequester.buildQueryString(homeloc));
			System.out.println(mdsUrl.toString());
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}
		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntitiesDescriptor");
		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
	
		cid.checkFederationName();
		cid.checkEntityName();
		
		fedMd = mdRequester.getFedMetaData(root);	
				
		return fedMd.getBeMetaDataList();
	}
		
	/**
	 * Root-returning form of the service-wide search, with the same query string and checks.
	 */
	public XMLObject searchMetaDataRoot(URL mdsBase, ArrayList<HomeLocator> homeloc) 
			throws MetaQueryException, ValidationException {

		try {
			this.mdsUrl = new URL(mdsBase.toString() + "?" + mdRequester.buildQueryString(homeloc));
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}
		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntitiesDescriptor");
		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
	
		cid.checkFederationName();
		cid.checkEntityName();
		
		return root;
		
	}

	public XMLObject searchMetaDataRoot(ArrayList<HomeLocator> homeloc) 
			throws MetaQueryException, ValidationException {
	
		try {
			this.mdsUrl = new URL(this.mdsBaseUrl.toString() + "?" + mdRequester.buildQueryString(homeloc));
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}
		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntitiesDescriptor");
		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
	
		cid.checkFederationName();
		cid.checkEntityName();
		
		return root;
		
	}

	/**
	 * Search limited to one federation, with the URL built as base + '/' + federationID + '?' +
	 * the query from homeloc. The federation name is then checked against that ID, while entity
	 * names are checked without a specific ID.
	 */
	public ArrayList<BEMetaData> searchMetaData(URL mdsBase, String federationID, ArrayList<HomeLocator> homeloc) 
			throws MetaQueryException, ValidationException {
		
		FederationMetaData fedMd = null;
		
		try {
			this.mdsUrl = new URL(mdsBase.toString() + "/" 
					+ federationID + "?" + mdRequester.buildQueryString(homeloc));
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}

		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntitiesDescriptor");
			
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
			
		cid.checkFederationName(federationID);
		cid.checkEntityName();
			
		fedMd = mdRequester.getFedMetaData(root);	
			
		return fedMd.getBeMetaDataList();
		
	}

	/**
	 * Same federation-limited search built on mdsBaseUrl.
	 */
	public ArrayList<BEMetaData> searchMetaData(String federationID, ArrayList<HomeLocator> homeloc) 
			throws MetaQueryException, ValidationException {
		
		FederationMetaData fedMd = null;
		
		try {
			this.mdsUrl = new URL(this.mdsBaseUrl.toString() + "/" 
					+ federationID + "?" + mdRequester.buildQueryString(homeloc));
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}

		
		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntitiesDescriptor");
			
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
			
		cid.checkFederationName(federationID);
		cid.checkEntityName();
			
		fedMd = mdRequester.getFedMetaData(root);	
			
		return fedMd.getBeMetaDataList();
		
	}
	
	/**
	 * Returns the checked EntitiesDescriptor tree of a federation-limited search instead of
	 * converting it.
	 */
	public XMLObject searchMetaDataRoot(URL mdsBase, String federationID, ArrayList<HomeLocator> homeloc) 
			throws MetaQueryException, ValidationException {
				
		try {
			this.mdsUrl = new URL(mdsBase.toString() + "/" 
					+ federationID + "?" + mdRequester.buildQueryString(homeloc));
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}

		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntitiesDescriptor");
			
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
			
		cid.checkFederationName(federationID);
		cid.checkEntityName();
			
		return root;
	}
	
	/**
	 * Federation-limited root search using the stored base URL.
	 */
	public XMLObject searchMetaDataRoot(String federationID, ArrayList<HomeLocator> homeloc) 
			throws MetaQueryException, ValidationException {
		
		try {
			this.mdsUrl = new URL(this.mdsBaseUrl.toString() + "/" 
					+ federationID + "?" + mdRequester.buildQueryString(homeloc));
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}

		XMLObject root = mdRequester.getXMLMetaData(this.mdsUrl, "md:EntitiesDescriptor");
			
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
			
		cid.checkFederationName(federationID);
		cid.checkEntityName();
			
		return root;
	}
	
	/**
	 * Publishing goes straight to MetaDataPublisher.bePublish with the given base, and it neither
	 * builds nor stores mdsUrl. A MetaPublishException is rethrown as a MetaQueryException that
	 * carries its message after the prefix 'Meta Publish exception:'. Callers therefore catch one
	 * exception type for both queries and publishing.
	 */
	public void publishMetaData(URL mdsBase, String federationID, String entityID, BEMetaData beMetaData) 
			throws MetaQueryException {
		
		try {
			mdPublisher.bePublish(mdsBase, federationID, entityID, beMetaData);
		} catch (MetaPublishException e) {
			throw new MetaQueryException("Meta Publish exception:" + e.getMessage());
		}
		
	}
	
	/**
	 * Same as above with the stored base URL, which must already be set.
	 */
	public void publishMetaData(String federationID, String entityID, BEMetaData beMetaData) 
			throws MetaQueryException {
		
		try {
			mdPublisher.bePublish(this.mdsBaseUrl, federationID, entityID, beMetaData);
		} catch (MetaPublishException e) {
			throw new MetaQueryException("Meta Publish exception:" + e.getMessage());
		}		
		
	}

	/**
	 * Returns null until a federation, entity or search call has built a URL.
	 */
	public URL getMdsUrl() {
		return mdsUrl;
	}
	
	public URL getMdsBaseUrl() {
		return mdsBaseUrl;
	}
	
	/**
	 * A new base affects only later calls that use the stored base URL. mdsUrl keeps its last
	 * built value until the next request rebuilds it.
	 */
	public void setMdsBaseUrl(URL mdsBaseUrl) {
		this.mdsBaseUrl = mdsBaseUrl;
	}

	public ComponentID getValCompID() {
		return valCompID;
	}
	
}
