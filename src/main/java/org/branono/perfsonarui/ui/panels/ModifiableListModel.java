package org.branono.perfsonarui.ui.panels;

import java.util.Collection;

import javax.swing.ListModel;

/**
 * A list model that items can be added to and removed from.
 */
public interface ModifiableListModel<T> extends ListModel<T> {

	/**
	 * Adds the given items to the list model.
	 */
	void addAll(Collection<T> items);

	/**
	 * @return true when the item was in the list
	 */
	boolean remove(T item);
}
