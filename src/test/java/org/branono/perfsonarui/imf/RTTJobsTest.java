/*
 * Checks the RTT tab's round-trip estimate. setUp writes six delay rows to a temporary CSV, serves
 * them from a HadesMeasurementArchive on a port the system picks, and rewrites the host and port
 * of the tab's two endpoints to reach it. estimate types a source and destination into the panel,
 * runs the tab's data request action on the calling thread and passes its result to done. The
 * tests then read the panel's info labels and RTT field, and tearDown stops the archive.
 */
package org.branono.perfsonarui.imf;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import hades.ma.HadesMeasurementArchive;

/**
 * The RTT tab's job, headless, against the Hades archive stand-in on a free loopback port: the
 * delays of the last hour in both directions, and their sum.
 */
public class RTTJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HadesMeasurementArchive archive;
	private BranonoRTTModel tab;
	private IMFMainComponent panel;

	@Before
	public void setUp() throws Exception {
		File data = folder.newFile("measurements.csv");
		// Median delays are in seconds. The panel shows them times 1000: the -600 A to B median
		// 0.0120 becomes 12.0000. The -7200 row lies outside the last hour, and the C to A row has
		// no median.
		Files.write(data.toPath(), Arrays.asList("src,dst,mid,packetsize,timeValue,min_delay,med_delay,max_delay",
				"A,B,1,41,-1200,0.010,0.0125,0.020", "A,B,1,41,-600,0.010,0.0120,0.020", "B,A,2,41,-600,0.011,0.0111,0.012",
				"A,B,1,41,-7200,0.5,0.5,0.5", "A,C,3,41,-600,0.01,0.02,0.03", "C,A,4,41,-600,0.01,,0.03"));
		archive = new HadesMeasurementArchive(data);
		int port = archive.start(0);
		tab = new BranonoRTTModel();
		panel = tab.createMainComponent(null);
		assertEquals(2, tab.getEndpointList().size());
		// Only the host and port part is replaced, so path and other fields of each endpoint stay
		// as configured.
		for (MAEndpoint e : tab.getEndpointList()) {
			e.setEndpoint(e.getEndpoint().replace("hades-ma.example:8090", "127.0.0.1:" + port));
		}
	}

	@After
	public void tearDown() {
		archive.stop();
	}

	private void estimate(String src, String dst) {
		panel.sourceName.setText(src);
		panel.destinationName.setText(dst);
		BranonoRequestAction action = tab.getDataRequestAction();
		// run returns the result and done applies it to the panel, as a finished job would.
		action.done(action.run(null));
	}

	@Test
	public void estimateRTT() {
		estimate("A", "B");
		// Worked numbers: 0.0120 s gives 12.0 and 0.0111 s gives 11.1, and their sum 23.1 is both
		// shown and set as the RTT value.
		assertEquals("Src to Dst delay (12.0000); Dst to Src delay (11.1000)", panel.infoLabelLine1.getText());
		assertEquals("Total estimated RTT (23.1000)", panel.infoLabelLine2.getText());
		assertEquals(23.1, ((Number) panel.userRTT.getValue()).doubleValue(), 1e-9);
		// a new estimate starts again from the source
		estimate("B", "A");
		// Swapping source and destination swaps the two delays.
		assertEquals("Src to Dst delay (11.1000); Dst to Src delay (12.0000)", panel.infoLabelLine1.getText());
	}

	/** A direction without a median delay is told; the RTT stays. */
	@Test
	public void missingDirection() {
		estimate("A", "C");
		// The C to A row lacks a median delay, so no total is computed and the RTT field stays
		// null.
		assertEquals("No Dst to Src measurement available", panel.infoLabelLine2.getText());
		assertEquals(null, panel.userRTT.getValue());
	}
}
