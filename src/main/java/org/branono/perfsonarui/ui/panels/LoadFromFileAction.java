package org.branono.perfsonarui.ui.panels;

import java.awt.event.ActionEvent;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Replaces the text of a text area with a file the user chooses, in the area's own document, so
 * that the document's listeners see the new text.
 */
public class LoadFromFileAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	protected JTextArea textArea;

	public LoadFromFileAction(JTextArea textArea) {
		super("Load from file");
		this.textArea = textArea;
	}

	/**
	 * @param hint the action's tooltip
	 */
	public LoadFromFileAction(JTextArea textArea, String hint) {
		this(textArea);
		putValue(Action.SHORT_DESCRIPTION, hint);
	}

	public void actionPerformed(ActionEvent e) {
		// The chooser opens in the working directory.
		JFileChooser chooser = new JFileChooser(".");
		if (chooser.showOpenDialog(textArea) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		// FileReader decodes with the platform's default charset.
		try (FileReader reader = new FileReader(chooser.getSelectedFile())) {
			Document document = textArea.getDocument();
			// The old text is removed and the file is read into the same document at offset 0, so
			// the document's listeners see a removal and an insertion.
			document.remove(0, document.getLength());
			textArea.getUI().getEditorKit(textArea).read(reader, document, 0);
		} catch (IOException | BadLocationException x) {
			// The exception's string form is the message. If reading fails, the old text has
			// already been removed.
			JOptionPane.showMessageDialog(textArea, x, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
