/*
 * Main view of the links plugin. It places an editable traceroute text area above the model's
 * graph in a vertical split pane. The other actions read and replace the traceroute text through
 * this panel.
 */
package org.branono.perfsonarui.links;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import org.branono.perfsonarui.ui.PluginMainPanel;

public class LinksPanel extends PluginMainPanel{
	private LinksModel linksModel;
	private JTextArea textArea;
	public LinksPanel(Component parentFrame, LinksModel linksModel){
		super(parentFrame, linksModel);
		this.linksModel = linksModel;
		
		textArea = new JTextArea();
		JScrollPane textScrollPane = new JScrollPane(textArea);
		// The size hints keep the text area at a usable height beside the graph in the split.
		textScrollPane.setMinimumSize(new Dimension(100, 100));
		textScrollPane.setPreferredSize(new Dimension(100, 175));
		this.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, textScrollPane, new JScrollPane(linksModel.getGraph())));
	}
	/**
	 * Left empty: the constructor already adds every widget.
	 */
	public void addWidgets(){};
	public void updateTracerouteText(String tracerouteText) {
		textArea.setText(tracerouteText);		
	}
	public String retrieveTracerouteText() {
		return textArea.getText();
	}
}
