package org.branono.perfsonarui.ui;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.branono.perfsonarui.plugins.IBranonoTab;

/**
 * A main component made of several views, each in a tab titled by its toString(), in the order
 * createComponents gives them.
 */
public abstract class PluginMainContainer extends PluginMainPanel {

	private static final long serialVersionUID = 1L;

	public PluginMainContainer(Component parent, IBranonoTab model) {
		super(parent, model);
	}

	public abstract Collection<JComponent> createComponents();

	@Override
	protected void addWidgets() {
		JTabbedPane tabs = new JTabbedPane();
		// This runs from the superclass constructor, before this subclass's own fields are set.
		// Tab titles come from each component's toString.
		for (JComponent component : createComponents()) {
			tabs.addTab(component.toString(), component);
		}
		add(tabs);
	}
}
