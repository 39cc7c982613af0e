package org.branono.perfsonarui.lookingglass.model;

import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;

/**
 * The devices of the current measurement point, as the client model holds them.
 */
public class DeviceComboboxModel extends DefaultComboBoxModel {

	private static final long serialVersionUID = 1L;

	private LookingGlassClientModel model;

	public DeviceComboboxModel(LookingGlassClientModel model) {
		this.model = model;
	}

	/**
	 * Lists the devices that the model read from the measurement point; the first is selected.
	 * @param selectedMp the measurement point the model's metadata came from
	 */
	public void initComboBox(Object selectedMp) {
		removeAllElements();
		// After removeAllElements nothing is selected, and DefaultComboBoxModel selects the first
		// element added to it, so the first device becomes the selection.
		for (Iterator it = model.getDevices().iterator(); it.hasNext();) {
			addElement(it.next());
		}
	}
}
