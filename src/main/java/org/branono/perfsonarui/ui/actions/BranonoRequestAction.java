package org.branono.perfsonarui.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingWorker;

import org.branono.perfsonarui.SmartMARequest;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.ui.panels.BusyIdleEvent;

/**
 * An action that runs a request: run is called off the event thread, then done with its result
 * on the event thread. Meanwhile the request's listeners are told that the tab is busy, and the
 * other actions of the tab's action map (see setActions) are disabled. Performing the action
 * again while it runs interrupts it: isInterrupted then returns true until it is started anew.
 */
public abstract class BranonoRequestAction extends PSUIAction {

	private static final long serialVersionUID = 1L;

	protected IBranonoRequest request;
	protected IUserData userData;
	/** the tab's actions, or null */
	protected PSActionMap actions;
	/**
	 * Volatile because the worker thread reads these flags while the event thread writes them.
	 */
	protected volatile boolean running;
	protected volatile boolean interrupted;

	public BranonoRequestAction(IBranonoRequest request, IUserData userData, String name, Icon icon, String group) {
		super(name, icon, group);
		this.request = request;
		this.userData = userData;
	}

	public abstract Object run(ActionEvent event);

	public abstract void done(Object result);

	public void actionPerformed(final ActionEvent event) {
		// A second click while running only sets the flag; run stops only if it checks
		// isInterrupted.
		if (running) {
			interrupted = true;
			return;
		}
		// Set on the event thread before the worker starts, so a quick second click already sees
		// it.
		running = true;
		interrupted = false;
		enableActions(false);
		fireBusy(true);
		new SwingWorker<Object, Object>() {
			@Override
			protected Object doInBackground() {
				return BranonoRequestAction.this.run(event);
			}

			@Override
			protected void done() {
				// State is reset before done is called, so done may start the action again.
				running = false;
				enableActions(true);
				fireBusy(false);
				// get rethrows an exception from run as an ExecutionException; it is logged and
				// done is not called.
				try {
					BranonoRequestAction.this.done(get());
				} catch (Exception x) {
					logger.error(x, x);
				}
			}
		}.execute();
	}

	/**
	 * @return true once the running action has been asked to stop
	 */
	public boolean isInterrupted() {
		return interrupted;
	}

	/**
	 * Enables or disables the tab's other actions.
	 */
	public void enableActions(boolean enabled) {
		if (actions == null) {
			return;
		}
		for (Object key : actions.allKeys()) {
			Action action = actions.get(key);
			// This action stays enabled so that it can be clicked to interrupt the run.
			if (action != this) {
				action.setEnabled(enabled);
			}
		}
	}

	public void setActions(PSActionMap actions) {
		this.actions = actions;
	}

	protected void fireBusy(boolean busy) {
		if (request instanceof SmartMARequest) {
			((SmartMARequest) request).firePropertyChange(new BusyIdleEvent(this, busy, null));
		}
	}
}
