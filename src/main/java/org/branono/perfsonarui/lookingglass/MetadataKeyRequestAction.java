package org.branono.perfsonarui.lookingglass;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.branono.perfsonarui.BranonoResponseEvent;
import org.branono.perfsonarui.MetadataListResponseListener;
import org.branono.perfsonarui.lookingglass.model.LGEndpoint;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpointList;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.w3c.dom.Document;

/**
 * Asks the measurement point chosen in the panel's combobox for its devices and their commands (a
 * MetadataKeyRequest) and hands the answer to the panel. It runs at once on the caller's thread:
 * the panel's "Add All MP's/Devices" selects one point after the other and reads the devices right
 * after each selection.
 */
public class MetadataKeyRequestAction extends BranonoRequestAction {

	private static final long serialVersionUID = 1L;

	protected MetaDataList dataList;
	protected MAEndpointList endpoints;
	protected LookingGlassMainPanel parent;

	public MetadataKeyRequestAction(IBranonoRequest request, IUserData userData, MetaDataList dataList, MAEndpointList endpoints, String name) {
		super(request, userData, name, null, "Execute query");
		this.dataList = dataList;
		this.endpoints = endpoints;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// run always returns null, so done receives null and does nothing with it.
		done(run(event));
	}

	/**
	 * Without a chosen point the device and command comboboxes are disabled. A failure marks the
	 * point as not alive and is shown in a dialog.
	 */
	public Object run(ActionEvent event) {
		// Needs the parent set through setParent first, or this line throws.
		final LGEndpoint mp = (LGEndpoint) parent.getWebserviceComboBox().getSelectedItem();
		if (mp == null) {
			parent.disableComboboxes();
			parent.setBusy(false);
			return null;
		}
		// The request is made with this user data, so the endpoint must be set before makeRequest.
		userData.setEndpoint(mp);
		request.fireStatusMessage("Asking " + mp + " for its devices");
		request.makeRequest(userData, "MetadataKeyRequest", new MetadataListResponseListener(dataList) {

			public void callException(BranonoResponseEvent e) {
				// The superclass handling runs first; only then is the point marked as not alive
				// and the panel reset.
				super.callException(e);
				mp.setStatus(e.getException().getMessage());
				mp.setStatusExplanation(e.getException());
				mp.setAlive(false);
				parent.disableComboboxes();
				parent.setBusy(false);
				JOptionPane.showMessageDialog(frame, e.getException().getMessage() + "\nThe measurement point " + mp
						+ " does not answer.", "Error", JOptionPane.ERROR_MESSAGE);
			}

			public void process(IBranonoRequest request, IUserData uData, Document response) throws Exception {
				// The superclass stores the metadata first; only then is the point marked alive
				// and the document handed to the panel.
				super.process(request, uData, response);
				mp.setAlive(true);
				parent.webserviceComboboxActionperformedHandler(response);
			}
		}, false);
		return null;
	}

	public void done(Object result) {
	}

	public void setParent(LookingGlassMainPanel parent) {
		this.parent = parent;
	}
}
