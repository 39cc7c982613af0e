package net.melrotec.edugain.meta.query;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import net.melrotec.edugain.meta.metadata.AAInterface;
import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.metadata.CAInterface;
import net.melrotec.edugain.meta.metadata.Contact;
import net.melrotec.edugain.meta.metadata.EGAttribute;
import net.melrotec.edugain.meta.metadata.FederationMetaData;
import net.melrotec.edugain.meta.metadata.HLPattern;
import net.melrotec.edugain.meta.metadata.IDPInterface;
import net.melrotec.edugain.meta.metadata.Organisation;
import net.melrotec.edugain.meta.metadata.SPInterface;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCADescriptorType;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCADescriptorTypeBuilder;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCADescriptorTypeMarshaller;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCADescriptorTypeUnmarshaller;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCAService;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCAServiceBuilder;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCAServiceMarshaller;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCAServiceUnmarshaller;

import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.metadata.AttributeAuthorityDescriptor;
import org.opensaml.saml2.metadata.ContactPerson;
import org.opensaml.saml2.metadata.EmailAddress;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.Organization;
import org.opensaml.saml2.metadata.RequestedAttribute;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.TelephoneNumber;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.util.AttributeMap;
import org.opensaml.xml.util.XMLHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parses eduGAIN SAML 2.0 metadata with OpenSAML and maps it onto the local metadata classes. The
 * parser pool and unmarshaller factory are static, so every new instance replaces the ones used by
 * all existing instances.
 */
public class MetaDataUnmarshaller {
	
	protected static BasicParserPool parser;
	protected static UnmarshallerFactory unmarshallerFactory;
	
	private static Logger log =  LoggerFactory.getLogger(MetaDataUnmarshaller.class);
	
	/**
	 * Bootstraps OpenSAML before the parser and factory are set up. A failed bootstrap is only
	 * logged, so construction still completes and later unmarshalling may find no unmarshaller for
	 * a root element.
	 */
	public MetaDataUnmarshaller() {
		try {
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException e) {
			log.error("Cannot load default configuration");
			e.printStackTrace();
		}
		parser = new BasicParserPool();
		parser.setNamespaceAware(true);	
		// Reject DOCTYPE declarations so no external entities are resolved
		Map<String, Boolean> builderFeatures = new HashMap<String, Boolean>();
		builderFeatures.put("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);
		parser.setBuilderFeatures(builderFeatures);
		parser.setExpandEntityReferences(false);
		// The OnlineCA registrations below run after the factory is fetched. This works because
		// the factory comes from the global Configuration that they add to.
		unmarshallerFactory = Configuration.getUnmarshallerFactory();
		
		// Without these providers the OnlineCA elements would not come back as OnlineCAService or
		// OnlineCADescriptorType, and the cast in mapToBEMetaData would fail.
		Configuration.registerObjectProvider(OnlineCAService.DEFAULT_ELEMENT_NAME,
				new OnlineCAServiceBuilder(),
				new OnlineCAServiceMarshaller(),
				new OnlineCAServiceUnmarshaller(), null);
		
		Configuration.registerObjectProvider(OnlineCADescriptorType.DEFAULT_ELEMENT_NAME,
				new OnlineCADescriptorTypeBuilder(),
				new OnlineCADescriptorTypeMarshaller(),
				new OnlineCADescriptorTypeUnmarshaller(), null);
		
	}
	
	/**
	 * Gets an xml document as a StringBuffer and deserialize it as an OpenSAML class 
	 * of type EntitiesDescriptor or EntityDescriptor. 
	 * @param xmlsb XML SAML2 metadata document as StringBuffer
	 * @return an EntitiesDescriptor or EntityDescriptor OpenSAML objects, or null if parsing or unmarshalling fails
	 * @throws MetaQueryException if the root element is neither EntityDescriptor nor EntitiesDescriptor
	 */
	public XMLObject unmarshallMetaData(StringBuffer  xmlsb) throws MetaQueryException {
		
		// Stays null when parsing or unmarshalling fails, because those exceptions are logged and
		// not rethrown.
		XMLObject mdroot = null;
						
		try {
			
//			Parse SAML2 Metadata
			Document xmlDoc = parser.parse(new StringReader(xmlsb.toString()));
			Element root = xmlDoc.getDocumentElement();
			Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(root);
			
			// Only the local name is compared, so a root with this name in any namespace is
			// accepted.
			if (XMLHelper.getNodeQName(root).getLocalPart().equals("EntityDescriptor")) {
			// Metadata document for one entity
				mdroot = (EntityDescriptor) unmarshaller.unmarshall(root);
			} else
			if (XMLHelper.getNodeQName(root).getLocalPart().equals("EntitiesDescriptor")) {
			// Metadata document for different entities
				mdroot = (EntitiesDescriptor) unmarshaller.unmarshall(root);
			} else 
				throw new MetaQueryException("Root of SAML 2.0 document must be of type "
						+ "EntityDescriptor or EntitiesDescriptor");
						
		} catch (XMLParserException e) {
			log.error("Error parsing the metadata document: " + e.getMessage());
		} catch (UnmarshallingException e) {
			log.error("Error unmarshalling metadata: " + e.getMessage());
		}
				
		return mdroot;

	}
	
	/**
	 * Maps a Metadata as EntitiesDescriptor to the FederationMetaData class.
	 * 
	 * @param entitiesDescr to be mapped
	 * @return FederationMetadata representation of the EntitiesDescriptor
	 */
	public FederationMetaData mapToFedMetaData(EntitiesDescriptor entitiesDescr) throws MetaQueryException {
		
		// Returned even on failure, so callers may get a partly filled federation with only the
		// entities mapped before the error.
		FederationMetaData fedmd = new FederationMetaData();
		
		try {
			
			// A nameless EntitiesDescriptor leaves the federation name unset instead of failing.
			if (entitiesDescr.getName() != null) {
				fedmd.setFedName(entitiesDescr.getName());
			}
			
			// Entity order in the document is kept in the list. A failure while mapping one entity
			// is already caught inside mapToBEMetaData, so the loop goes on.
			for (EntityDescriptor entityDescr : entitiesDescr.getEntityDescriptors()) {
				BEMetaData bemd = mapToBEMetaData(entityDescr);
				fedmd.getBeMetaDataList().add(bemd);
			}
			
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		
		return fedmd;
		
	}
	
	/**
	 * Maps an OpenSAML EntityDescriptor to a MetaData instance
	 * @param entityDescr to be mapped
	 * @return metadata instance
	 */
	public BEMetaData mapToBEMetaData(EntityDescriptor entityDescr) throws MetaQueryException {
		
		// Every step below runs inside one catch-all. The first failure, such as a missing
		// endpoint or an HLPattern without its attributes, stops all later steps and the partly
		// filled object is still returned.
		BEMetaData bemd = new BEMetaData();
		
		try {
									
			// get backend data
			bemd.setComponentID(entityDescr.getEntityID());
			bemd.setId(entityDescr.getID());
					
			// ID Provider data
			if (!entityDescr.getRoleDescriptors(IDPSSODescriptor.DEFAULT_ELEMENT_NAME).isEmpty() ) {
				// Only the first role descriptor of each kind is mapped. Further ones are ignored.
				IDPSSODescriptor idpDescr = (IDPSSODescriptor) entityDescr.
					getRoleDescriptors(IDPSSODescriptor.DEFAULT_ELEMENT_NAME).get(0);
				IDPInterface idpInterf = mapToIDPInterface(idpDescr);
				bemd.setIDPInterface(idpInterf);
			}
				
			// Attribute Authority data
			if (!entityDescr.getRoleDescriptors(AttributeAuthorityDescriptor.DEFAULT_ELEMENT_NAME).isEmpty() ) {
				AttributeAuthorityDescriptor aaDescr = (AttributeAuthorityDescriptor) entityDescr.
					getRoleDescriptors(AttributeAuthorityDescriptor.DEFAULT_ELEMENT_NAME).get(0);
				AAInterface aaInterf = mapToAAInterface(aaDescr);
				bemd.setAAInterface(aaInterf);
			}
			
			// Service Provider data
			if (!entityDescr.getRoleDescriptors(SPSSODescriptor.DEFAULT_ELEMENT_NAME).isEmpty() ) {
				SPSSODescriptor spDescr = (SPSSODescriptor) entityDescr.
					getRoleDescriptors(SPSSODescriptor.DEFAULT_ELEMENT_NAME).get(0);
				SPInterface spInterf = mapToSPInterface(spDescr);
				bemd.setSPInterface(spInterf);
			}
			
			// CA data
			if (!entityDescr.getRoleDescriptors(OnlineCADescriptorType.TYPE_NAME).isEmpty() ) {
				OnlineCADescriptorType caDescr = (OnlineCADescriptorType) entityDescr.
					getRoleDescriptors(OnlineCADescriptorType.TYPE_NAME).get(0);
				CAInterface caInterf = mapToCAInterface(caDescr);
				bemd.setCAInterface(caInterf);
			}
						
			// Organization data
			if (entityDescr.getOrganization() != null) {
				Organization org1 = entityDescr.getOrganization();
				Organisation edugainOrg = mapToOrganisation(org1); 
				bemd.setOrganisation(edugainOrg);
				
				// HLPatterns are read only when the entity has an Organization. With no
				// Extensions, the error is logged and mapping goes on without patterns.
				if (entityDescr.getOrganization().getExtensions() != null) {
					for (XMLObject hlpxmlobj : entityDescr.getOrganization().getExtensions().getUnknownXMLObjects()) {
						// Extensions other than HLPattern are skipped. Matching is by local name
						// only.
						if (hlpxmlobj.getElementQName().getLocalPart().equals(new String("HLPattern"))) {
							HLPattern hlp = mapToHLPattern(hlpxmlobj);
							bemd.getHLPatterns().add(hlp);
						}
					}
				} else log.error("An eduGAIN EntityDescriptor must have HomeLocator patterns"
						+ " set in <md:Organization>/<md:Extensions>/<egmd:HLPattern>."
						+ "See eduGAIN metadata mapping at http://metadata-wiki.example/index.php/eduGAIN%20meta.");
			}
			
			// Only the first contact person is kept.
			if (!entityDescr.getContactPersons().isEmpty()) {
				ContactPerson contPers = entityDescr.getContactPersons().get(0);
				Contact contact = mapToContact(contPers);
				bemd.setContact(contact);
			}
			
		} catch(Exception e) {
			log.error(e.getMessage());
		}
				 
		return bemd;
		
	}
	
	/** 
	 * Maps an OpenSAML IDPSSODescriptor instance to an IDPInterface instance
	 * 
	 * @param idpDescr IDPSSODescriptor to be mapped
	 * @return mapped IDPInterface
	 */
	public IDPInterface mapToIDPInterface(IDPSSODescriptor idpDescr) {
			
		IDPInterface idpInterf = new IDPInterface();
		idpInterf.setId(idpDescr.getID());
		// Throws IndexOutOfBoundsException when no SingleSignOnService is present.
		idpInterf.setContactURL(idpDescr.getSingleSignOnServices().get(0).getLocation());
		
		// Get the attributes, using an EGAttribute wrapper used to store
		// a local representation of the attribute from OpenSAML
		for (Attribute attribute : idpDescr.getAttributes()) {
			
			EGAttribute attr = new EGAttribute();
			
			// get the name 
			attr.setName(attribute.getName());
			
			// get the values and store them as strings
			List<XMLObject> attributeValues = attribute.getAttributeValues();
			for (XMLObject attributeValue : attributeValues) {	
				// Assumes each attribute value unmarshalled as XSAny. Any other value type throws
				// ClassCastException, and the error reaches the caller's catch-all.
				String value = ((XSAny) attributeValue).getTextContent();
				attr.getAttrValues().add(value);
			}
			
			idpInterf.getAttributes().add(attr);
			
		}
		
		return idpInterf;
		
	}
	
	/** 
	 * Maps an OpenSAML AttributeAuthorityDescriptor instance to an AAInterface instance
	 * 
	 * @param aaDescr AttributeAuthorityDescriptor to be mapped
	 * @return mapped AAInterface
	 */
	private AAInterface mapToAAInterface(AttributeAuthorityDescriptor aaDescr) {
		
		AAInterface aaInterf = new AAInterface();
		aaInterf.setId(aaDescr.getID());
		// Throws IndexOutOfBoundsException when no AttributeService is present.
		aaInterf.setContactURL(aaDescr.getAttributeServices().get(0).getLocation());
				
		// Get the attributes, using an EGAttribute wrapper used to store
		// a local representation of the attribute from OpenSAML
		for (Attribute attribute : aaDescr.getAttributes()) {
			
			EGAttribute attr = new EGAttribute();
			
			// get the name 
			attr.setName(attribute.getName());
			
			// get the values and store them as strings
			List<XMLObject> attributeValues = attribute.getAttributeValues();
			for (XMLObject attributeValue : attributeValues) {	
				String value = ((XSAny) attributeValue).getTextContent();
				attr.getAttrValues().add(value);
			}
			
			aaInterf.getAttributes().add(attr);
			
		}
		
		return aaInterf;
		
	}
	
	/** 
 	 * Maps an OpenSAML SPSSODescriptor instance to an SPInterface instance
	 * 
	 * @param spDescr SPSSODescriptor to be mapped
	 * @return mapped SPInterface
	 */
	public SPInterface mapToSPInterface(SPSSODescriptor spDescr) {
		
		SPInterface spInterf = new SPInterface();
		spInterf.setId(spDescr.getID());
		// the marshaller writes the SP's name as its ID
		spInterf.setName(spDescr.getID());
		// The first AssertionConsumerService becomes the contact URL, and at least one is
		// required.
		spInterf.setContactURL(
				spDescr.getAssertionConsumerServices().
					get(0).getLocation());
		
		
		// Get the requested attributes , using an EGAttribute wrapper used to store
		// a local representation of the attribute from OpenSAML
		if (!spDescr.getAttributeConsumingServices().isEmpty()) {
			// Requested attributes come only from the first AttributeConsumingService. Without
			// one, the required list stays empty.
			for (RequestedAttribute attribute : spDescr.getAttributeConsumingServices().get(0).
					getRequestAttributes()) {
				
				EGAttribute attr = new EGAttribute();
				
				// get the name 
				attr.setName(attribute.getName());
				// get the values and store them as strings
				List<XMLObject> attributeValues = attribute.getAttributeValues();
				for (XMLObject attributeValue : attributeValues) {	
				String value = ((XSAny) attributeValue).getTextContent();
					attr.getAttrValues().add(value);
				}
				
				spInterf.getRequiredAttributes().add(attr);
			}
			
		}
		
		return spInterf;
		
	}
		
	/**
	 * Maps an OpenSAML OnlineCADescriptorType instance to a CAInterface instance
	 * @param caDescr to be mapped
	 * @return mapped CAInterface
	 */
	public CAInterface mapToCAInterface(OnlineCADescriptorType caDescr) {
		
		CAInterface caInterf = new CAInterface();
		caInterf.setId(caDescr.getID());
		// Name, description and location are all read from the first OnlineCAService only. The
		// name must be present, while the description is optional.
		caInterf.setName(caDescr.getOnlineCAServices().get(0).getName().getName().getLocalString());
		if (caDescr.getOnlineCAServices().get(0).getDescription() != null) 
			caInterf.setDescription(caDescr.getOnlineCAServices().get(0).getDescription().getDescription().getLocalString());
		caInterf.setContactURL(caDescr.getOnlineCAServices().get(0).getLocation());
				
		return caInterf;
		
	}
	
	/**
	 * Maps an OpenSAML Organization to an EduGAIN Organization instance 
	 * @param org1 organization to be mapped
	 * @return mapped Organization
	 */
	public Organisation mapToOrganisation(Organization org1) {
		
		Organisation edugainOrg = new Organisation();
		// Each field takes the first entry regardless of language, and each list must be non-empty
		// or an exception is thrown.
		edugainOrg.setName(org1.getOrganizationNames().get(0).getName().getLocalString());
		edugainOrg.setDisplayName(org1.getDisplayNames().get(0).getName().getLocalString());
		edugainOrg.setUrl(org1.getURLs().get(0).getURL().getLocalString());	
		
		return edugainOrg;
		
	}
	
	/**
	 * Builds an HLPattern from the namespaced Type and MatchingAlgo attributes and the element
	 * text. Each of the three must be present, or a MetaQueryException is thrown.
	 */
	private HLPattern mapToHLPattern(XMLObject xmlobj) throws MetaQueryException {
		
		AttributeMap xmlAttributes = ((XSAny) xmlobj).getUnknownAttributes();	
		String hlType = xmlAttributes.get(new QName("urn:geant:edugain:metadata","Type","egmd"));
		if (hlType == null)
			throw new MetaQueryException("HLPattern type not defined");
		String hlMatchingAlgo = xmlAttributes.get(new QName("urn:geant:edugain:metadata","MatchingAlgo","egmd"));
		if (hlMatchingAlgo == null)
			throw new MetaQueryException("HLPattern MatchingAlgo not defined");
		String hlValue = ((XSAny) xmlobj).getTextContent();
		if (hlValue == null)
			throw new MetaQueryException("HLPattern value not defined");
		
		return new HLPattern(hlType, hlMatchingAlgo, hlValue);
		
	}
	
	/**
	 * Maps an OpenSAML ContactPerson to an EduGAIN Contact instance 
	 * @param contactPers to be mapped
	 * @return mapped Contact
	 */
	public Contact mapToContact(ContactPerson contactPers) {
		
		Contact contact = new Contact();
		// A SurName is required here, and without one a NullPointerException is thrown. The given
		// name is optional.
		contact.setSurname(contactPers.getSurName().getName());
		if (contactPers.getGivenName() != null) contact.setName(contactPers.getGivenName().getName());
		// Email takes priority. The telephone number is stored only when there is no email, so at
		// most one of the two is set.
		if (!contactPers.getEmailAddresses().isEmpty())
			contact.setEmail(contactPers.getEmailAddresses().get(0).getAddress());
		else if (!contactPers.getTelephoneNumbers().isEmpty())
			contact.setTelNumber(contactPers.getTelephoneNumbers().get(0).getNumber());
		else log.error("Contact person must have an email address and/or a telephone number!");
		
		return contact;
		
	}
	
}
