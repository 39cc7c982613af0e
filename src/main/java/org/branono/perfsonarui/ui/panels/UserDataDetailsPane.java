/*
 * Shows a UserDataTable in a scroll pane under a label listing the titles of the data's endpoints.
 * When the user data or metadata list is Observable, the pane registers itself on it as an
 * Observer. Each notification that carries or comes from an IUserData rebuilds the label text
 * through getEndpointsTitle. The pane's size is fixed at construction from the table's row count.
 */
package org.branono.perfsonarui.ui.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MetaDataList;

public class UserDataDetailsPane extends JPanel implements Observer {
    
    protected JLabel label;
    protected UserDataTable table;
    protected JScrollPane pane;
    protected String title = "";
    
    

    private static final long serialVersionUID = 1924165855728764208L;
    
    public UserDataDetailsPane(String title, IUserData userData, Object[][] columns, boolean query, boolean enableColumn) {
	this(title, userData, columns, (boolean[])null, query, enableColumn);
    }

    public UserDataDetailsPane(String title, IUserData userData, Object[][] columns, boolean[] options_editable, boolean query, boolean enableColumn) {
	super(new BorderLayout());
	if(userData instanceof Observable){
	    ((Observable)userData).addObserver(this);
	}
	this.label = new JLabel();
        // The very large minimum width lets the label take the whole top edge.
        this.label.setMinimumSize(new Dimension(Integer.MAX_VALUE, 18));
	this.title = title;
	this.table = new UserDataTable(userData, columns, options_editable, query, enableColumn);
	this.pane = new JScrollPane(table);
	pane.setBorder(BorderFactory.createEtchedBorder());
	add(pane, BorderLayout.CENTER);
        this.add(label, BorderLayout.NORTH);
        this.label.setText(this.getEndpointsTitle(userData));
        // Allows 20 pixels per row plus 18 for the label, at a width of 200; three rows give 200
        // by 78. Rows added later do not resize the pane.
        int h = this.table.getModel().getRowCount() * 20;
        Dimension d = new Dimension(200, h + 18);
        this.table.setPreferredScrollableViewportSize(d);
        this.setPreferredSize(d);
        this.setMinimumSize(d);
    }
    
    public UserDataDetailsPane(String title, IUserData userData, MetaDataList dataList, Object[][] columns, boolean query, boolean enableColumn) {
	this(title, userData, dataList, columns, (boolean[])null, query, enableColumn);
    }
    
    public UserDataDetailsPane(String title, IUserData userData, MetaDataList dataList, Object[][] columns, boolean[] options_editable, boolean query, boolean enableColumn) {
	super(new BorderLayout());
	// Here the list is observed but the label text comes from userData. List notifications refresh
	// the label only when they carry an IUserData argument or the list itself is one.
	if(dataList instanceof Observable){
	    ((Observable)dataList).addObserver(this);
	}
	this.title = title;
        this.label = new JLabel();
        this.label.setMinimumSize(new Dimension(Integer.MAX_VALUE,18));
        this.label.setText(getEndpointsTitle(userData));
	this.table = new UserDataTable(dataList, columns, options_editable, query, enableColumn);
	this.pane = new JScrollPane(table);
	pane.setBorder(BorderFactory.createEtchedBorder());
	add(pane, BorderLayout.CENTER);
        this.add(label, BorderLayout.NORTH);
        int h = this.table.getModel().getRowCount() * 20;
        Dimension d = new Dimension(200, h + 18);
        this.table.setPreferredScrollableViewportSize(d);
        this.setPreferredSize(d);
        this.setMinimumSize(d);
    }

    /**
     * @return the table
     */
    public UserDataTable getTable() {
        return table;
    }

    /* (non-Javadoc)
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    public void update(Observable o, Object arg) {
        // The argument takes precedence over the source, so an observable can announce which user
        // data changed.
        if (arg instanceof IUserData) {
            updateBorder((IUserData) arg);
        } else if (o instanceof IUserData) {
        	updateBorder((IUserData) o);
        }
    }

    protected void updateBorder(IUserData o) {
    	label.setText(this.getEndpointsTitle(o));
	}

	protected String getEndpointsTitle(IUserData data) {
		Iterable<MAEndpoint> endpoints = data.getEndpoints();
		// A null endpoint collection yields "Unknown" and an empty one an empty string; titles A
		// and B yield "A,B" with no space.
		if (endpoints == null)
			return "Unknown";
		StringBuffer b = new StringBuffer();
		String delimiter = "";
		for (MAEndpoint e : endpoints) {
			b.append(delimiter);
			b.append(e.getTitle());
			delimiter = ",";
		}
		return b.toString();
	}

	public String toString() {
		return title;
	}

	public void setBackground(Color color) {
		super.setBackground(color);
		// table is still null if setBackground runs before construction finishes, so the table and
		// viewport are recoloured only once they exist.
		if (table != null) {
			table.setBackground(color);
			pane.getViewport().setBackground(color);
		}
	}

}
