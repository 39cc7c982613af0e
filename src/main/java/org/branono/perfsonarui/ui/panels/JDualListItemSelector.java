/*
 * Shows the two models directly in side-by-side lists. The > button moves the items marked in the
 * left list from available to selected, and < moves them back. Each move removes the items from
 * one model and appends them to the other, so an item stays in one list as long as the models
 * start with no items in common.
 */
package org.branono.perfsonarui.ui.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Two lists side by side, available and selected items, with buttons between them that move the
 * marked items across.
 */
public class JDualListItemSelector<T> extends JPanel {

	private static final long serialVersionUID = 1L;

	public JDualListItemSelector(final ModifiableListModel<T> available, final ModifiableListModel<T> selected) {
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		final JList<T> availableList = new JList<T>(available);
		final JList<T> selectedList = new JList<T>(selected);
		JButton add = new JButton(">");
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				move(availableList, available, selected);
			}
		});
		JButton remove = new JButton("<");
		remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				move(selectedList, selected, available);
			}
		});
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.PAGE_AXIS));
		// The glue above and below centres the two buttons vertically between the lists.
		buttons.add(Box.createVerticalGlue());
		buttons.add(add);
		buttons.add(remove);
		buttons.add(Box.createVerticalGlue());
		add(new JScrollPane(availableList));
		add(buttons);
		add(new JScrollPane(selectedList));
	}

	protected void move(JList<T> list, ModifiableListModel<T> from, ModifiableListModel<T> to) {
		// The values are read before any removal, because removing items shifts the rows and so
		// the selection.
		List<T> items = list.getSelectedValuesList();
		for (T item : items) {
			from.remove(item);
		}
		// Moved items go to the end of the target in the order they were marked; clearing the
		// selection then stops old indices from pointing at other items.
		to.addAll(items);
		list.clearSelection();
	}
}
