/*
 * Stores the tab before calling addWidgets, so subclasses can use psModel there; the subclass's
 * own field initializers have not run yet at that point.
 */
package org.branono.perfsonarui.ui.panels;

import java.awt.LayoutManager;

import javax.swing.JPanel;

import org.branono.perfsonarui.plugins.IBranonoTab;

/**
 * A panel of a tab; the constructor calls addWidgets with the tab.
 */
public abstract class PSPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	protected IBranonoTab psModel;

	public PSPanel(IBranonoTab psModel) {
		this.psModel = psModel;
		addWidgets(psModel);
	}

	public PSPanel(IBranonoTab psModel, LayoutManager layout) {
		super(layout);
		this.psModel = psModel;
		addWidgets(psModel);
	}

	public abstract void addWidgets(IBranonoTab psModel);

	public IBranonoTab getPsModel() {
		return psModel;
	}

	public void setPsModel(IBranonoTab psModel) {
		this.psModel = psModel;
	}
}
