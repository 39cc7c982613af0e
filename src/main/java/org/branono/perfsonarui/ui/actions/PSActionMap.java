package org.branono.perfsonarui.ui.actions;

import javax.swing.Action;
import javax.swing.ActionMap;

/**
 * The actions of a tab under the keys "0", "1", ... in the order they were put.
 */
public class PSActionMap extends ActionMap {

	private static final long serialVersionUID = 1L;

	public void put(Action action) {
		// The key is the count before adding: the first action gets "0", the second "1". Keys put
		// any other way break this numbering.
		put(String.valueOf(size()), action);
	}
}
