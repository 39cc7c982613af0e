package org.branono.perfsonarui.ui.panels;

/**
 * Told the item that was checked or unchecked.
 */
public interface CheckListSelectionListener<T> {

	void selectionChanged(T item);
}
