package net.melrotec.edugain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import net.melrotec.edugain.base.Configurator;
import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.metadata.FederationMetaData;
import net.melrotec.edugain.meta.metadata.HomeLocator;
import net.melrotec.edugain.meta.publish.MetaDataPublisher;
import net.melrotec.edugain.meta.query.MetaDataRequester;
import net.melrotec.edugain.meta.query.MetaQueryException;
import net.melrotec.edugain.meta.rest.RESTClientImpl;
import net.melrotec.edugain.standin.MetaDataService;
import net.melrotec.edugain.validation.SAMLSigner;
import net.melrotec.edugain.validation.ValidationException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 6: metadata published to, looked up, searched and deleted from the metadata service
 * stand-in, through MetaDataPublisher, MetaDataRequester and RESTClientImpl; answers signed by the
 * federation's component and checked by eduGAINComponentID.
 */
public class MetaDataServiceTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String FED = "urn:geant:edugain:component:fedA";

    static List<String> names(List<BEMetaData> list) {
        List<String> names = new ArrayList<String>();
        for (BEMetaData be : list) {
            names.add(be.getComponentID());
        }
        return names;
    }

    @Test
    public void publishLookUpSearchAndDelete() throws Exception {
        TestPki pki = new TestPki(tmp.getRoot(), "Test CA");
        Properties fedA = pki.component("fedA", FED);
        Properties fedB = pki.component("fedB", "urn:geant:edugain:component:fedB");
        Configurator.getInstance(fedA);
        MetaDataService mds = new MetaDataService(0, "/mds", new SAMLSigner(fedA));
        MetaDataService foreign = new MetaDataService(0, "/mds", new SAMLSigner(fedB));
        Configurator.getInstance(fedA);
        try {
            URL base = mds.getBaseUrl();
            BEMetaData home = MetaDataTest.entity(FED + ":home", "home");
            home.getOrganisation().setDisplayName("Università di Home – Ateneo");
            BEMetaData other = MetaDataTest.entity(FED + ":other", "other");
            BEMetaData third = MetaDataTest.entity(FED + ":third", "third");
            MetaDataPublisher publisher = new MetaDataPublisher();
            publisher.bePublish(base, "fedA", "home", home);
            publisher.fppPublish(base, "fedA", "fpp", new ArrayList<BEMetaData>(Arrays.asList(other, third)));

            MetaDataRequester requester = new MetaDataRequester();
            BEMetaData got = requester.getBEMetaData(requester.getXMLMetaData(new URL(base + "/fedA/home"), "md:EntityDescriptor"));
            MetaDataTest.assertSame(home, got);
            FederationMetaData fed = requester.getFedMetaData(requester.getXMLMetaData(new URL(base + "/fedA"), "md:EntitiesDescriptor"));
            assertEquals(Arrays.asList(FED + ":home", FED + ":other", FED + ":third"), names(fed.getBeMetaDataList()));

            RESTClientImpl rest = new RESTClientImpl(base);
            assertEquals(3, rest.lookupMetaData().size());
            assertEquals(3, rest.lookupMetaData("fedA").size());
            MetaDataTest.assertSame(other, rest.lookupMetaData("fedA", "other"));
            ArrayList<HomeLocator> locators = new ArrayList<HomeLocator>(Arrays.asList(new HomeLocator("domain", "www.third.example")));
            assertEquals(Arrays.asList(FED + ":third"), names(rest.searchMetaData(locators)));
            assertEquals(Arrays.asList(FED + ":third"), names(rest.searchMetaData("fedA", locators)));
            try {
                rest.searchMetaData("fedA", new ArrayList<HomeLocator>(Arrays.asList(new HomeLocator("domain", "nowhere.example"))));
                fail("a search that matches nothing found entities");
            } catch (MetaQueryException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("404"));
            }
            BEMetaData fourth = MetaDataTest.entity(FED + ":fourth", "fourth");
            rest.publishMetaData("fedA", "fourth", fourth);
            MetaDataTest.assertSame(fourth, rest.lookupMetaData("fedA", "fourth"));

            // the answers of a signer of another federation are refused
            publisher.bePublish(foreign.getBaseUrl(), "fedA", "home", home);
            try {
                rest.lookupMetaData(foreign.getBaseUrl(), "fedA", "home");
                fail("metadata of fedA signed by fedB accepted");
            } catch (ValidationException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("not a component of federation fedA"));
            }

            publisher.beDelete(base, "fedA", "home");
            assertEquals(3, rest.lookupMetaData("fedA").size());
            try {
                rest.lookupMetaData("fedA", "home");
                fail("deleted entity found");
            } catch (MetaQueryException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("404"));
            }
            publisher.fppDelete(base, "fedA");
            assertEquals(0, rest.lookupMetaData().size());
        } finally {
            mds.stop();
            foreign.stop();
        }
    }
}
