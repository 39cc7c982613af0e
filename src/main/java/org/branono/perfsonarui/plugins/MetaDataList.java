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
	protected boolean notificationEnabled = true;

	public MetaDataList(IUserDataComparator comparator) {
		this.comparator = comparator;
	}

	public void add(IUserData data) {
		list.add(data);
		if (comparator != null) {
			// The whole list is sorted on every add, so indexes can move after an add.
			Collections.sort(list, comparator);
		}
		fireChange("STRUCTURE");
	}

	public IUserData get(int index) {
		return list.get(index);
	}

	public int size() {
		return list.size();
	}

	public void clear() {
		list.clear();
		// Clearing also sends null as the selected item, before "STRUCTURE".
		setSelectedItem(null);
		fireChange("STRUCTURE");
	}

	public IUserData getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(IUserData item) {
		selectedItem = item;
		// This fires even when the same item is set again.
		fireChange(item);
	}

	/**
	 * @return the entries, in order
	 */
	public List<IUserData> getList() {
		// This is the list itself, so changes made through it skip sorting and notification.
		return list;
	}

	/**
	 * With false, the list changes without telling the observers.
	 */
	public void setNotificationEnabled(boolean enabled) {
		notificationEnabled = enabled;
	}

	protected void fireChange(Object arg) {
		// When disabled, setChanged is skipped too, so a later notify sends nothing for the
		// skipped change.
		if (notificationEnabled) {
			setChanged();
			notifyObservers(arg);
		}
	}
}
