package org.branono.perfsonarui.lookingglass.model;

import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

/**
 * A combobox model to access queried devices,
 * consisting of devices used for mutliquerying
 *
 */
public class QueriedDeviceComboboxModel extends DefaultComboBoxModel {


	public QueriedDeviceComboboxModel(){
		super();
	}

	/**
	 * Items are stored as their toString values, and the selection is reset to none.
	 */
	public void initComboBox(List allItems){
		if (allItems != null){
			this.removeAllElements();
			Iterator it = allItems.iterator();
			while (it.hasNext()){
				this.addElement(it.next().toString());
			}
			this.setSelectedItem(null);
		}
		// With an empty model this fires for the range 0 to -1.
		fireContentsChanged(this, 0, getSize()-1);
	}
}
