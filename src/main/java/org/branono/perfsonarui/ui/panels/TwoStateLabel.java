/*
 * Swaps a label's icon between an idle and a busy icon through setIdle. Constructors that take an
 * icon record it as the idle one; text-only constructors leave both icons null.
 */
package org.branono.perfsonarui.ui.panels;

import javax.swing.Icon;
import javax.swing.JLabel;

public class TwoStateLabel extends JLabel {

	private static final long serialVersionUID = -7990633854962113487L;
	protected Icon idleIcon = null;
	protected Icon busyIcon = null;
	protected boolean idle = true;

	public TwoStateLabel() {
		super();
	}

	public TwoStateLabel(String text) {
		super(text);
	}

	public TwoStateLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
	}

	public TwoStateLabel(Icon icon) {
		super(icon);
		this.idleIcon = icon;
	}

	public TwoStateLabel(Icon icon, int horizontalAlignment) {
		super(icon, horizontalAlignment);
		this.idleIcon = icon;
	}

	public TwoStateLabel(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
		this.idleIcon = icon;
	}

	public Icon getBusyIcon() {
		return busyIcon;
	}

	/**
	 * Setting either icon does not change what is displayed until setIdle is next called.
	 */
	public void setBusyIcon(Icon busyIcon) {
		this.busyIcon = busyIcon;
	}

	public Icon getIdleIcon() {
		return idleIcon;
	}

	public void setIdleIcon(Icon idleIcon) {
		this.idleIcon = idleIcon;
	}

	public boolean isIdle() {
		return idle;
	}

	public void setIdle(boolean idle) {
		this.idle = idle;
		// A null icon for the chosen state clears the label's icon.
		if (idle)
			setIcon(idleIcon);
		else
			setIcon(busyIcon);
	}

}
