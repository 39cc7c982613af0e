/*
 * Adapts one IUserData record to a Swing table, one row per entry of the columns array. The cells
 * show and edit either the record's query values or its response values, depending on the query
 * flag. An optional leading Boolean column marks whether a key holds a value other than NULL_DATA.
 * The model observes the record and, in the first constructor, the MetaDataList too, and redraws
 * when either notifies it.
 */
package org.branono.perfsonarui.ui.panels;

import java.util.Observable;
import java.util.Observer;

import javax.swing.table.AbstractTableModel;

import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MetaDataList;

public class UserDataTableModel extends AbstractTableModel implements Observer
{
	/**
	 * Row definitions: index 0 is the key, index 1 the label shown, and, for setEnabled, index 2
	 * is an Object[] whose element 1 is the default value.
	 */
	protected Object[][] columns;
	protected IUserData userData;
	protected boolean query = true;
	protected boolean enabledColumn = false;
	
	private static final long serialVersionUID = 8209824580137060983L;
	
	public UserDataTableModel(MetaDataList dataList, Object[][] columns, boolean query)
	{
		setUserData(dataList.getSelectedItem());
		this.columns = columns;
		this.query = query;
		if(dataList instanceof Observable)
			dataList.addObserver(this);
	}
	
	public UserDataTableModel(IUserData data, Object[][] columns, boolean query)
	{
		this.columns = columns;
		this.query = query;
		setUserData(data);
	}

	public int getColumnCount()
	{
		if(enabledColumn)
			return 3;
		else
			return 2;
	}

	public int getRowCount()
	{
		return columns.length;
	}

	public Object getValueAt(int row, int column)
	{
		if(enabledColumn)
		{
			switch(column)
			{
			case(0):
				// Checked when the stored value differs from NULL_DATA, so a row whose key is
				// unset shows unchecked.
				return new Boolean(!getValue(columns[row][0].toString()).equals(AbstractUserData.NULL_DATA));
			case(1):
				return columns[row][1];
			case(2):
				return getValue(columns[row][0].toString());
			}
		}
		else
		{
			switch(column)
			{
			case(0):
				return columns[row][1];
			case(1):
				return getValue(columns[row][0].toString());
			}
		}
		return "";
	}
	
	protected Object getValue(String name)
	{
		if(userData == null)
			return AbstractUserData.NULL_DATA;
		if(query)
			return userData.getQuery(name);
		else
			return userData.getResponse(name);
	}
	
	public void setValueAt(Object value,int row,int column)
	{
		if(value == null)
			return;
		if(enabledColumn)
		{
			switch(column)
			{
			case(0):
				// Passes the whole row so setEnabled can reach the default value at index 2.
				setEnabled(columns[row],(Boolean)value);
				break;
			case(2):
				setQuery(columns[row][0].toString(),value.toString());
				break;
			}
		}
		else
		{
			switch(column)
			{
			case(1):
				setQuery(columns[row][0].toString(),value.toString());
				break;
			}
		}
	}
	
	/**
	 * Acts only in query mode. Ticking fills an unset key with the row's default through setQuery.
	 * Unticking writes NULL_DATA straight to the record and so skips the mid rules in setQuery.
	 */
	protected void setEnabled(Object[] keys,Boolean enabled)
	{
		if(userData == null)
			return;
		if(query)
		{
			if(enabled)
			{
				String value = userData.getQuery(keys[0].toString());
				if(value.equals(AbstractUserData.NULL_DATA))
					setQuery(keys[0].toString(),((Object[])keys[2])[1].toString());
			}
			else
			{
				userData.setQuery(keys[0].toString(),AbstractUserData.NULL_DATA);
			}
		}
	}
	
	/**
	 * Despite the name, this writes a response value when query is false. In query mode a new mid
	 * wipes every other key listed in columns. A real packetsize, precedence, groupsize or
	 * interval value wipes mid, so an edit here does not leave mid set beside those settings.
	 */
	protected void setQuery(String key,String value)
	{
		if(userData == null)
			return;
		if(query)
		{
			if(key.equals("mid"))
			{
				//If changing the mid, then erase the rest of the querys
				for(int i=0;i<columns.length;i++)
					if(!columns[i][0].equals("mid"))
						userData.setQuery(columns[i][0].toString(),AbstractUserData.NULL_DATA);
			}
			else if(key.equals("packetsize") || key.equals("precedence") || key.equals("groupsize") || key.equals("interval"))
			{
				//If changing the above, then erase the mid
				if(!value.equals(AbstractUserData.NULL_DATA))
				{
					userData.setQuery("mid",AbstractUserData.NULL_DATA);
					this.fireTableDataChanged();
				}
			}
			userData.setQuery(key,value);
		}
		else
		{
			userData.setResponse(key,value);
		}
	}
	
	/**
	 * The label column (1 with the checkbox column shown, 0 otherwise) is the only read-only one.
	 */
	public boolean isCellEditable(int row, int column)
	{
		if(enabledColumn)
		{
			if(column != 1)
				return true;
			return false;
		}
		if(column != 0)
			return true;
		return false;
	}

	/**
	 * A notice from the current record only redraws. Otherwise an IUserData argument becomes the
	 * new record and a null argument clears it; any other argument is ignored.
	 */
	public void update(Observable observable, Object data)
	{
		//If we changed the current datastruct or selected another
		if(observable == userData)
			fireTableDataChanged();
		else if(data instanceof IUserData)
		{
			setUserData((IUserData)data);
			fireTableDataChanged();
		}
		//If the event indicates a null user data
		else if(data == null)
		{
			setUserData(null);
			fireTableDataChanged();
		}
	}

	public IUserData getUserData()
	{
		return userData;
	}

	/**
	 * Unregisters from the old record before registering with the new one, so notices from a
	 * record no longer shown stop arriving.
	 */
	public void setUserData(IUserData userData)
	{
		if(this.userData instanceof Observable)
			((Observable)this.userData).deleteObserver(this);
		this.userData = userData;
		if(this.userData instanceof Observable)
			((Observable)this.userData).addObserver(this);
	}

	public boolean isEnabledColumn()
	{
		return enabledColumn;
	}

	public void setEnabledColumn(boolean enabledColumn)
	{
		this.enabledColumn = enabledColumn;
		// Structure, not just data, changes because the column count goes from 2 to 3 or back.
		this.fireTableStructureChanged();
	}
	
	public Class getColumnClass(int column)
	{
		// Reporting Boolean for the first column lets the table render and edit it as a checkbox.
		if(enabledColumn)
		{
			switch(column)
			{
			case(0):
				return Boolean.class;
			default:
				return super.getColumnClass(column);
			}
		}
		else
			return super.getColumnClass(column);
	}
}
