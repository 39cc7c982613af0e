/*
 * Swing table model that shows ResponseData as six columns: row number, id, time, value, units and
 * type. When the data is Observable, the model registers itself as an observer. Any notification
 * fires a structure change, so an attached JTable rebuilds its columns and rereads every row.
 */
package org.branono.perfsonarui.ui.panels;

import java.util.Observable;
import java.util.Observer;

import javax.swing.table.AbstractTableModel;

import org.branono.perfsonarui.ResponseData;

public class ResponseDataAbstractTableModel extends
		AbstractTableModel implements Observer {

	private static final long serialVersionUID = -615936613990133885L;
	protected ResponseData data;

	public ResponseDataAbstractTableModel(ResponseData data) {
		super();
		setData(data);
	}

	public int getRowCount() {
		// data must be non-null here, although setData accepts null.
		return data.size();
	}

	public int getColumnCount() {
		return 6;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 0:
			// Column 0 is the zero-based row position computed on the fly, not a stored value.
			return new Integer(rowIndex);
		case 1:
			return data.getID(rowIndex);
		case 2:
			return data.getTime(rowIndex);
		case 3:
			return data.getValue(rowIndex);
		case 4:
			return data.getUnits(rowIndex);
		case 5:
			return data.getType(rowIndex);
		default:
			return "";
		}
	}

	public void update(Observable o, Object arg) {
		// A structure change is fired rather than a data change, so the table also rebuilds its
		// columns whatever the argument is.
		fireTableStructureChanged();
	}

	public ResponseData getData() {
		return data;
	}

	public void setData(ResponseData data) {
		// The model detaches from the old source before attaching to the new one, so it observes
		// at most one ResponseData at a time.
		if (this.data != null && this.data instanceof Observable)
			this.data.deleteObserver(this);

		this.data = data;

		if (this.data != null && this.data instanceof Observable)
			this.data.addObserver(this);

	}
	
	public String getColumnName(int column) {
		switch(column) {
		case 0: return "#";
		case 1: return "id";
		case 2: return "time";
		case 3: return "value";
		case 4: return "units";
		case 5: return "type";
		default: return "";
		}
	}
}
