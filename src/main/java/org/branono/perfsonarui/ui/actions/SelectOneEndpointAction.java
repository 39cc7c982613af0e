package org.branono.perfsonarui.ui.actions;

import java.util.Arrays;
import java.util.Set;

import org.branono.perfsonarui.plugins.MAEndpointList;

/**
 * The endpoints dialog for tabs that ask one endpoint: checking one unchecks the others.
 */
public class SelectOneEndpointAction extends ShowEndpointsAction {

	private static final long serialVersionUID = 1L;

	public SelectOneEndpointAction(Set<String> eventTypes, MAEndpointList endpoints) {
		super(eventTypes, endpoints);
	}

	@Override
	protected void check(boolean[] checked, int row, boolean value) {
		// value is ignored: clicking the checked row keeps it checked, so exactly one row is
		// always checked after a click.
		Arrays.fill(checked, false);
		checked[row] = true;
	}
}
