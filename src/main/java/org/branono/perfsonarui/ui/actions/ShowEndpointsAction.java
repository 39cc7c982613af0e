/*
 * Copies each endpoint's enabled flag into a local array, shows it in a table where only the first
 * column can be edited, and on OK passes the array to apply, which writes the flags back and calls
 * every registered listener. Cancel never touches the endpoints, because the dialog edits only the
 * copy. Subclasses change what a click does to the other rows by overriding check.
 */
package org.branono.perfsonarui.ui.actions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MAEndpointList;

/**
 * Shows the endpoints in a dialog where the ones to ask are checked. On OK after the user clicked
 * in the list, the choice is applied and the listeners get the enabled endpoints, also when the
 * choice is the one already enabled.
 */
public class ShowEndpointsAction extends PSUIAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Told the enabled endpoints after the user confirmed the choice.
	 */
	public interface Listener {
		void selectionChanged(Collection<MAEndpoint> selected);
	}

	protected Set<String> eventTypes;
	protected MAEndpointList endpoints;
	protected List<Listener> listeners = new ArrayList<Listener>();

	public ShowEndpointsAction(Set<String> eventTypes, MAEndpointList endpoints) {
		super("Endpoints", null, "Query options");
		this.eventTypes = eventTypes;
		this.endpoints = endpoints;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void actionPerformed(ActionEvent event) {
		// The dialog edits this copy, and the endpoints change only in apply; the row count is the
		// number of endpoints when the dialog opened.
		final boolean[] checked = new boolean[endpoints.size()];
		// A one-element array so the anonymous table model can set it; it records whether any cell
		// was edited, so OK without a click applies nothing.
		final boolean[] chosen = { false };
		for (int i = 0; i < checked.length; i++) {
			checked[i] = endpoints.get(i).isEnabled();
		}
		final String[] names = { "Use", "Title", "URL", "Status" };
		JTable table = new JTable(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			public int getRowCount() {
				return checked.length;
			}

			public int getColumnCount() {
				return names.length;
			}

			public String getColumnName(int column) {
				return names[column];
			}

			public Class<?> getColumnClass(int column) {
				// Returning Boolean for column 0 makes JTable draw and edit that column as a check
				// box.
				return column == 0 ? Boolean.class : String.class;
			}

			public boolean isCellEditable(int row, int column) {
				return column == 0;
			}

			public Object getValueAt(int row, int column) {
				MAEndpoint e = endpoints.get(row);
				switch (column) {
				case 0:
					return checked[row];
				case 1:
					return e.getTitle();
				case 2:
					return e.getEndpoint();
				default:
					// The status, followed by ": " and the explanation only when the explanation
					// is not empty; status OK with explanation slow gives "OK: slow".
					return e.getStatus() + (e.getStatusExplanation().length() > 0 ? ": " + e.getStatusExplanation() : "");
				}
			}

			public void setValueAt(Object value, int row, int column) {
				chosen[0] = true;
				// The call goes through check so a subclass decides the effect on other rows, and
				// the whole table is refreshed because check may change rows other than this one.
				check(checked, row, (Boolean) value);
				fireTableDataChanged();
			}
		});
		table.getColumnModel().getColumn(0).setMaxWidth(40);
		// The height is 20 pixels per row with at least 3 rows: 2 endpoints give 60 and 5 give
		// 100.
		table.setPreferredScrollableViewportSize(new Dimension(640, 20 * Math.max(3, checked.length)));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel("Event types: " + eventTypes), BorderLayout.NORTH);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		// The choice is applied only on OK after an edit; Cancel, closing the dialog, or OK with
		// no click leave every endpoint as it was.
		if (JOptionPane.showConfirmDialog(frame, panel, "Endpoints", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION && chosen[0]) {
			apply(checked);
		}
	}

	/**
	 * Checks or unchecks the endpoint in the dialog.
	 */
	protected void check(boolean[] checked, int row, boolean value) {
		checked[row] = value;
	}

	/**
	 * Enables the checked endpoints and disables the others; tells the listeners.
	 */
	public void apply(boolean[] checked) {
		List<MAEndpoint> selected = new ArrayList<MAEndpoint>();
		// The first pass disables every unchecked endpoint; the second enables the checked ones
		// and collects them in list order.
		for (int i = 0; i < checked.length; i++) {
			if (!checked[i]) {
				endpoints.get(i).setEnabled(false);
			}
		}
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				endpoints.get(i).setEnabled(true);
				selected.add(endpoints.get(i));
			}
		}
		// Every listener gets the same list of checked endpoints, even when it is empty.
		for (Listener listener : listeners) {
			listener.selectionChanged(selected);
		}
	}
}
