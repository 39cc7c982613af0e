package org.branono.perfsonarui.ui.panels;

import java.util.List;

import javax.swing.ListModel;

/**
 * A list of items, each checked or not.
 */
public interface CheckListModel<T> extends ListModel<T> {

	void addItem(T item);

	void clear();

	boolean isChecked(T item);

	void setChecked(T item, boolean checked);

	/**
	 * @return the checked items in list order
	 */
	List<T> getCheckedItems();
}
