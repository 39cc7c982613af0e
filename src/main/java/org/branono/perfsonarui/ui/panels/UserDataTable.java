/*
 * Builds a headerless, gridless table over a UserDataTableModel with an explicit column model. It
 * always has two columns, plus a third column edited through a combo box when enableColumn is set.
 * Each constructor keeps that third column's editor so setDatalist can later hand it a new
 * MetaDataList.
 */
package org.branono.perfsonarui.ui.panels;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MetaDataList;

public class UserDataTable extends JTable {
    
    private static final long serialVersionUID = -4645885076832881754L;
    protected MyCellEditor editor;
    
    public UserDataTable(IUserData userData, Object[][] columns, boolean[] options_editable, boolean query, boolean enableColumn) {
        // This form passes no list to createColumnModel, so its combo box model starts without
        // one.
        super(new UserDataTableModel(userData, columns, query), createColumnModel(null, columns, options_editable, enableColumn));
        setFocusTraversalKeysEnabled(true);
        ((UserDataTableModel)getModel()).setEnabledColumn(enableColumn);
        setShowGrid(false);
	    setTableHeader(null);
	    // A third column exists only when enableColumn was set, and createColumnModel gave it a
	    // MyCellEditor, so the cast holds.
	    if(getColumnCount() > 2) {
	        TableColumn c = getColumnModel().getColumn(2); 
	        if(c != null){
	            editor = (MyCellEditor) c.getCellEditor();
	        }
	    }
    }
    
    public UserDataTable(MetaDataList dataList, Object[][] columns, boolean query, boolean enableColumn) {
        this(dataList, columns, (boolean[])null, query, enableColumn);
    }
    
    public UserDataTable(MetaDataList dataList, Object[][] columns, boolean[] editable, boolean query, boolean enableColumn) {
        super(new UserDataTableModel(dataList, columns, query), createColumnModel(dataList, columns, editable, enableColumn));
        setFocusTraversalKeysEnabled(true);
        ((UserDataTableModel)getModel()).setEnabledColumn(enableColumn);
        setShowGrid(false);
	    setTableHeader(null);
	    if(getColumnCount() > 2) {
	        TableColumn c = getColumnModel().getColumn(2); 
	        if(c != null){
	            editor = (MyCellEditor) c.getCellEditor();
	        }
	    }
    }
    
    public static  TableColumnModel createColumnModel(MetaDataList dataList, Object[][] columns, boolean[] options_editable, boolean enableColumn) {
        // One renderer is shared by the columns it is set on, and it copies each cell's text into
        // the tooltip so long values can be read on hover.
        TableCellRenderer r = new DefaultTableCellRenderer(){
	    	public Component getTableCellRendererComponent(JTable table,
	    			Object value, boolean isSelected, boolean hasFocus, int row,
	    			int columnIndex) {
	    		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
						columnIndex); 
	    		setToolTipText(value.toString());
	    		return c;
	    	}
    	};
    	DefaultTableColumnModel m = new DefaultTableColumnModel();
        TableColumn column = new TableColumn(0);
        column.setPreferredWidth(150);
        // With the combo column present, column 0 keeps the table's default renderer for its value
        // class instead of the tooltip renderer.
        if (!enableColumn) {
        	column.setCellRenderer(r);
        }
        m.addColumn(column);
        
        column = new TableColumn(1);
        column.setCellRenderer(r);
        m.addColumn(column);
        column.setPreferredWidth(150);

        // Widths end as 150 and 150 without the combo column, and as 64, 150 and 150 with it.
        if (enableColumn) {
	        column = new TableColumn(2);
	
	        JComboBox comboBox1 = new JComboBox(new MyComboBoxModel(columns, dataList));
	        MyCellEditor cellEditor = new MyCellEditor(comboBox1, options_editable);
	        column.setCellEditor(cellEditor);
	        column.setCellRenderer(r);
	        m.addColumn(column);
	        column.setPreferredWidth(150);
	        m.getColumn(1).setPreferredWidth(150);
	        m.getColumn(0).setPreferredWidth(64);
        }

        return m;
    }
    
    public void setDatalist(MetaDataList list) {
    	// editor stays null without the combo column, in which case the list is dropped.
    	if(editor != null){
    		editor.setDataList(list);
    	}
    }

}
