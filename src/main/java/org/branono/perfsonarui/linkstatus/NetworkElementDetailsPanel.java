package org.branono.perfsonarui.linkstatus;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the node or link the user last clicked: its id, name and properties, and for a link its
 * ports and its last status.
 */
public class NetworkElementDetailsPanel extends JPanel {

	private JPanel rows;

	public NetworkElementDetailsPanel() {
		setLayout(new BorderLayout());
		// wide enough to be seen beside the graph before anything is shown
		setPreferredSize(new Dimension(220, 100));
		// Zero rows means one column with any number of rows. Each caption and each value takes a
		// row of its own.
		rows = new JPanel(new GridLayout(0, 1));
		add(rows, BorderLayout.NORTH);
	}

	public void setNetworkElement(NetworkElement element) {
		// The previous element's rows are dropped first; otherwise they would pile up.
		rows.removeAll();
		addRow("Id", element.getId());
		addRow("Name", element.getName());
		addProperties(element.getProperties());
		if (element instanceof Link) {
			Link link = (Link) element;
			// Both ports and their nodes must be set, or showing the link fails here.
			addRow("Port A", link.getPortA().getId() + " at " + link.getPortA().getNode().getName());
			addRow("Port B", link.getPortB().getId() + " at " + link.getPortB().getNode().getName());
			Status status = link.getStatus();
			// A link that was never asked about, or got no answer, reads "unknown" in both states.
			addRow("Operational state", status == null ? "unknown" : status.getStateOper());
			addRow("Administrative state", status == null ? "unknown" : status.getStateAdmin());
			if (status != null) {
				addProperties(status.getProperties());
			}
		}
		// Rows changed after layout, so the panel must be laid out and painted again.
		revalidate();
		repaint();
	}

	private void addProperties(Map<String, String> properties) {
		for (Map.Entry<String, String> property : properties.entrySet()) {
			addRow(property.getKey(), property.getValue());
		}
	}

	// a caption and its value below, as in the Links tab's details
	private void addRow(String caption, String value) {
		rows.add(new JLabel(caption));
		JLabel label = new JLabel("  " + value);
		label.setFont(new Font("Monospaced", Font.PLAIN, 12));
		rows.add(label);
	}

	public String toString() {
		return "Network Element Details";
	}
}
