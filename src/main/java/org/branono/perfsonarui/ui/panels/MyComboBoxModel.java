package org.branono.perfsonarui.ui.panels;

import javax.swing.DefaultComboBoxModel;

import org.branono.perfsonarui.plugins.MetaDataList;

/**
 * The choices for a value of a user data table: for row r, the Object[] in columns[r][2], then
 * the other values that the entries of the data list have under the row's key.
 */
public class MyComboBoxModel extends DefaultComboBoxModel<Object> {

	private static final long serialVersionUID = 1L;

	protected Object[][] columns;
	protected MetaDataList dataList;

	public MyComboBoxModel(Object[][] columns, MetaDataList dataList) {
		this.columns = columns;
		this.dataList = dataList;
	}

	public void setDataList(MetaDataList dataList) {
		this.dataList = dataList;
	}

	/**
	 * Fills the choices for the row.
	 */
	public void setRow(int row) {
		// Choices are rebuilt from scratch for each row, so none from the previous row remain.
		removeAllElements();
		// Column 2 is optional. Without an Object[] there, only the data list's values are
		// offered.
		if (columns[row].length > 2 && columns[row][2] instanceof Object[]) {
			for (Object option : (Object[]) columns[row][2]) {
				addElement(option);
			}
		}
		// A null data list adds nothing.
		for (int i = 0; dataList != null && i < dataList.size(); i++) {
			String value = dataList.get(i).getQuery(columns[row][0].toString());
			// Column 0 is the key. A value already present, from column 2 or an earlier entry, is
			// added once.
			if (getIndexOf(value) < 0) {
				addElement(value);
			}
		}
	}
}
