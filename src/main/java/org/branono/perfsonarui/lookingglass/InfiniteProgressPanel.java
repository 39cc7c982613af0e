package org.branono.perfsonarui.lookingglass;

import java.awt.Color;

import org.branono.perfsonarui.ui.panels.WaitingPane;

/**
 * A translucent overlay with a running progress bar that blocks input while a request runs.
 */
public class InfiniteProgressPanel extends WaitingPane {

	private static final long serialVersionUID = 1L;

	public InfiniteProgressPanel() {
		// Black at alpha 64 of 255, about a quarter opaque, so the content underneath stays
		// visible.
		super(new Color(0, 0, 0, 64));
		setIndeterminate(true);
	}
}
