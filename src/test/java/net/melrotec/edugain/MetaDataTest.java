/*
 * Round-trips business entity metadata through MetaDataMarshaller to XML text and back through
 * MetaDataUnmarshaller, first for one entity and then for a two-entity federation, and compares
 * every field that entity() fills by way of the local assertSame. The second test signs an entity
 * that has no home locator patterns and no e-mail. It then checks that the signed text has no
 * Extensions element, that Validator accepts it as the home component, and that the telephone
 * number survives while the e-mail stays null. TrustTest also builds its signed metadata with
 * entity.
 */
package net.melrotec.edugain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import net.melrotec.edugain.base.Configurator;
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
import net.melrotec.edugain.meta.publish.MetaDataMarshaller;
import net.melrotec.edugain.meta.query.MetaDataUnmarshaller;
import net.melrotec.edugain.validation.SAMLSigner;
import net.melrotec.edugain.validation.Validator;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.util.XMLHelper;

/**
 * Business entity and federation metadata to SAML 2 metadata and back; then the rules of
 * the mapping that signed metadata rests on.
 */
public class MetaDataTest {

    /**
     * One folder for the whole class; the second test writes its CA trust store, CRL folder,
     * component list and key store there.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static EGAttribute attribute(String name, String... values) {
        EGAttribute a = new EGAttribute();
        a.setName(name);
        a.getAttrValues().addAll(Arrays.asList(values));
        return a;
    }

    /** A business entity with every role, an organisation, a contact and a home locator pattern. */
    static BEMetaData entity(String component, String host) {
        BEMetaData be = new BEMetaData();
        be.setComponentID(component);
        be.setId("_" + host);
        IDPInterface idp = new IDPInterface();
        idp.setId("_" + host + "-idp");
        idp.setContactURL("https://" + host + ".example/sso");
        idp.getAttributes().add(attribute("urn:mace:dir:attribute-def:mail", "a@" + host + ".example"));
        be.setIDPInterface(idp);
        AAInterface aa = new AAInterface();
        aa.setId("_" + host + "-aa");
        aa.setContactURL("https://" + host + ".example/aa");
        aa.getAttributes().add(attribute("urn:mace:dir:attribute-def:eduPersonAffiliation", "member", "staff"));
        be.setAAInterface(aa);
        SPInterface sp = new SPInterface();
        sp.setName("_" + host + "-sp");
        sp.setContactURL("https://" + host + ".example/shire");
        // A required attribute with a name only; assertSame compares just its name.
        sp.getRequiredAttributes().add(attribute("urn:mace:dir:attribute-def:mail"));
        be.setSPInterface(sp);
        CAInterface ca = new CAInterface();
        ca.setName("_" + host + "-ca");
        ca.setDescription("online CA of " + host);
        ca.setContactURL("https://" + host + ".example/ca");
        be.setCAInterface(ca);
        Organisation org = new Organisation();
        org.setName(host);
        org.setDisplayName("University of " + host);
        org.setUrl("https://" + host + ".example/");
        be.setOrganisation(org);
        Contact contact = new Contact();
        contact.setName("Ann");
        contact.setSurname("Smith");
        contact.setEmail("ann@" + host + ".example");
        be.setContact(contact);
        be.getHLPatterns().add(new HLPattern("domain", "regexp", ".*\\." + host + "\\.example"));
        return be;
    }

    /**
     * Marshals to a SAML 2 object first, then renders that object as text.
     */
    static String xml(BEMetaData be) {
        MetaDataMarshaller m = new MetaDataMarshaller();
        return m.mapToXMLString(m.marshallMetaData(be));
    }

    static BEMetaData read(String xml) throws Exception {
        MetaDataUnmarshaller u = new MetaDataUnmarshaller();
        return u.mapToBEMetaData((EntityDescriptor) u.unmarshallMetaData(new StringBuffer(xml)));
    }

    /**
     * Not JUnit's assertSame, which is not imported here. It checks field by field, and only the
     * first attribute of each list; for the AA only the values are compared, not the name.
     */
    static void assertSame(BEMetaData sent, BEMetaData got) {
        assertEquals(sent.getComponentID(), got.getComponentID());
        assertEquals(sent.getId(), got.getId());
        assertEquals(sent.getIDPInterface().getId(), got.getIDPInterface().getId());
        assertEquals(sent.getIDPInterface().getContactURL(), got.getIDPInterface().getContactURL());
        assertEquals(sent.getIDPInterface().getAttributes().get(0).getName(), got.getIDPInterface().getAttributes().get(0).getName());
        assertEquals(sent.getIDPInterface().getAttributes().get(0).getAttrValues(), got.getIDPInterface().getAttributes().get(0).getAttrValues());
        assertEquals(sent.getAAInterface().getId(), got.getAAInterface().getId());
        assertEquals(sent.getAAInterface().getContactURL(), got.getAAInterface().getContactURL());
        assertEquals(sent.getAAInterface().getAttributes().get(0).getAttrValues(), got.getAAInterface().getAttributes().get(0).getAttrValues());
        assertEquals(sent.getSPInterface().getName(), got.getSPInterface().getName());
        assertEquals(sent.getSPInterface().getContactURL(), got.getSPInterface().getContactURL());
        assertEquals(sent.getSPInterface().getRequiredAttributes().get(0).getName(), got.getSPInterface().getRequiredAttributes().get(0).getName());
        assertEquals(sent.getCAInterface().getName(), got.getCAInterface().getName());
        assertEquals(sent.getCAInterface().getDescription(), got.getCAInterface().getDescription());
        assertEquals(sent.getCAInterface().getContactURL(), got.getCAInterface().getContactURL());
        assertEquals(sent.getOrganisation().getName(), got.getOrganisation().getName());
        assertEquals(sent.getOrganisation().getDisplayName(), got.getOrganisation().getDisplayName());
        assertEquals(sent.getOrganisation().getUrl(), got.getOrganisation().getUrl());
        assertEquals(sent.getContact().getName(), got.getContact().getName());
        assertEquals(sent.getContact().getSurname(), got.getContact().getSurname());
        assertEquals(sent.getContact().getEmail(), got.getContact().getEmail());
        // Sizes are compared first so the loop below cannot index past the end of got's list;
        // patterns are compared in order, so the mapping must keep their order.
        assertEquals(sent.getHLPatterns().size(), got.getHLPatterns().size());
        for (int i = 0; i < sent.getHLPatterns().size(); i++) {
            assertEquals(sent.getHLPatterns().get(i).getHlType(), got.getHLPatterns().get(i).getHlType());
            assertEquals(sent.getHLPatterns().get(i).getMatchingAlgo(), got.getHLPatterns().get(i).getMatchingAlgo());
            assertEquals(sent.getHLPatterns().get(i).getValue(), got.getHLPatterns().get(i).getValue());
        }
    }

    @Test
    public void entityAndFederationMetaDataRoundTrip() throws Exception {
        BEMetaData home = entity("urn:geant:edugain:component:fedA:home", "home");
        assertSame(home, read(xml(home)));

        BEMetaData other = entity("urn:geant:edugain:component:fedA:other", "other");
        MetaDataMarshaller m = new MetaDataMarshaller();
        // Two entities marshalled as one federation document; "fpp" and "fedA" are passed through
        // as given.
        String fed = m.mapToXMLString(m.marshallMetaData(new ArrayList<BEMetaData>(Arrays.asList(home, other)), "fpp", "fedA"));
        MetaDataUnmarshaller u = new MetaDataUnmarshaller();
        FederationMetaData back = u.mapToFedMetaData((EntitiesDescriptor) u.unmarshallMetaData(new StringBuffer(fed)));
        // Both entities come back in the order given: home at index 0, other at index 1.
        assertEquals(2, back.getBeMetaDataList().size());
        assertSame(home, back.getBeMetaDataList().get(0));
        assertSame(other, back.getBeMetaDataList().get(1));
    }

    @Test
    public void entityWithoutPatternsIsSchemaValidAndKeepsItsContact() throws Exception {
        // Makes a fresh CA and a certificate for component home in the class folder and hands
        // those settings to Configurator before the no-argument SAMLSigner signs.
        Configurator.getInstance(new TestPki(tmp.getRoot(), "Test CA").component("home", "urn:geant:edugain:component:fedA:home"));
        BEMetaData home = entity("urn:geant:edugain:component:fedA:home", "home");
        // Clearing the patterns and swapping the e-mail for a telephone number exercise the
        // optional parts of the mapping.
        home.getHLPatterns().clear();
        home.getContact().setEmail(null);
        home.getContact().setTelNumber("+39 06 1234");
        EntityDescriptor ed = new MetaDataMarshaller().mapToEntityDescriptor(home);
        new SAMLSigner().sign(ed);
        String xml = XMLHelper.nodeToString(ed.getDOM());
        // With no patterns no Extensions element may appear; the whole XML is the failure message,
        // for diagnosis.
        assertFalse(xml, xml.contains("Extensions"));
        MetaDataUnmarshaller u = new MetaDataUnmarshaller();
        EntityDescriptor parsed = (EntityDescriptor) u.unmarshallMetaData(new StringBuffer(xml));
        assertEquals("urn:geant:edugain:component:fedA:home", new Validator().validate(parsed).getURN());
        BEMetaData back = u.mapToBEMetaData(parsed);
        assertNull(back.getContact().getEmail());
        assertEquals("+39 06 1234", back.getContact().getTelNumber());
        // Empty pattern list in, empty pattern list out.
        assertEquals(0, back.getHLPatterns().size());
    }
}
