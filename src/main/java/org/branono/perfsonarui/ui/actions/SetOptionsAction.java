package org.branono.perfsonarui.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.branono.perfsonarui.ui.BranonoModel;

/**
 * Shows the tab's option panels in a dialog: one panel with a border titled by its toString(),
 * several in tabs titled so.
 */
public class SetOptionsAction extends PSUIAction {

	private static final long serialVersionUID = 1L;

	protected BranonoModel model;

	public SetOptionsAction(BranonoModel model) {
		super("Options", null, "Query options");
		this.model = model;
	}

	public void actionPerformed(ActionEvent event) {
		JComponent[] c = model.createOptionsComponent(frame);
		// With no panels, no dialog is shown.
		if (c == null || c.length == 0) {
			return;
		}
		JComponent p = c[0];
		if (c.length > 1) {
			p = new JTabbedPane();
			for (JComponent component : c) {
				((JTabbedPane) p).addTab(component.toString(), component);
			}
		} else {
			// A single panel gets a titled border instead of a tab.
			p.setBorder(BorderFactory.createTitledBorder(p.toString()));
		}
		// The chosen button is not read; OK and Cancel both just close the dialog.
		JOptionPane.showConfirmDialog(frame, p, getValue(Action.NAME).toString(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
	}
}
