package org.branono.perfsonarui.ui.panels;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.branono.perfsonarui.plugins.MetaDataList;

/**
 * Edits a value of a user data table with a combo box of the row's choices; the box can be typed
 * into where editable[row] is true.
 */
public class MyCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 1L;

	protected JComboBox<?> comboBox;
	protected boolean[] editable;

	public MyCellEditor(JComboBox<?> comboBox, boolean[] editable) {
		super(comboBox);
		this.comboBox = comboBox;
		this.editable = editable;
	}

	public void setDataList(MetaDataList dataList) {
		// Only a MyComboBoxModel takes a data list. Other models are left as they are.
		if (comboBox.getModel() instanceof MyComboBoxModel) {
			((MyComboBoxModel) comboBox.getModel()).setDataList(dataList);
		}
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The choices are refilled for the row being edited before the editor shows, so the
		// drop-down lists that row's values.
		if (comboBox.getModel() instanceof MyComboBoxModel) {
			((MyComboBoxModel) comboBox.getModel()).setRow(row);
		}
		// A null array, or a row past its end, leaves the box non-editable.
		comboBox.setEditable(editable != null && row < editable.length && editable[row]);
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}
}
