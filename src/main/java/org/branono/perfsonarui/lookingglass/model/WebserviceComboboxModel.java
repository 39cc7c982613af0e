package org.branono.perfsonarui.lookingglass.model;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WebserviceComboboxModel extends DefaultComboBoxModel
	implements ChangeListener {

	public WebserviceComboboxModel() {
		super();
	}

	public void stateChanged(ChangeEvent e){
		// The upper bound is the count, one past the last index.
		fireContentsChanged(this, 0, WebservicesModel.getNumberOfMPs());
	}

	/**
	 * Elements come from the shared static map, not from this model's own storage.
	 */
	public Object getElementAt(int index){
		if (WebservicesModel.getEndpoint(index) != null){
			return (WebservicesModel.getEndpoint(index));
		} else {
			return null;
		}
	}

	/**
	 * Returns the position within the Object Array of the given Object
	 * @param anObject to be found in the Object Array
	 * @return index of Object in Object Array
	 */
	public int getIndexOf(Object anObject){
	  return WebservicesModel.getIndexOf(anObject);
	}

	public int getSize(){
	  return (WebservicesModel.getNumberOfMPs());
	}

}
