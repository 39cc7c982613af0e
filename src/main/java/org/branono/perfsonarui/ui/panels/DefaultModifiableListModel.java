/*
 * Holds the items in an ArrayList and reports every change as one contentsChanged event over the
 * whole list, not as exact added or removed intervals.
 */
package org.branono.perfsonarui.ui.panels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A modifiable list model; every change is told to the listeners as contentsChanged.
 */
public class DefaultModifiableListModel<T> extends AbstractListModel<T> implements ModifiableListModel<T> {

	private static final long serialVersionUID = 1L;

	protected List<T> list = new ArrayList<T>();

	public DefaultModifiableListModel() {
	}

	public int getSize() {
		return list.size();
	}

	public T getElementAt(int index) {
		return list.get(index);
	}

	public List<T> getAll() {
		// Returns a copy, so callers can change the result without changing the model.
		return new ArrayList<T>(list);
	}

	public void setList(List<T> items) {
		list = new ArrayList<T>(items);
		changed();
	}

	public void addAll(Collection<T> items) {
		list.addAll(items);
		changed();
	}

	public boolean remove(T item) {
		// A duplicate loses only its first occurrence, and the event fires even when nothing was
		// removed.
		boolean removed = list.remove(item);
		changed();
		return removed;
	}

	protected void changed() {
		// For an empty list the range is 0 to 0, because max keeps the end from dropping to -1.
		fireContentsChanged(this, 0, Math.max(0, list.size() - 1));
	}
}
