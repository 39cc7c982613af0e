package org.branono.perfsonarui.lookingglass.model;

import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;

/**
 * The commands of a device by their short names: the function URI without
 * "http://schemas.branono.net/tools/sshtelnet/" and "/1.0". "N/A" when the device has none.
 */
public class FunctionComboboxModel extends DefaultComboBoxModel {

	private static final long serialVersionUID = 1L;

	private static final String PREFIX = "http://schemas.branono.net/tools/sshtelnet/";
	private static final String SUFFIX = "/1.0";

	private LookingGlassClientModel model;

	public FunctionComboboxModel(LookingGlassClientModel model) {
		this.model = model;
	}

	public void initComboBox(String device) {
		removeAllElements();
		// The device must be known to the model, otherwise getFunctions throws.
		for (Iterator it = model.getFunctions(device).iterator(); it.hasNext();) {
			String name = ((Command) it.next()).getFunction();
			// Prefix and suffix are stripped independently. Example: PREFIX + "ping/1.0" becomes
			// "ping"; a URI with only one of them keeps the other.
			if (name.startsWith(PREFIX)) {
				name = name.substring(PREFIX.length());
			}
			if (name.endsWith(SUFFIX)) {
				name = name.substring(0, name.length() - SUFFIX.length());
			}
			addElement(name);
		}
		if (getSize() == 0) {
			// Keeps the combobox from being empty; "N/A" is a placeholder, not a command name.
			addElement("N/A");
		}
	}
}
