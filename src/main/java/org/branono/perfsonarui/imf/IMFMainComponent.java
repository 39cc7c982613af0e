/*
 * Builds the RTT tab's form and reads from it. addWidgets creates every field and lays out a
 * five-row grid placed at the top of the panel, so the getters and clearInfoLabels only work once
 * it has run. BranonoRTTModel's estimate action reads the trimmed source and destination names
 * into its RTTUserData before it sends its requests.
 */
package org.branono.perfsonarui.imf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.branono.perfsonarui.plugins.IBranonoTab;
import org.branono.perfsonarui.ui.PluginMainPanel;

/**
 * The RTT tab's panel: the names of the source and destination measurement points, two lines
 * telling the delays found, and the round trip time (ms) to work with, which an estimate fills in.
 */
public class IMFMainComponent extends PluginMainPanel {

	private static final long serialVersionUID = 1L;

	public JLabel infoLabelLine1;
	public JLabel infoLabelLine2;
	public JFormattedTextField userRTT;
	protected JTextField sourceName;
	protected JTextField destinationName;

	public IMFMainComponent(Component parent, IBranonoTab model) {
		super(parent, model);
	}

	@Override
	protected void addWidgets() {
		sourceName = new JTextField(25);
		destinationName = new JTextField(25);
		// A single space rather than empty text keeps each info line one text line tall while
		// blank, so the form does not jump when a message arrives.
		infoLabelLine1 = new JLabel(" ");
		infoLabelLine2 = new JLabel(" ");
		// The format shows and parses four decimals, so 12.5 is shown as 12.5000.
		userRTT = new JFormattedTextField(new DecimalFormat("0.0000"));
		userRTT.setColumns(12);
		JPanel form = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.anchor = GridBagConstraints.WEST;
		// Each inner array is one grid row, and its components fill the columns from left to
		// right.
		Component[][] rows = { { new JLabel("Source measurement point"), sourceName },
				{ new JLabel("Destination measurement point"), destinationName }, { infoLabelLine1 }, { infoLabelLine2 },
				{ new JLabel("RTT (ms)"), userRTT } };
		for (int i = 0; i < rows.length; i++) {
			c.gridy = i;
			// A row with one component spans both columns. For example, row 2 holds only
			// infoLabelLine1 and gets gridwidth 2.
			c.gridwidth = rows[i].length == 1 ? 2 : 1;
			for (int j = 0; j < rows[i].length; j++) {
				c.gridx = j;
				form.add(rows[i][j], c);
			}
		}
		add(form, BorderLayout.NORTH);
	}

	public String getSourceName() {
		// Surrounding spaces are dropped, so " hostA " gives "hostA" and an empty field gives "".
		return sourceName.getText().trim();
	}

	public String getDestinationName() {
		return destinationName.getText().trim();
	}

	public void clearInfoLabels() {
		infoLabelLine1.setText(" ");
		infoLabelLine2.setText(" ");
	}
}
