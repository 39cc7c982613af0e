/*
 * Draws every item with one shared check box whose state comes from the check list model, and
 * turns each click on a row into a toggle in the model. Every registered listener is then called.
 * checkItem takes the same path through setChecked, so listeners hear of changes made in code as
 * well as by the mouse.
 */
package org.branono.perfsonarui.ui.panels;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A list with a check box per item; a click toggles the item.
 */
public class JCheckList<T> extends JList<T> {

	private static final long serialVersionUID = 1L;

	protected CheckListModel<T> checkListModel;
	protected List<CheckListSelectionListener<T>> listeners = new ArrayList<CheckListSelectionListener<T>>();

	public JCheckList(CheckListModel<T> model) {
		super(model);
		this.checkListModel = model;
		setCellRenderer(new ListCellRenderer<T>() {
			// One box is reused for every row, so the renderer sets text, state and colours on
			// each call.
			private final JCheckBox box = new JCheckBox();

			public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
					boolean isSelected, boolean cellHasFocus) {
				box.setText(String.valueOf(value));
				box.setSelected(checkListModel.isChecked(value));
				box.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
				box.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
				return box;
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// locationToIndex returns -1 for an empty list; a click below the last row maps to
				// the nearest row, so it toggles that row too.
				int index = locationToIndex(e.getPoint());
				if (index >= 0) {
					T item = getItem(index);
					setChecked(item, !checkListModel.isChecked(item));
				}
			}
		});
	}

	public T getItem(int index) {
		return checkListModel.getElementAt(index);
	}

	public void checkItem(T item) {
		setChecked(item, true);
	}

	public void checkItem(int index) {
		checkItem(getItem(index));
	}

	public void addCheckListSelectionListener(CheckListSelectionListener<T> listener) {
		listeners.add(listener);
	}

	/**
	 * The model changes before the listeners run, so they see the new state; they are called even
	 * when nothing changed, such as checkItem on an item that is already checked.
	 */
	protected void setChecked(T item, boolean checked) {
		checkListModel.setChecked(item, checked);
		for (CheckListSelectionListener<T> listener : listeners) {
			listener.selectionChanged(item);
		}
	}
}
