/*
 * Titled, scrollable text area with a popup menu offering select all, cut, copy, paste and
 * load-from-file. The constructor calls addWidgets, which builds the area, the paste and file
 * actions, and then the menu that uses them. The file action's hint text is looked up in the tab's
 * resource bundle.
 */
package org.branono.perfsonarui.ui.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.branono.perfsonarui.plugins.IBranonoTab;

public class TextPanel<T extends IBranonoTab> extends JPanel {

	private static final long serialVersionUID = 7001993940368232188L;

	protected Dimension minDimension = new Dimension(100, 100);
	protected Dimension prefDimension = new Dimension(300, 100);

	protected JTextArea textArea;

	protected PasteAction pasteAction;
	protected LoadFromFileAction loadFromFileAction;
	
	public TextPanel(T tab, String title) {
		// The default hint key is "action_file_help".
		this(tab, title, "action_file_help");
	}
	
	public TextPanel(T tab, String title, String file_hint) {
		addWidgets(tab, title, file_hint);
	}

	public void addWidgets(T tab, String title) {
		addWidgets(tab, title, "action_file_help");
	}
	
	public void addWidgets(T tab, String title, String file_hint) {

		// Border layout
		this.setLayout(new BorderLayout());
		this.setBorder(BorderFactory.createTitledBorder(title));

		textArea = new JTextArea();
		textArea.setLineWrap(false);
		textArea.setToolTipText("");
		pasteAction = new PasteAction(textArea);
		
		try {
			// The hint is looked up in the tab's resource bundle; any exception, such as a missing
			// key, falls back to the action without a hint.
			loadFromFileAction = new LoadFromFileAction(textArea, 
					tab.getResourceBundle().getString(file_hint));
		} catch(Exception x) {
			loadFromFileAction = new LoadFromFileAction(textArea);
		}
		
		// Add input field of query message
		JScrollPane sp = new JScrollPane(textArea);
		this.add(sp, BorderLayout.CENTER);

		// Add pop-up menu
		createPopupmenu();

		// Set preferred and minimum sizes
		this.setPreferredSize(prefDimension);
		this.setMinimumSize(minDimension);
	}

	protected void createPopupmenu() {
		// The select, cut and copy actions read the textArea field when clicked, so they follow
		// any later setTextArea.
		AbstractAction[] actions = {

				new AbstractAction("Select all") {
					public void actionPerformed(ActionEvent e) {
						textArea.selectAll();
					}
				},

				new AbstractAction("Cut") {
					public void actionPerformed(ActionEvent e) {
						textArea.cut();
					}
				},

				new AbstractAction("Copy") {
					public void actionPerformed(ActionEvent e) {
						textArea.copy();
					}
				},

				pasteAction, 
				loadFromFileAction,
		};

		// Create pop-up menu and attach mouse listener for it to
		// input field
		final JPopupMenu menu = new JPopupMenu();
		for (int i = 0; i < actions.length; i++)
			menu.add(new JMenuItem(actions[i]));

		textArea.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				// Both press and release are checked because platforms differ on which event is
				// the popup trigger.
				if (evt.isPopupTrigger())
					menu.show(evt.getComponent(), evt.getX(), evt.getY());
			}

			public void mouseReleased(MouseEvent evt) {
				if (evt.isPopupTrigger())
					menu.show(evt.getComponent(), evt.getX(), evt.getY());
			}
		});
	}

	public JTextArea getTextArea() {
		return textArea;
	}

	public void setTextArea(JTextArea textArea) {
		// Only the field is replaced; the new area is not put in the scroll pane and gets no popup
		// listener.
		this.textArea = textArea;
	}

}
