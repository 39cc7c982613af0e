/*
 * Shows TopData or FlowData results read-only, striping rows and sizing and ordering columns each
 * time new data is set. Setting data wraps its header and rows in DefaultResultTableModel; JTable
 * then reports a structure change to tableChanged, which sizes each column to the widest text
 * among its first rows and rebuilds the column model in the order ColumnComperator gives. Empty
 * results still show one column and one blank row.
 */
package org.branono.perfsonarui.flowsa.components;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.branono.perfsonarui.flowsa.FlowData;
import org.branono.perfsonarui.flowsa.TopData;

public class ResultTable extends JTable {
	private static final long serialVersionUID = 1L;

	/**
	 * Renderer that paints even rows in a slightly lighter shade of the normal background and
	 * leaves selected cells in the selection color.
	 */
	protected static class MyCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		private static final int DELTA = 10;

		private Color alternateColor;
		private Color normalColor;
		private JTable table;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
					column);

			// The base colors are taken once per table from the background the superclass just
			// set, then reused for all later cells of that table.
			if (this.table != table) {
				// first check (or table changed)
				this.table = table;
				normalColor = getBackground();
				alternateColor = alternate(normalColor);
			}

			if (!isSelected) {
				if ((row % 2) == 0) {
					renderer.setBackground(alternateColor);
				} else {
					renderer.setBackground(normalColor);
				}
			}

			return renderer;
		}

		/**
		 * Each RGB channel is raised by DELTA and capped at 255: (240, 240, 240) becomes (250,
		 * 250, 250), while a white background stays white and the stripes vanish.
		 */
		private Color alternate(Color normalColor) {
			return new Color(addDelta(normalColor.getRed()), addDelta(normalColor
					.getGreen()), addDelta(normalColor.getBlue()));
		}

		private int addDelta(int i) {
			int newValue = i + DELTA;

			if (newValue < 0) {
				return 0;
			}
			
			if (newValue > 255) {
				return 255;
			}
			
			return newValue;
		}
	}

	/**
	 * Read-only model over string arrays; an empty header gives one placeholder column, and null
	 * or empty data gives one row of empty strings, so the table never has zero columns or rows.
	 */
	public static class DefaultResultTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private final String[] header;
		private final String[][] data;

		public DefaultResultTableModel(String[] header, String[][] data) {
			this.header = header;
			this.data = data;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public String getColumnName(int column) {
			if (header.length == 0) {
				return "No results to display.";
			} else {
				return header[column];
			}
		}

		@Override
		public int getColumnCount() {
			return header.length != 0 ? header.length : 1;
		}

		@Override
		public int getRowCount() {
			return (data == null || data.length == 0) ? 1 : data.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (data == null || data.length == 0 || data[0].length == 0) {
				return "";
			} else {
				return data[rowIndex][columnIndex];
			}
		}
	}

	/**
	 * Known field names sort first, in list order; all other headers follow alphabetically. For
	 * example bps (index 14) against flows (index 20) gives 14 - 20 = -6, so bps comes first.
	 */
	protected static class ColumnComperator implements Comparator<TableColumn> {
		List<String> list = Arrays.asList(new String[] { "adressFamily",
				"sourceAddress", "sourcePort", "sourceAsNumber",
				"destinationAdress", "destinationPort", "destinationAsNumber",
				"timeFirstSeen", "msecFirstSeen", "timeLastSeen",
				"msecLastSeen", "dateFirstSeen", "duration", 
				"topStatistic", "bps", "pps", "bpp", "bytes", "packets", "packages", 
				"flows", "Protocol", "outputInterface", "InputInterface", "typeOfService", });

		@Override
		public int compare(TableColumn o1, TableColumn o2) {
			String field1 = o1.getHeaderValue().toString();
			String field2 = o2.getHeaderValue().toString();

			if (!list.contains(field1) && !list.contains(field2)) {
				return field1.compareTo(field2);
			} else if (list.contains(field1) && !list.contains(field2)) {
				return -1;
			} else if (!list.contains(field1) && list.contains(field2)) {
				return 1;
			} else if (list.contains(field1) && list.contains(field2)) {
				return list.indexOf(field1) - list.indexOf(field2);
			}

			return 0;
		}
	}

	/**
	 * Starts with no rows and one column whose header is the given text.
	 */
	public ResultTable(String string) {
		super(new Object[][] {}, new Object[] { string });
		setDefaultRenderer(Object.class, new MyCellRenderer());
	}

	public void setModel(TopData data) {
		setModel(new DefaultResultTableModel(data.getHeader(), data.getData()));
	}

	public void setModel(FlowData data) {
		setModel(new DefaultResultTableModel(data.getHeader(), data.getData()));
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		// A null event or a first row of -1 (the header row) means the structure changed, as after
		// setModel, so the recreated columns must be sized and ordered again.
		if (e == null || e.getFirstRow() == -1) {
			// Widths are set before reordering because the width loop addresses columns by view
			// position, which matches model order only until orderColumns runs.
			calculateAndSetColumnWidth();
			orderColumns();
			
			resizeAndRepaint();
		}
	}

	protected void calculateAndSetColumnWidth() {
		/*
		 * Calculate the values for each column
		 */
		TableModel model = getModel();
		int[] columnWidth = new int[model.getColumnCount()];
		// At most the first 20 rows are measured, header text not at all; with no rows the method
		// returns and leaves widths unchanged.
		int testRowRange = 20;

		if (testRowRange > model.getRowCount()) {
			testRowRange = model.getRowCount();
		}

		if (testRowRange == 0) {
			return;
		}

		for (int col = 0; col < columnWidth.length; col++) {
			for (int row = 0; row < testRowRange; row++) {
				String value = model.getValueAt(row, col).toString();

				int width = (int) getFontMetrics(getFont()).getStringBounds(
						value, getGraphics()).getWidth();

				if (width > columnWidth[col]) {
					columnWidth[col] = width;
				}
			}
		}

		/*
		 * Set the column to the largest width.
		 */
		for (int i = 0; i < columnWidth.length; i++) {
			getColumnModel().getColumn(i).setPreferredWidth(columnWidth[i]);
		}
	}

	private void orderColumns() {
		List<TableColumn> columnList = new ArrayList<TableColumn>();

		Enumeration<TableColumn> columns = getColumnModel().getColumns();
		while (columns.hasMoreElements()) {
			columnList.add(columns.nextElement());
		}

		Collections.sort(columnList, new ColumnComperator());

		// Columns move into a fresh column model and each keeps its model index, so cells still
		// map to the right data after reordering.
		TableColumnModel model = new DefaultTableColumnModel();
		
		for (TableColumn column : columnList) {
			model.addColumn(column);
		}

		setColumnModel(model);
	}
}
