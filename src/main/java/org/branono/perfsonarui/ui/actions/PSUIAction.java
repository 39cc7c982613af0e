package org.branono.perfsonarui.ui.actions;

import java.awt.Component;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * An action of a tab, in a named group of the tab's toolbar.
 */
public abstract class PSUIAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	protected Logger logger = Logger.getLogger(getClass());
	/** the parent of the action's dialogs, set by the window */
	protected Component frame;
	/**
	 * Consecutive actions with the same group share a toolbar section with no separator between
	 * them.
	 */
	protected String group;

	public PSUIAction(String name, Icon icon, String group) {
		super(name, icon);
		this.group = group;
	}

	public String getGroup() {
		return group;
	}

	public void setFrame(Component frame) {
		this.frame = frame;
	}
}
