package org.branono.perfsonarui.plugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

/**
 * A list of user data, kept in the comparator's order when there is one, with one selected
 * item. Observers get the selected item when it changes, and "STRUCTURE" when the list changes.
 */
public class MetaDataList extends Observable {

	protected List<IUserData> list = new ArrayList<IUserData>();
	protected IUserDataComparator comparator;
	protected IUserData selectedItem;

	public MetaDataList(IUserDataComparator comparator) {
		this.comparator = comparator;
	}

	public void add(IUserData data) {
		list.add(data);
		if (comparator != null) {
			Collections.sort(list, comparator);
		}
		setChanged();
		notifyObservers("STRUCTURE");
	}

	public IUserData get(int index) {
		return list.get(index);
	}

	public int size() {
		return list.size();
	}

	public void clear() {
		list.clear();
		setSelectedItem(null);
		setChanged();
		notifyObservers("STRUCTURE");
	}

	public IUserData getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(IUserData item) {
		selectedItem = item;
		setChanged();
		notifyObservers(item);
	}
}
