/*
 * Filters the client model's selected pairs down to those the model holds a status for. The
 * filtered list is rebuilt on every getSize and getElementAt call, so it follows the model without
 * keeping a copy of its own.
 */
package org.branono.perfsonarui.lookingglass.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

import org.branono.perfsonarui.lookingglass.MPDevicePair;

/**
 * The listed measurement point and device pairs that have an answer to the last command.
 */
public class LatestResultListModel extends AbstractListModel {

	private static final long serialVersionUID = 1L;

	private LookingGlassClientModel model;

	public LatestResultListModel(LookingGlassClientModel model) {
		this.model = model;
	}

	/**
	 * Keeps the order of the selected endpoints. A pair counts as answered once the model's status
	 * for it is not null.
	 */
	private List<MPDevicePair> answered() {
		List<MPDevicePair> answered = new ArrayList<MPDevicePair>();
		for (MPDevicePair pair : model.getSelectedEndpoints()) {
			if (model.getStatus(pair) != null) {
				answered.add(pair);
			}
		}
		return answered;
	}

	public int getSize() {
		return answered().size();
	}

	public Object getElementAt(int index) {
		return answered().get(index);
	}
}
