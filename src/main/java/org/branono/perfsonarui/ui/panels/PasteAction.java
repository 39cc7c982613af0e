/*
 * Wraps JTextArea.paste as an action named Paste; it inserts clipboard text at the caret and
 * replaces any selected text.
 */
package org.branono.perfsonarui.ui.panels;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextArea;

/**
 * Pastes the clipboard into a text area.
 */
public class PasteAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	protected JTextArea textArea;

	public PasteAction(JTextArea textArea) {
		super("Paste");
		this.textArea = textArea;
	}

	public void actionPerformed(ActionEvent e) {
		textArea.paste();
	}
}
