/*
 * Keeps the items in insertion order in a list and the checked ones in a hash set, so whether an
 * item is checked depends on equals and hashCode, while order comes only from the list.
 */
package org.branono.perfsonarui.ui.panels;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;

/**
 * A check list model kept in two collections.
 */
public class DefaultCheckListModel<T> extends AbstractListModel<T> implements CheckListModel<T> {

	private static final long serialVersionUID = 1L;

	protected List<T> items = new ArrayList<T>();
	protected Set<T> checked = new HashSet<T>();

	public DefaultCheckListModel() {
	}

	public int getSize() {
		return items.size();
	}

	public T getElementAt(int index) {
		return items.get(index);
	}

	public void addItem(T item) {
		items.add(item);
		// The new item is always last, so the added interval is the single index size - 1.
		fireIntervalAdded(this, items.size() - 1, items.size() - 1);
	}

	public void clear() {
		int size = items.size();
		items.clear();
		checked.clear();
		// An empty list fires nothing, since there is no row range to report.
		if (size > 0) {
			fireIntervalRemoved(this, 0, size - 1);
		}
	}

	public boolean isChecked(T item) {
		return checked.contains(item);
	}

	public void setChecked(T item, boolean check) {
		if (check) {
			checked.add(item);
		} else {
			checked.remove(item);
		}
		// indexOf gives -1 for an item that is not in the list; the set is still updated and the
		// event carries -1 at both ends.
		int index = items.indexOf(item);
		fireContentsChanged(this, index, index);
	}

	public List<T> getCheckedItems() {
		List<T> result = new ArrayList<T>();
		for (T item : items) {
			if (checked.contains(item)) {
				result.add(item);
			}
		}
		return result;
	}
}
