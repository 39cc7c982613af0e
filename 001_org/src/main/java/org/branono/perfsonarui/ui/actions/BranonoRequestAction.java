package org.branono.perfsonarui.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import org.branono.perfsonarui.SmartMARequest;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.ui.panels.BusyIdleEvent;

/**
 * An action that runs a request: run is called off the event thread, then done with its result
 * on the event thread. Meanwhile the request's listeners are told that the tab is busy.
 */
public abstract class BranonoRequestAction extends PSUIAction {

	private static final long serialVersionUID = 1L;

	protected IBranonoRequest request;
	protected IUserData userData;

	public BranonoRequestAction(IBranonoRequest request, IUserData userData, String name, Icon icon, String group) {
		super(name, icon, group);
		this.request = request;
		this.userData = userData;
	}

	public abstract Object run(ActionEvent event);

	public abstract void done(Object result);

	public void actionPerformed(final ActionEvent event) {
		fireBusy(true);
		new SwingWorker<Object, Object>() {
			@Override
			protected Object doInBackground() {
				return BranonoRequestAction.this.run(event);
			}

			@Override
			protected void done() {
				fireBusy(false);
				try {
					BranonoRequestAction.this.done(get());
				} catch (Exception x) {
					logger.error(x, x);
				}
			}
		}.execute();
	}

	protected void fireBusy(boolean busy) {
		if (request instanceof SmartMARequest) {
			((SmartMARequest) request).firePropertyChange(new BusyIdleEvent(this, busy, null));
		}
	}
}
