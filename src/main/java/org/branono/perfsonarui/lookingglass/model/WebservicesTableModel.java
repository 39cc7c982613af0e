/*
 * Shows the shared static webservice map as a two-column Swing table of name and URL. The
 * constructor fills a new WebservicesModel only while isFirst() is true; otherwise it reuses the
 * tab's model. Row edits go through that model, then this table and the tab's main panel are told
 * to refresh.
 */
package org.branono.perfsonarui.lookingglass.model;

import java.io.Serializable;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.branono.perfsonarui.lookingglass.LookingGlassTab;

/**
 * This class builds up a LookingGlass specific model for the Table
 * which lists all relevant information for the available Measurementpoints.
 */
public class WebservicesTableModel extends DefaultTableModel implements Serializable
{

   LookingGlassTab parentFrame;
   WebservicesModel model;

   public WebservicesTableModel(LookingGlassTab parentFrame){
   	this.parentFrame = parentFrame;
   	if (WebservicesModel.isFirst()) {
   		model = new WebservicesModel(parentFrame.getEndpointList());
   		model.initWebservicesModel();
   	} else {
   		model = parentFrame.getWebservicesModel();
   	}
   }

    /**
    * Adds a row to the model.
    */

    public void addRow(Vector rowData){
      model.addMP(rowData);
      fireTableDataChanged();
      parentFrame.getMainPanel().fireStateChanged();
    }

    public void addRow(Object[] rowData){
      model.addMP(rowData);
      fireTableDataChanged();
      parentFrame.getMainPanel().fireStateChanged();
    }

    /**
     * removeMP deletes the key at this position in the map's key order, which is the same order
     * getValueAt uses to show rows.
     */
    public void removeRow(int row){
      model.removeMP(row);
      fireTableDataChanged();
      parentFrame.getMainPanel().fireStateChanged();
    }

    /**
     * Each row is a position in the static map's key set, so row order follows HashMap iteration
     * order and can shift after adds or removals.
     */
    public Object getValueAt(int row, int column){
    	if (column == 0){
	    	return WebservicesModel.getName(row);
		} else if (column == 1){
			String key = WebservicesModel.getName(row);
			return (WebservicesModel.getURL(key));
		} else {
			return null;
		}
	}

    /**
     * The count is read live from the static map, not from DefaultTableModel's own row data.
     */
    public int getRowCount(){
		return WebservicesModel.getNumberOfMPs();
	}

    public int getColumnCount(){
		return 2;
	}

    public String getColumnName(int col){
    	if (col == 0){
		    return "Name";
		} else if (col == 1){
			return "URL";
		} else {
			return "";
		}
	}

    public Vector getColumnIdentifiers(){
    	Vector result = new Vector();
    	result.add("Name");
    	result.add("URL");
    	return result;
	}
}
