/*
 * Converts the application's own metadata objects (BEMetaData with its role interfaces,
 * organisation, HLPatterns and contact) into an OpenSAML metadata tree, then into a DOM Element or
 * an XML string. The constructor bootstraps OpenSAML, stores the global builder and marshaller
 * factories in static fields, and registers providers for the OnlineCA types and xs:any; the
 * mapping and marshalling methods read those static fields, so an instance must be constructed
 * first. Data flows from marshallMetaData to mapToEntityDescriptor, which calls one mapper per
 * role plus mapToOrganization and mapToContactPerson, and then to the matching marshall method.
 * Bootstrap and marshalling failures are logged, not thrown, so a null Element can come back.
 */
package net.melrotec.edugain.meta.publish;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import net.melrotec.edugain.meta.metadata.AAInterface;
import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.metadata.CAInterface;
import net.melrotec.edugain.meta.metadata.Contact;
import net.melrotec.edugain.meta.metadata.EGAttribute;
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

import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.common.Extensions;
import org.opensaml.saml2.common.impl.ExtensionsBuilder;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.AttributeAuthorityDescriptor;
import org.opensaml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml2.metadata.AttributeService;
import org.opensaml.saml2.metadata.ContactPerson;
import org.opensaml.saml2.metadata.ContactPersonTypeEnumeration;
import org.opensaml.saml2.metadata.EmailAddress;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.GivenName;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.LocalizedString;
import org.opensaml.saml2.metadata.Organization;
import org.opensaml.saml2.metadata.OrganizationDisplayName;
import org.opensaml.saml2.metadata.OrganizationName;
import org.opensaml.saml2.metadata.OrganizationURL;
import org.opensaml.saml2.metadata.RequestedAttribute;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.ServiceDescription;
import org.opensaml.saml2.metadata.ServiceName;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml2.metadata.SurName;
import org.opensaml.saml2.metadata.TelephoneNumber;
import org.opensaml.saml2.metadata.impl.AssertionConsumerServiceBuilder;
import org.opensaml.saml2.metadata.impl.AttributeAuthorityDescriptorBuilder;
import org.opensaml.saml2.metadata.impl.AttributeConsumingServiceBuilder;
import org.opensaml.saml2.metadata.impl.AttributeServiceBuilder;
import org.opensaml.saml2.metadata.impl.ContactPersonBuilder;
import org.opensaml.saml2.metadata.impl.EmailAddressBuilder;
import org.opensaml.saml2.metadata.impl.EntitiesDescriptorBuilder;
import org.opensaml.saml2.metadata.impl.EntityDescriptorBuilder;
import org.opensaml.saml2.metadata.impl.GivenNameBuilder;
import org.opensaml.saml2.metadata.impl.IDPSSODescriptorBuilder;
import org.opensaml.saml2.metadata.impl.OrganizationBuilder;
import org.opensaml.saml2.metadata.impl.OrganizationDisplayNameBuilder;
import org.opensaml.saml2.metadata.impl.OrganizationNameBuilder;
import org.opensaml.saml2.metadata.impl.OrganizationURLBuilder;
import org.opensaml.saml2.metadata.impl.RequestedAttributeBuilder;
import org.opensaml.saml2.metadata.impl.SPSSODescriptorBuilder;
import org.opensaml.saml2.metadata.impl.ServiceDescriptionBuilder;
import org.opensaml.saml2.metadata.impl.ServiceNameBuilder;
import org.opensaml.saml2.metadata.impl.SingleSignOnServiceBuilder;
import org.opensaml.saml2.metadata.impl.SurNameBuilder;
import org.opensaml.saml2.metadata.impl.TelephoneNumberBuilder;
import org.opensaml.xml.AttributeExtensibleXMLObject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilder;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.opensaml.xml.schema.impl.XSAnyMarshaller;
import org.opensaml.xml.schema.impl.XSAnyUnmarshaller;
import org.opensaml.xml.util.XMLHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Marshaller for EduGain metadata
 */

public class MetaDataMarshaller {

    protected static BasicParserPool parser;
    /**
     * Static and shared by all instances: each constructor call overwrites them, and they stay
     * null until the first construction, so mapping or marshalling before that fails with a
     * NullPointerException.
     */
    protected static XMLObjectBuilderFactory builderFactory;
    protected static MarshallerFactory marshallerFactory;
    private static Logger log = LoggerFactory.getLogger(MetaDataMarshaller.class);

    /**
     * Construction has global side effects: it bootstraps OpenSAML and registers providers in the
     * process-wide Configuration, so every later builder lookup, in any instance, sees these
     * registrations.
     */
    public MetaDataMarshaller() {
        try {
            // A bootstrap failure is only logged, so construction continues and the factories
            // below are read from whatever configuration is loaded.
            DefaultBootstrap.bootstrap();
        } catch (ConfigurationException e) {
            log.error("Cannot load default configuration");
        }
        parser = new BasicParserPool();
        parser.setNamespaceAware(true);
        // The factories are read after bootstrap so they carry the default SAML providers;
        // registerObjectProvider below adds to the same global configuration, so the new providers
        // are reachable through these references as well.
        builderFactory = Configuration.getBuilderFactory();
        marshallerFactory = Configuration.getMarshallerFactory();

        // Register the builder, marshaller and unmarshaller for OnlineCA
        Configuration.registerObjectProvider(
                OnlineCAService.DEFAULT_ELEMENT_NAME,
                new OnlineCAServiceBuilder(),
                new OnlineCAServiceMarshaller(),
                new OnlineCAServiceUnmarshaller(),
                null);


        // Registered under the type name because mapToCADescriptor looks its builder up with
        // OnlineCADescriptorType.TYPE_NAME; if the two keys ever differ, that lookup finds no
        // builder.
        Configuration.registerObjectProvider(
                OnlineCADescriptorType.TYPE_NAME,
                new OnlineCADescriptorTypeBuilder(),
                new OnlineCADescriptorTypeMarshaller(),
                new OnlineCADescriptorTypeUnmarshaller(),
                null);

        // Registers builder, marshaller and unmarshaller for the xs:any QName so generic
        // any-content objects can be built and written.
        Configuration.registerObjectProvider(
				new QName("http://www.w3.org/2001/XMLSchema", "any", "xs"),
				new XSAnyBuilder(),
				new XSAnyMarshaller(),
				new XSAnyUnmarshaller(),
				null);
    }

    /**
     * Single-entity path: maps one BEMetaData to an EntityDescriptor and marshals it; returns null
     * when marshalling fails.
     */
    public Element marshallMetaData(BEMetaData bemd) {
        EntityDescriptor entityDescr = mapToEntityDescriptor(bemd);
        return marshallEntityDescriptor(entityDescr);
    }

    /**
     * Each BEMetaData becomes one EntityDescriptor, appended in list order under an
     * EntitiesDescriptor whose Name is federationID. An empty list yields a descriptor with no
     * entity children. A null list fails on size().
     */
    public Element marshallMetaData(ArrayList<BEMetaData> bemdlist, String fppCompID, String federationID) {
        EntitiesDescriptorBuilder builder = (EntitiesDescriptorBuilder) builderFactory
                .getBuilder(EntitiesDescriptor.DEFAULT_ELEMENT_NAME);
        EntitiesDescriptor entitiesDescr = builder.buildObject();
        entitiesDescr.setName(federationID);
        for (int i=0;i<bemdlist.size();i++) {
            EntityDescriptor ed = mapToEntityDescriptor(bemdlist.get(i));
            entitiesDescr.getEntityDescriptors().add(ed);
        }
        return marshallEntitiesDescriptor(entitiesDescr);
    }

    /**
     * The marshaller is chosen by the object's element name from the global factory. A
     * MarshallingException is logged with its message only and null is returned, so callers must
     * check the result before using it.
     */
    public Element marshallEntityDescriptor(EntityDescriptor entityDescr) {
        //Marshall EntityDescriptor XML object into XML Element
        Element root = null;
        Marshaller marshaller = marshallerFactory.getMarshaller(entityDescr); //get the appropriate marshaller
        try {
            root = marshaller.marshall(entityDescr); //do the marshalling
        } catch (MarshallingException e) {
            log.error("Error in marshalling EntityDescriptor: " + e.getMessage());
        }
        return root;
    }

    /**
     * Same contract as marshallEntityDescriptor, for the federation-level container: on failure
     * the error is logged and null is returned.
     */
    public Element marshallEntitiesDescriptor(EntitiesDescriptor entitiesDescr) {
        //Marshall EntitiesDescriptor XML object into XML Element
        Element root = null;
        Marshaller marshaller = marshallerFactory.getMarshaller(entitiesDescr); //get the appropriate marshaller
        try {
            root = marshaller.marshall(entitiesDescr); //do the marshalling
        } catch (MarshallingException e) {
            log.error("Error in marshalling EntitiesDescriptor: " + e.getMessage());
        }
        return root;
    }


    /**
     * Builds one EntityDescriptor. Role descriptors are added only for non-null interfaces, always
     * in the order IDP, AA, SP, CA. For example, a bemd with only SP and CA interfaces gets two
     * role descriptors, SP first. The organisation part is mandatory, while the contact is
     * optional.
     */
    public EntityDescriptor mapToEntityDescriptor (BEMetaData bemd) {

        EntityDescriptorBuilder edbuilder = (EntityDescriptorBuilder) builderFactory
                .getBuilder(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        EntityDescriptor entityDescr = edbuilder.buildObject();

        //Set entity ID and ID
        entityDescr.setEntityID(bemd.getComponentID());
        // The entityID is always set from the component ID, but the XML ID attribute is written
        // only when an id is present.
        if (bemd.getId() != null) entityDescr.setID(bemd.getId());

        //Add the specific roles (IDPInterface, AAInterface, SPInterface, CAInterface)
        IDPSSODescriptor idpDescr;
        AttributeAuthorityDescriptor aaDescr;
        SPSSODescriptor spDescr;
        OnlineCADescriptorType caDescr;

        if (bemd.getIDPInterface() != null) {
            idpDescr = mapToIDPDescriptor(bemd.getIDPInterface());
            entityDescr.getRoleDescriptors().add(idpDescr);
        }
        if (bemd.getAAInterface() != null) {
            aaDescr = mapToAADescriptor(bemd.getAAInterface());
            entityDescr.getRoleDescriptors().add(aaDescr);
        }
        if (bemd.getSPInterface() != null) {
            spDescr = mapToSPDescriptor(bemd.getSPInterface());
            entityDescr.getRoleDescriptors().add(spDescr);
        }
        if (bemd.getCAInterface() != null) {
            caDescr = mapToCADescriptor(bemd.getCAInterface());
            entityDescr.getRoleDescriptors().add(caDescr);
        }

        //Build up organization part
        Organization org1 = mapToOrganization(bemd.getOrganisation(), bemd.getHLPatterns());
        // mapToOrganization dereferences both the Organisation and the HLPattern list without
        // checks, so either one being null throws here.
        entityDescr.setOrganization(org1);

        //Add contacts
        ContactPerson contactPers;
        // At most one contact is attached, and only when present.
        if (bemd.getContact() != null) {
            contactPers = mapToContactPerson(bemd.getContact());
            entityDescr.getContactPersons().add(contactPers);
        }



        return entityDescr;

    }

    /**
     * Advertises the Shibboleth 1.0 protocol with exactly one SingleSignOnService at the contact
     * URL. Each EGAttribute becomes a SAML Attribute carrying one AttributeValue per string, in
     * list order. For example, an attribute with values "a" and "b" yields one Attribute with two
     * AttributeValue children.
     */
    public IDPSSODescriptor mapToIDPDescriptor(IDPInterface idpInterf) {
        IDPSSODescriptorBuilder idpbuilder = (IDPSSODescriptorBuilder) builderFactory
                .getBuilder(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
        IDPSSODescriptor idpDescr = idpbuilder.buildObject();
        idpDescr.addSupportedProtocol("urn:mace:shibboleth:1.0");
        idpDescr.setID(idpInterf.getId());

        //Build single sign on service
        SingleSignOnServiceBuilder ssobuilder = (SingleSignOnServiceBuilder) builderFactory
                .getBuilder(SingleSignOnService.DEFAULT_ELEMENT_NAME);
        SingleSignOnService ssoServ = ssobuilder.buildObject();
        ssoServ.setLocation(idpInterf.getContactURL());
        ssoServ.setBinding("urn:mace:shibboleth:1.0:profiles:AuthnRequest");
        idpDescr.getSingleSignOnServices().add(ssoServ);

        // Attributes are attached directly to the IDP descriptor, each with its name but no
        // NameFormat.
        for (EGAttribute egattr : idpInterf.getAttributes()) {
            AttributeBuilder atbuilder = (AttributeBuilder) builderFactory
                    .getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
            Attribute attribute = atbuilder.buildObject();
            attribute.setName(egattr.getName());

            List<XMLObject> attributeValues = attribute
                    .getAttributeValues();

            for (String value : egattr.getAttrValues()) {
				// The builder is fetched from Configuration rather than from the static field.
				// Both read the same global factory, so either works once the constructor has run.
				XSAnyBuilder xsAnyBuilder = (XSAnyBuilder) Configuration
						.getBuilderFactory().getBuilder(XSAny.TYPE_NAME);
				// The element name is AttributeValue while the schema type passed is XSAny's type
				// name; the string becomes plain text content with no typed conversion.
				XSAny attributeValue = xsAnyBuilder.buildObject(
						AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
				attributeValue.setTextContent(value);

                attributeValues.add(attributeValue);
            }

            idpDescr.getAttributes().add(attribute);

        }

        return idpDescr;
    }

    /**
     * Mirrors mapToIDPDescriptor, but the single endpoint is an AttributeService bound to SAML 1.0
     * SOAP instead of a SingleSignOnService. The attributes are built the same way, one
     * AttributeValue per string.
     */
    public AttributeAuthorityDescriptor mapToAADescriptor(AAInterface aaInterf) {
        AttributeAuthorityDescriptorBuilder aadbuilder = (AttributeAuthorityDescriptorBuilder) builderFactory
                .getBuilder(AttributeAuthorityDescriptor.DEFAULT_ELEMENT_NAME);
        AttributeAuthorityDescriptor aaDescr = aadbuilder.buildObject();
        aaDescr.addSupportedProtocol("urn:mace:shibboleth:1.0");
        aaDescr.setID(aaInterf.getId());

        //Build attribute service
        AttributeServiceBuilder asbuilder = (AttributeServiceBuilder) builderFactory
                .getBuilder(AttributeService.DEFAULT_ELEMENT_NAME);
        AttributeService attrServ = asbuilder.buildObject();
        attrServ.setLocation(aaInterf.getContactURL());
        attrServ.setBinding("urn:oasis:names:tc:SAML:1.0:bindings:SOAP-binding");
        aaDescr.getAttributeServices().add(attrServ);

        for (EGAttribute egattr : aaInterf.getAttributes()) {
            AttributeBuilder atbuilder = (AttributeBuilder) builderFactory
                    .getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
            Attribute attribute = atbuilder.buildObject();
            attribute.setName(egattr.getName());

            List<XMLObject> attributeValues = attribute
                    .getAttributeValues();

            for (String value : egattr.getAttrValues()) {
				XSAnyBuilder xsAnyBuilder = (XSAnyBuilder) Configuration
						.getBuilderFactory().getBuilder(XSAny.TYPE_NAME);
				XSAny attributeValue = xsAnyBuilder.buildObject(
						AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
				attributeValue.setTextContent(value);

                attributeValues.add(attributeValue);
            }

            aaDescr.getAttributes().add(attribute);

        }

        return aaDescr;
    }

    /**
     * The SP gets one AssertionConsumerService with index 0 using the SAML 1.0 browser-POST
     * profile. An AttributeConsumingService is added only when required attributes exist.
     */
    public SPSSODescriptor mapToSPDescriptor(SPInterface spInterf) {
        SPSSODescriptorBuilder spbuilder = (SPSSODescriptorBuilder) builderFactory
                .getBuilder(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
        SPSSODescriptor spDescr = spbuilder.buildObject();
        spDescr.addSupportedProtocol("urn:mace:shibboleth:1.0");
        //For SP, the name is used as ID
        spDescr.setID(spInterf.getName());

        //Build AssertionConsumerService for the SP
        AssertionConsumerServiceBuilder acbuilder = (AssertionConsumerServiceBuilder) builderFactory
                .getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
        AssertionConsumerService assertionConsServ = acbuilder.buildObject();
        // Index 0 is used because this is the only assertion consumer endpoint written.
        assertionConsServ.setIndex(0);
        assertionConsServ.setLocation(spInterf.getContactURL());
        assertionConsServ.setBinding("urn:oasis:names:tc:SAML:1.0:profiles:browser-post");
        spDescr.getAssertionConsumerServices().add(assertionConsServ);


        //Build Attribute Consuming Service only if at least 1 attribute is required
        if (!spInterf.getRequiredAttributes().isEmpty()) {
            // For example, two required attributes produce one service at index 0, named after the
            // SP in English, with two RequestedAttribute children, both marked isRequired=true.
            AttributeConsumingServiceBuilder attrConsBuilder = (AttributeConsumingServiceBuilder) builderFactory
                    .getBuilder(AttributeConsumingService.DEFAULT_ELEMENT_NAME);
            AttributeConsumingService attrConsServ = attrConsBuilder.buildObject();
            //Set Service Name
            ServiceNameBuilder snbuilder = (ServiceNameBuilder) builderFactory
                    .getBuilder(ServiceName.DEFAULT_ELEMENT_NAME);
            ServiceName servName = snbuilder.buildObject();
            servName.setName(new LocalizedString(spInterf.getName(), "en"));
            attrConsServ.getNames().add(servName);

            // Also index 0, since at most one AttributeConsumingService is written per SP.
            attrConsServ.setIndex(0);

            for (EGAttribute egattr : spInterf.getRequiredAttributes()) {
                RequestedAttributeBuilder reqAtBuilder = (RequestedAttributeBuilder) builderFactory
                        .getBuilder(RequestedAttribute.DEFAULT_ELEMENT_NAME);
                RequestedAttribute attribute = reqAtBuilder.buildObject();
                attribute.setName(egattr.getName());
                attribute.setIsRequired(true);

                List<XMLObject> attributeValues = attribute
                        .getAttributeValues();

                // Any listed values are written under the requested attribute in the same xs:any
                // form used for IDP and AA attributes.
                for (String value : egattr.getAttrValues()) {
					XSAnyBuilder xsAnyBuilder = (XSAnyBuilder) Configuration
							.getBuilderFactory().getBuilder(XSAny.TYPE_NAME);
					XSAny attributeValue = xsAnyBuilder.buildObject(
							AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
					attributeValue.setTextContent(value);

                    attributeValues.add(attributeValue);
                }

                attrConsServ.getRequestAttributes().add(attribute);
            }
            spDescr.getAttributeConsumingServices().add(attrConsServ);
        }
        return spDescr;

    }

    /**
     * Builds the custom online CA role. Its builder exists only because the constructor registered
     * OnlineCADescriptorType.TYPE_NAME. The descriptor advertises both the edugain and Shibboleth
     * 1.0 protocols, and the CA name is used both as the XML ID and as the service name.
     */
    public OnlineCADescriptorType mapToCADescriptor(CAInterface caInterf) {
        OnlineCADescriptorTypeBuilder cadbuilder = (OnlineCADescriptorTypeBuilder) builderFactory
                .getBuilder(OnlineCADescriptorType.TYPE_NAME);
        OnlineCADescriptorType caDescr = cadbuilder.buildObject();
        caDescr.addSupportedProtocol("urn:geant:edugain:protocol:1.0");
        caDescr.addSupportedProtocol("urn:mace:shibboleth:1.0");
        //For CA, the name is used as ID
        caDescr.setID(caInterf.getName());

        //Build online CA service
        OnlineCAServiceBuilder casbuilder = (OnlineCAServiceBuilder) builderFactory
                .getBuilder(OnlineCAService.DEFAULT_ELEMENT_NAME);
        OnlineCAService caServ = casbuilder.buildObject();
        //Set service name
        ServiceNameBuilder snbuilder = (ServiceNameBuilder) builderFactory
                .getBuilder(ServiceName.DEFAULT_ELEMENT_NAME);
        ServiceName servName = snbuilder.buildObject();
        servName.setName(new LocalizedString(caInterf.getName(), "en"));
        caServ.setName(servName);
        //Set service description, if it's known
        if (caInterf.getDescription() != null) {
            ServiceDescriptionBuilder sdbuilder = (ServiceDescriptionBuilder) builderFactory
                    .getBuilder(ServiceDescription.DEFAULT_ELEMENT_NAME);
            ServiceDescription servDescr = sdbuilder.buildObject();
            servDescr.setDescription(new LocalizedString(caInterf.getDescription(), "en"));
            caServ.setDescription(servDescr);
        }
        //Set location
        caServ.setLocation(caInterf.getContactURL());

        // Exactly one online CA service is attached per CA interface.
        caDescr.getOnlineCAServices().add(caServ);
        return caDescr;
    }


    /**
     * Name, display name and URL are each written once with language "en", taken straight from the
     * Organisation. Each HLPattern becomes an egmd:HLPattern child of md:Extensions, with Type and
     * MatchingAlgo attributes and the pattern value as text. For example, two patterns yield one
     * Extensions element with two HLPattern children, in list order.
     */
    public Organization mapToOrganization(Organisation org1, ArrayList<HLPattern> hlPatterns) {
        OrganizationBuilder orgbuilder = (OrganizationBuilder) builderFactory
                .getBuilder(Organization.DEFAULT_ELEMENT_NAME);
        Organization organization = orgbuilder.buildObject();

        OrganizationNameBuilder orgnamebuilder = (OrganizationNameBuilder) builderFactory
                .getBuilder(OrganizationName.DEFAULT_ELEMENT_NAME);
        OrganizationName orgName = orgnamebuilder.buildObject();
        orgName.setName(new LocalizedString(org1.getName(), "en"));
        organization.getOrganizationNames().add(orgName);

        OrganizationDisplayNameBuilder orgdispnamebuilder = (OrganizationDisplayNameBuilder) builderFactory
                .getBuilder(OrganizationDisplayName.DEFAULT_ELEMENT_NAME);
        OrganizationDisplayName orgDispName = orgdispnamebuilder.buildObject();
        orgDispName.setName(new LocalizedString(org1.getDisplayName(), "en"));
        organization.getDisplayNames().add(orgDispName);

        OrganizationURLBuilder orgurlbuilder = (OrganizationURLBuilder) builderFactory
                .getBuilder(OrganizationURL.DEFAULT_ELEMENT_NAME);
        OrganizationURL orgUrl = orgurlbuilder.buildObject();
        orgUrl.setURL(new LocalizedString(org1.getUrl(), "en"));
        organization.getURLs().add(orgUrl);

        //Treatment of HLPattern extensions
        QName extQName = new QName("urn:oasis:names:tc:SAML:2.0:metadata", "Extensions", "md");
        // The Extensions object is built even when there are no patterns; whether it is attached
        // is decided after the loop.
        ExtensionsBuilder extBuilder = (ExtensionsBuilder)builderFactory.getBuilder(extQName);
        Extensions extensions = extBuilder.buildObject(extQName);

        // hlPatterns must not be null.
        for (HLPattern hlPattern : hlPatterns) {
            // No specific provider is registered for HLPattern, so the configuration's default
            // provider builder creates the element.
            XMLObjectBuilder defbuilder = builderFactory.getBuilder(Configuration.getDefaultProviderQName());

            QName extChildQName = new QName("urn:geant:edugain:metadata", "HLPattern", "egmd");
            // The casts here, and to XSAny a few lines below, require the default builder to
            // return an XSAny that also accepts unknown attributes; otherwise this throws
            // ClassCastException.
            AttributeExtensibleXMLObject extension = (AttributeExtensibleXMLObject)defbuilder.buildObject(extChildQName);

            QName typeQName = new QName("urn:geant:edugain:metadata","Type","egmd");
            // Unknown attributes live in a map keyed by QName, so each key holds one value and
            // putting the same QName again replaces the earlier value.
            extension.getUnknownAttributes().put(typeQName, hlPattern.getHlType());
            QName matchAlgoQName = new QName("urn:geant:edugain:metadata","MatchingAlgo","egmd");
            extension.getUnknownAttributes().put(matchAlgoQName, hlPattern.getMatchingAlgo());
            ((XSAny) extension).setTextContent(hlPattern.getValue());

            // Patterns are added as unknown children, which is how Extensions holds elements from
            // other namespaces.
            extensions.getUnknownXMLObjects().add(extension);
        }

        // Extensions is set only when it holds an HLPattern: an empty md:Extensions is not schema-valid.
        if (!hlPatterns.isEmpty()) organization.setExtensions(extensions);

        return organization;
    }


    /**
     * Every contact is typed TECHNICAL. Given name and surname are always attached, even when
     * their values are null, while email and telephone are attached only when present. For
     * example, a contact with no email and telephone "123" gets one TelephoneNumber and no
     * EmailAddress.
     */
    public ContactPerson mapToContactPerson(Contact contact) {
        ContactPersonBuilder contbuilder = (ContactPersonBuilder) builderFactory
                .getBuilder(ContactPerson.DEFAULT_ELEMENT_NAME);
        ContactPerson contactPers = contbuilder.buildObject();
        contactPers.setType(ContactPersonTypeEnumeration.TECHNICAL);

        GivenNameBuilder namebuilder = (GivenNameBuilder) builderFactory
                .getBuilder(GivenName.DEFAULT_ELEMENT_NAME);
        GivenName name = namebuilder.buildObject();
        name.setName(contact.getName());
        contactPers.setGivenName(name);

        SurNameBuilder surnamebuilder = (SurNameBuilder) builderFactory
                .getBuilder(SurName.DEFAULT_ELEMENT_NAME);
        SurName surname = surnamebuilder.buildObject();
        surname.setName(contact.getSurname());
        contactPers.setSurName(surname);

        EmailAddressBuilder emailbuilder = (EmailAddressBuilder) builderFactory
                .getBuilder(EmailAddress.DEFAULT_ELEMENT_NAME);
        EmailAddress email = emailbuilder.buildObject();
        email.setAddress(contact.getEmail());
        // The EmailAddress object is built in every case, but it is only attached to the contact
        // when an address exists.
        if (contact.getEmail() != null) contactPers.getEmailAddresses().add(email);

        TelephoneNumberBuilder telnobuilder = (TelephoneNumberBuilder) builderFactory
                .getBuilder(TelephoneNumber.DEFAULT_ELEMENT_NAME);
        TelephoneNumber telnumber = telnobuilder.buildObject();
        telnumber.setNumber(contact.getTelNumber());
        // Same pattern as the email: a null number leaves the built TelephoneNumber unattached.
        if (contact.getTelNumber() != null) contactPers.getTelephoneNumbers().add(telnumber);

        return contactPers;
    }

    /**
     * Serializes the Element returned by a marshall method into an XML string. A null result from
     * a failed marshall should be checked before this call.
     */
    public String mapToXMLString(Element root) {
        return XMLHelper.nodeToString(root);
    }

}
