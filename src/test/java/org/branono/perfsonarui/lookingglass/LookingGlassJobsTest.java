/*
 * Builds the Looking Glass tab without a window and points its web services model at a local
 * measurement point, started from a devices file written during setup. The tests then work the tab
 * through its widgets, found by walking the component tree: combo box 0 picks the measurement
 * point, box 1 the device and box 2 the command. Since all tests share the tab and its model, each
 * one reselects point 0 and clears the device list before it relies on it, and the test that adds
 * a second point removes it again. The last test reads an NMWG reply straight into
 * LookingGlassClientModel, with no server involved.
 */
package org.branono.perfsonarui.lookingglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;

import org.branono.perfsonarui.lookingglass.model.LGEndpoint;
import org.branono.perfsonarui.lookingglass.model.LookingGlassClientModel;
import org.branono.perfsonarui.lookingglass.model.WebservicesModel;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.ui.MainFrame;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import sshtelnet.mp.LookingGlassMeasurementPoint;

/**
 * The Looking Glass tab's jobs, headless, against the measurement-point stand-in on a free
 * loopback port. The tab's list of measurement points is static, so all tests share one tab.
 */
public class LookingGlassJobsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static LookingGlassMeasurementPoint mp;
	private static LookingGlassTab tab;
	private static JComponent window;
	private static LookingGlassMainPanel panel;
	private static List<JComboBox> boxes;

	@BeforeClass
	public static void setUp() throws Exception {
		File devices = folder.newFile("devices.txt");
		Files.write(devices.toPath(), Arrays.asList("# device|command|description|syntax|device command|output",
				"r1|ping|Pings|HOST|ping|PING $PARAMETERS@@@1 packets received", "r1|uptime|Uptime||show uptime|up 3 days",
				"r2|ping|Pings|HOST|ping|PING $PARAMETERS from r2"));
		mp = new LookingGlassMeasurementPoint(devices);
		// Port 0 lets the measurement point pick a free port, which start returns.
		int port = mp.start(0);
		tab = new LookingGlassTab();
		// The tab panel with its buttons is kept for the action test; the other tests search the
		// main panel only.
		window = MainFrame.createTabPanel(tab, null);
		panel = tab.getMainPanel();
		panel.getWebservicesModel().addMP(new Object[] { "MP", "http://localhost:" + port + "/sshtelnet" });
		// Tells the panel the model changed so the point combo box lists the new point.
		panel.fireStateChanged();
		// Found once and reused; the order of addition puts the point, device and command boxes at
		// indexes 0, 1 and 2.
		boxes = find(panel, JComboBox.class);
	}

	@AfterClass
	public static void tearDown() {
		mp.stop();
	}

	@Test
	public void tabOpensWithItsActions() {
		assertEquals("Looking Glass", tab.toString());
		List<String> buttons = new ArrayList<String>();
		for (AbstractButton b : find(window, AbstractButton.class)) {
			buttons.add(b.getText());
		}
		assertTrue(buttons.toString(), buttons.containsAll(Arrays.asList("Meta data request", "Refresh nodes", "Options", "Endpoints")));
	}

	@Test
	public void choosingTheMeasurementPointListsItsDevicesAndCommands() {
		// Choosing the point fills the device box and the command box for the first device, r1;
		// text field 1 shows the selected command's description, "Pings".
		boxes.get(0).setSelectedIndex(0);
		assertEquals("[r1, r2]", items(boxes.get(1)));
		assertEquals("[ping, uptime]", items(boxes.get(2)));
		assertEquals("Pings", find(panel, JTextField.class).get(1).getText());
	}

	@Test
	public void choosingADeviceAndACommandShowsTheCommand() {
		boxes.get(0).setSelectedIndex(0);
		// r2 offers only ping, so its command box holds one item; back on r1, uptime shows its
		// description, its empty syntax as "N/A" and its device command in fields 1 to 3.
		boxes.get(1).setSelectedItem("r2");
		assertEquals("[ping]", items(boxes.get(2)));
		boxes.get(1).setSelectedItem("r1");
		boxes.get(2).setSelectedItem("uptime");
		List<JTextField> fields = find(panel, JTextField.class);
		assertEquals("Uptime N/A show uptime", fields.get(1).getText() + " " + fields.get(2).getText() + " " + fields.get(3).getText());
	}

	@Test
	public void devicesAreAddedRemovedAndCleared() {
		boxes.get(0).setSelectedIndex(0);
		JList list = find(panel, JList.class).get(0);
		// The device list is shared, so it is cleared first. Pings is supported by both listed
		// devices, but Uptime only by r1.
		click("Clear");
		click("Add All Devices");
		assertEquals("[r1 @ MP, r2 @ MP]", items(list));
		assertTrue(panel.selectedCommandIsSupportedBySelectedDevices("Pings"));
		assertFalse(panel.selectedCommandIsSupportedBySelectedDevices("Uptime"));
		list.setSelectedIndex(0);
		click("Remove");
		click("Add All MP's/Devices");
		// After r1 is removed, adding all again leaves r2 in place and appends r1 at the end, with
		// no second r2.
		assertEquals("[r2 @ MP, r1 @ MP]", items(list));
		click("Clear");
		assertEquals("[]", items(list));
	}

	@Test
	public void theCommandGoesToTheListedDevicesAndEachShowsItsAnswer() {
		boxes.get(0).setSelectedIndex(0);
		click("Clear");
		click("Add All Devices");
		boxes.get(1).setSelectedItem("r1");
		// Field 0 holds the command's parameter. The result tabs, one per listed device, show r2's
		// own output for ping and an error text for uptime, which r2 lacks, while r1 still
		// answers.
		find(panel, JTextField.class).get(0).setText("192.0.2.9");
		send();
		assertEquals("[r1 @ MP=PING 192.0.2.9\n1 packets received, r2 @ MP=PING 192.0.2.9 from r2]", results());
		boxes.get(2).setSelectedItem("uptime");
		send();
		assertEquals("[r1 @ MP=up 3 days, r2 @ MP=Error: device r2 has no command uptime]", results());
	}

	@Test
	public void optionsSetAuthenticationAndTheMetadataService() {
		JComponent options = tab.createOptionsComponent(null)[0];
		find(options, JCheckBox.class).get(0).doClick();
		find(options, JFormattedTextField.class).get(0).setValue("http://localhost:1/mds");
		assertTrue(tab.getRequest().isAAEnabled());
		assertEquals("http://localhost:1/mds", tab.getRequest().getMDS());
	}

	@Test
	public void aPointWithoutDevicesLeavesNothingToAdd() throws Exception {
		// An empty devices file gives a point with no devices. "MP" is selected before "Empty MP"
		// so the selection really changes. With no devices, Add All Devices must be disabled, and
		// adding everything from all points yields only MP's two devices.
		LookingGlassMeasurementPoint empty = new LookingGlassMeasurementPoint(folder.newFile("none.txt"));
		panel.getWebservicesModel().addMP(new Object[] { "Empty MP", "http://localhost:" + empty.start(0) + "/sshtelnet" });
		panel.fireStateChanged();
		try {
			boxes.get(0).setSelectedIndex(WebservicesModel.getIndexOf("MP"));
			boxes.get(0).setSelectedIndex(WebservicesModel.getIndexOf("Empty MP"));
			assertEquals("[]", items(boxes.get(1)));
			for (AbstractButton b : find(panel, AbstractButton.class)) {
				assertFalse("Add All Devices".equals(b.getText()) && b.isEnabled());
			}
			click("Clear");
			click("Add All MP's/Devices");
			assertEquals(2, find(panel, JList.class).get(0).getModel().getSize());
		} finally {
			// Removes the extra point even when an assert fails, so later tests see only "MP".
			panel.getWebservicesModel().removeMP(WebservicesModel.getIndexOf("Empty MP"));
			panel.fireStateChanged();
			empty.stop();
		}
	}

	@Test
	public void addingAPointAgainReplacesIt() {
		// Adding "MP" again with its own URL leaves the endpoint list with one "MP" entry, not
		// two.
		String url = WebservicesModel.getURL("MP");
		panel.getWebservicesModel().addMP(new Object[] { "MP", url });
		List<String> listed = new ArrayList<String>();
		for (MAEndpoint e : tab.getEndpointList()) {
			listed.add(e.getTitle() + "=" + e.getEndpoint());
		}
		assertEquals("[MP=" + url + "]", listed.toString());
	}

	@Test
	public void answersWithMetadataAndDataAlternatingAreRead() throws Exception {
		// For each device the message carries its metadata, a result-code metadata that refers to
		// it, and one data element for each. Device rN gets output "outN" and status "Successfully
		// executed request".
		StringBuilder xml = new StringBuilder("<nmwg:message xmlns:nmwg='http://ggf.org/ns/nmwg/base/2.0/'"
				+ " xmlns:nmwgtopo='http://ggf.org/ns/nmwg/topology/2.0/' type='SetupDataResponse'>");
		for (int i = 1; i <= 2; i++) {
			xml.append("<nmwg:metadata id='meta" + i + "'><nmwg:subject><nmwgtopo:endPoint>r" + i
					+ "</nmwgtopo:endPoint></nmwg:subject></nmwg:metadata>");
			xml.append("<nmwg:metadata id='resultCodeMeta" + i + "'><nmwg:subject metadataIdRef='meta" + i + "'/></nmwg:metadata>");
			xml.append("<nmwg:data id='data" + i + "' metadataIdRef='meta" + i + "'><nmwg:datum>out" + i + "</nmwg:datum></nmwg:data>");
			xml.append("<nmwg:data id='resultCodeData" + i + "' metadataIdRef='resultCodeMeta" + i
					+ "'><nmwg:datum>Successfully executed request</nmwg:datum></nmwg:data>");
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The elements carry nmwg prefixes, so the parser must be namespace aware for them to be
		// read by namespace.
		factory.setNamespaceAware(true);
		Document response = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.append("</nmwg:message>").toString().getBytes("UTF-8")));
		LookingGlassClientModel model = new LookingGlassClientModel();
		LGEndpoint mp = new LGEndpoint("MP,http://localhost:1/sshtelnet,lg,\"\",lg,lg");
		model.setQueryResult(mp, response);
		// Results are found by the endPoint named in each metadata, so r2 gets "out2" and its
		// status even though its elements come after r1's.
		assertEquals("out2 Successfully executed request", model.getResult(new MPDevicePair(mp, "r2")) + " " + model.getStatus(new MPDevicePair(mp, "r2")));
		assertEquals("out1", model.getResult(new MPDevicePair(mp, "r1")));
	}

	/**
	 * Runs the tab's action stored under key "1" directly; the asserts that follow each call show
	 * it sends the selected command to the listed devices.
	 */
	private static void send() {
		((BranonoRequestAction) tab.getActions().get("1")).run(null);
	}

	/**
	 * Joins each result tab's title with the text of the text area in its scroll pane, e.g. "r1 @
	 * MP=up 3 days".
	 */
	private static String results() {
		JTabbedPane tabs = find(panel, JTabbedPane.class).get(0);
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			r.add(tabs.getTitleAt(i) + "=" + ((JTextArea) ((JScrollPane) tabs.getComponentAt(i)).getViewport().getView()).getText());
		}
		return r.toString();
	}

	/**
	 * Clicks every button with this text, with no press delay, and does nothing if there is none.
	 */
	private static void click(String text) {
		for (AbstractButton b : find(panel, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				b.doClick(0);
			}
		}
	}

	private static String items(JComboBox box) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < box.getItemCount(); i++) {
			items.add(box.getItemAt(i));
		}
		return items.toString();
	}

	private static String items(JList list) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			items.add(list.getModel().getElementAt(i));
		}
		return items.toString();
	}

	/**
	 * The components of the type in the container, in the order they were added.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		// Searches depth first, checking each component before its children, so nested matches
		// come right after their parent's match and indexes follow the order of addition.
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}
