package org.branono.perfsonarui.ui.panels;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;

import org.branono.perfsonarui.plugins.IBranonoTab;

/**
 * The options of the tab's request: whether it authenticates, and the eduGAIN metadata service.
 * The subclass makes and places the widgets in addWidgets.
 */
public abstract class RequestOptionsPanel extends PSPanel {

	private static final long serialVersionUID = 1L;

	/** switches authentication and authorization on */
	protected JCheckBox aa_enable;
	/** the URL of the eduGAIN metadata service */
	protected JFormattedTextField mds_url;

	public RequestOptionsPanel(IBranonoTab psModel) {
		// PSPanel's constructor calls addWidgets here. These fields have no initialisers, so
		// values the subclass assigns during that call are kept.
		super(psModel);
	}

	/**
	 * The title of the options dialog.
	 */
	@Override
	public String toString() {
		return "Request options";
	}
}
