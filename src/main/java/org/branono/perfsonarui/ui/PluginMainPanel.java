package org.branono.perfsonarui.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.branono.perfsonarui.plugins.IBranonoTab;

/**
 * The main component of a tab. The constructor sets the model, then calls addWidgets.
 */
public abstract class PluginMainPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	protected Logger logger = Logger.getLogger(getClass());
	protected IBranonoTab model;

	public PluginMainPanel(Component parent, IBranonoTab model) {
		this(parent, model, new BorderLayout());
	}

	/**
	 * @param parent the parent for dialogs
	 */
	public PluginMainPanel(Component parent, IBranonoTab model, LayoutManager layout) {
		super(layout);
		this.model = model;
		// addWidgets runs inside this constructor, so a subclass's field initializers have not run
		// yet; only model is set. parent is not kept.
		addWidgets();
	}

	protected abstract void addWidgets();

	public IBranonoTab getModel() {
		return model;
	}
}
