package org.branono.perfsonarui.lookingglass.model;

import java.util.List;

import javax.swing.AbstractListModel;

import org.branono.perfsonarui.lookingglass.MPDevicePair;

/**
 * The devices chosen for the next command, as measurement point and device pairs. The list is the
 * client model's list of selected endpoints, so the command goes to what is listed here.
 */
public class DeviceListModel extends AbstractListModel {

	private static final long serialVersionUID = 1L;

	private LookingGlassClientModel model;

	public DeviceListModel(LookingGlassClientModel model) {
		this.model = model;
	}

	public int getSize() {
		return model.getSelectedEndpoints().size();
	}

	public Object getElementAt(int index) {
		return model.getSelectedEndpoints().get(index);
	}

	/**
	 * @return the listed pairs
	 */
	public List getAllElements() {
		return model.getSelectedEndpoints();
	}

	public boolean contains(Object pair) {
		return model.getSelectedEndpoints().contains(pair);
	}

	public void addElement(Object pair) {
		model.addSelectedEndpoint((MPDevicePair) pair);
		// The client model appends at the end, so the new row is at size - 1.
		fireIntervalAdded(this, getSize() - 1, getSize() - 1);
	}

	public void addAllElements(List<MPDevicePair> pairs) {
		// Size is taken before adding so the event covers exactly the appended rows. Example: 3
		// listed and 2 added gives the interval 3 to 4. An empty list fires no event.
		int first = getSize();
		model.addSelectedEndpoints(pairs);
		if (getSize() > first) {
			fireIntervalAdded(this, first, getSize() - 1);
		}
	}

	public void removeElement(Object pair) {
		// The first equal pair is removed by its index so the event names the right row; an
		// unlisted pair changes nothing.
		int index = model.getSelectedEndpoints().indexOf(pair);
		if (index >= 0) {
			model.removeSelectedEndpoint(index);
			fireIntervalRemoved(this, index, index);
		}
	}

	public void clear() {
		// Read before clearing, for the range of the removal event.
		int size = getSize();
		model.clearSelectedEndpoints();
		if (size > 0) {
			fireIntervalRemoved(this, 0, size - 1);
		}
	}
}
