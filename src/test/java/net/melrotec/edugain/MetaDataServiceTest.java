/*
 * Runs metadata services on ports the system picks, each signing its answers with one federation
 * component's settings made by TestPki, and drives them through the publishing and query clients.
 * The first test publishes a single entity and a group, reads them back through MetaDataRequester
 * and RESTClientImpl, searches by home locator, checks that answers signed by another federation's
 * component are refused, and deletes everything. The second publishes from a reformatted file and
 * with characters that need escaping, then checks that refusals and an unreachable service each
 * raise an exception. Services are stopped in finally so their ports are released.
 */
package net.melrotec.edugain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import net.melrotec.edugain.base.Configurator;
import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.metadata.FederationMetaData;
import net.melrotec.edugain.meta.metadata.HomeLocator;
import net.melrotec.edugain.meta.publish.MetaDataMarshaller;
import net.melrotec.edugain.meta.publish.MetaDataPublisher;
import net.melrotec.edugain.meta.publish.MetaPublishException;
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
 * Metadata published to, looked up, searched and deleted from the metadata service
 * stand-in, through MetaDataPublisher, MetaDataRequester and RESTClientImpl; answers signed by the
 * federation's component and checked by eduGAINComponentID.
 */
public class MetaDataServiceTest {

    /**
     * Holds the generated component settings and the published file.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Component id of federation fedA; entity ids are this plus a colon and a name.
     */
    static final String FED = "urn:geant:edugain:component:fedA";

    /**
     * Entity ids of a list in its order, for comparison with the expected lists.
     */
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
        // Port 0 lets each service pick a free port; mds signs with fedA's component, foreign with
        // fedB's.
        MetaDataService mds = new MetaDataService(0, "/mds", new SAMLSigner(fedA));
        MetaDataService foreign = new MetaDataService(0, "/mds", new SAMLSigner(fedB));
        Configurator.getInstance(fedA);
        try {
            URL base = mds.getBaseUrl();
            BEMetaData home = MetaDataTest.entity(FED + ":home", "home");
            // Accented letters and a dash outside ASCII check that the display name survives
            // encoding both ways.
            home.getOrganisation().setDisplayName("Università di Home – Ateneo");
            BEMetaData other = MetaDataTest.entity(FED + ":other", "other");
            BEMetaData third = MetaDataTest.entity(FED + ":third", "third");
            MetaDataPublisher publisher = new MetaDataPublisher();
            publisher.bePublish(base, "fedA", "home", home);
            // The group publish adds other and third next to home, so fedA lists three entities in
            // that order.
            publisher.fppPublish(base, "fedA", "fpp", new ArrayList<BEMetaData>(Arrays.asList(other, third)));

            MetaDataRequester requester = new MetaDataRequester();
            BEMetaData got = requester.getBEMetaData(requester.getXMLMetaData(new URL(base + "/fedA/home"), "md:EntityDescriptor"));
            MetaDataTest.assertSame(home, got);
            FederationMetaData fed = requester.getFedMetaData(requester.getXMLMetaData(new URL(base + "/fedA"), "md:EntitiesDescriptor"));
            assertEquals(Arrays.asList(FED + ":home", FED + ":other", FED + ":third"), names(fed.getBeMetaDataList()));

            RESTClientImpl rest = new RESTClientImpl(base);
            // fedA's three entities are found both without a federation and with it.
            assertEquals(3, rest.lookupMetaData().size());
            assertEquals(3, rest.lookupMetaData("fedA").size());
            MetaDataTest.assertSame(other, rest.lookupMetaData("fedA", "other"));
            ArrayList<HomeLocator> locators = new ArrayList<HomeLocator>(Arrays.asList(new HomeLocator("domain", "www.third.example")));
            assertEquals(Arrays.asList(FED + ":third"), names(rest.searchMetaData(locators)));
            assertEquals(Arrays.asList(FED + ":third"), names(rest.searchMetaData("fedA", locators)));
            // A search that matches nothing comes back as MetaQueryException carrying the HTTP
            // 404.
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
            // After home is deleted, fedA still holds other, third and fourth.
            assertEquals(3, rest.lookupMetaData("fedA").size());
            try {
                rest.lookupMetaData("fedA", "home");
                fail("deleted entity found");
            } catch (MetaQueryException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("404"));
            }
            // Once the group is deleted, no entity remains on mds.
            publisher.fppDelete(base, "fedA");
            assertEquals(0, rest.lookupMetaData().size());
        } finally {
            mds.stop();
            foreign.stop();
        }
    }

    /**
     * Passes only if step throws MetaPublishException; any other exception propagates and fails
     * the test.
     */
    static void fails(String what, MessagesTest.Decode step) throws Exception {
        try {
            step.run();
            fail(what + " failed silently");
        } catch (MetaPublishException expected) {
        }
    }

    @Test
    public void publishFilesAndFailures() throws Exception {
        Properties fedA = new TestPki(tmp.newFolder(), "Test CA").component("fedA", FED);
        Configurator.getInstance(fedA);
        MetaDataService mds = new MetaDataService(0, "/mds", new SAMLSigner(fedA));
        // Started and stopped at once, leaving a URL where nothing listens.
        MetaDataService gone = new MetaDataService(0, "/mds", new SAMLSigner(fedA));
        gone.stop();
        try {
            URL base = mds.getBaseUrl();
            MetaDataPublisher publisher = new MetaDataPublisher();
            // a file with each element name on a line of its own, apart from its attributes
            BEMetaData home = MetaDataTest.entity(FED + ":home", "home");
            MetaDataMarshaller marshaller = new MetaDataMarshaller();
            File file = tmp.newFile("home.xml");
            // The regex moves each element's attributes onto the next line, e.g. <a:b c="d">
            // becomes <a:b, a newline, then c="d">, so the file publish must cope with multi-line
            // tags.
            Files.write(file.toPath(), marshaller.mapToXMLString(marshaller.marshallMetaData(home)).replaceAll("(<[\\w:]+) ", "$1\n").getBytes("UTF-8"));
            publisher.publishMetaDataFile(base + "/fedA/home", file.getPath());
            MetaDataTest.assertSame(home, new RESTClientImpl(base).lookupMetaData("fedA", "home"));
            // & and + must be escaped or encoded on the way so the name comes back unchanged.
            home.getOrganisation().setDisplayName("Home & Partners + Co");
            publisher.publishMetaData(new URL(base + "/fedA/home"), marshaller.mapToXMLString(marshaller.marshallMetaData(home)));
            MetaDataTest.assertSame(home, new RESTClientImpl(base).lookupMetaData("fedA", "home"));

            // refused by the service, or no service at all
            fails("refused publish", () -> publisher.publishMetaData(base + "/fedA/other", "<nothing/>"));
            fails("refused delete", () -> publisher.beDelete(base, "fedA", "nobody"));
            String down = gone.getBaseUrl() + "/fedA/home";
            // Each publish variant must report the missing service as MetaPublishException too.
            fails("publish to no service", () -> publisher.publishMetaData(down, "<nothing/>"));
            fails("file publish to no service", () -> publisher.publishMetaDataFile(down, file.getPath()));
            fails("URL publish to no service", () -> publisher.publishMetaData(new URL(down), "<nothing/>"));
            try {
                // A query to the stopped service must fail with MetaQueryException naming a
                // connection error.
                new MetaDataRequester().getXMLMetaData(new URL(gone.getBaseUrl() + "/fedA"), "md:EntitiesDescriptor");
                fail("query of a service that is down answered");
            } catch (MetaQueryException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("MDS connection error"));
            }
        } finally {
            mds.stop();
        }
    }
}
