/*
 * Variant of the search that first asks the user for an address and runs a traceroute to it. The
 * output replaces the model's traceroute text, and the inherited search then builds the graph from
 * it. Cancelling the dialog does nothing.
 */
package org.branono.perfsonarui.links;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.branono.perfsonarui.TracerouteShell;
import org.branono.perfsonarui.plugins.IBranonoRequest;

public class LinksTracerouteSearchAction extends LinksSearchAction {
	public LinksTracerouteSearchAction(LinksModel model, IBranonoRequest request){
		super(model, request, "Run traceroute and search");
	}
	public Object run(ActionEvent e){
		request.fireStatusMessage("Collecting user input");
		Object ip = JOptionPane.showInputDialog(null, "Enter ip", "Traceroute", JOptionPane.INFORMATION_MESSAGE);
		if(ip != null){
			request.fireStatusMessage("Running Traceroute");
			TracerouteShell shell = new TracerouteShell();
			shell.setIp((String) ip);
			String result = shell.run();
			// An interruption during the traceroute leaves the model's existing text untouched.
			if(isInterrupted())
				return null;
			// The output must be stored in the model before the inherited run, which reads its
			// addresses from the model.
			model.setTracerouteText(result);
			super.run(e);
		}
		return null;
	}
	public void done(){

	}

}
