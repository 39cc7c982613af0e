/*
 * Serves the Hades measurements CSV from a HadesMeasurementArchive on the port that start(0)
 * returns. It then calls IPPMServicesTest.queryIPPM with the archive URL, a request file under
 * client/data/ippm and a response path, and reads each response back as UTF-8 text. A request file
 * that does not exist makes queryIPPM return false.
 */
package org.branono.perfsonarui.test.ippm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import hades.ma.HadesMeasurementArchive;

/**
 * IPPMServicesTest's queries (client/data/ippm) against the Hades archive stand-in on a free
 * loopback port: each answer is written to its response file.
 */
public class IPPMServicesJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HadesMeasurementArchive archive;
	private String url;

	@Before
	public void setUp() throws Exception {
		// The CSV path is relative, so it is resolved against the working directory of the test
		// run.
		archive = new HadesMeasurementArchive(new File("stubs/hades-measurements.csv"));
		url = "http://127.0.0.1:" + archive.start(0) + "/services/MA/HADES/GEANT";
	}

	@After
	public void tearDown() {
		archive.stop();
	}

	private String query(String request) throws Exception {
		// Each request gets its own response file, named after it, inside the temporary folder.
		File response = new File(folder.getRoot(), "response/" + request);
		assertTrue(new IPPMServicesTest().queryIPPM(new String[] { url, "client/data/ippm/" + request, response.getPath() }));
		return new String(Files.readAllBytes(response.toPath()), "UTF-8");
	}

	@Test
	public void queries() throws Exception {
		String keys = query("KeyRequest.xml");
		assertTrue(keys, keys.contains("MetadataKeyResponse") && keys.contains("value=\"Frankfurt_GEANT\""));
		String data = query("owamp-ind-req.xml");
		assertTrue(data, data.contains("metadataIdRef=\"meta4\"") && data.contains("med_delay=\"0.00880\""));
		// No response file is read for the missing request; only the false result is checked.
		assertFalse(new IPPMServicesTest().queryIPPM(new String[] { url, "client/data/ippm/missing.xml", folder.getRoot() + "/r" }));
	}
}
