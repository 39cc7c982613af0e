/*
 * Wraps a JTable over a UserDataTableModel in a titled scroll pane. The constructors differ only
 * in the JPanel settings they pass up before calling addWidgets, which builds the model, the table
 * and its focus handling.
 */
package org.branono.perfsonarui.ui.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.branono.perfsonarui.plugins.IUserData;

public class UserDataPanel extends JPanel {

	protected JTable userDataTable;
	protected UserDataTableModel tableModel;
	private static final long serialVersionUID = -7978320363642107550L;

	public UserDataPanel(IUserData userData, String[][] columns, boolean query) {
		addWidgets(userData, columns, query);
	}

	public UserDataPanel(IUserData userData, String[][] columns,
			boolean query, boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		addWidgets(userData, columns, query);
	}

	public UserDataPanel(IUserData userData, String[][] columns,
			boolean query, LayoutManager layout) {
		super(layout);
		addWidgets(userData, columns, query);
	}

	public UserDataPanel(IUserData userData, String[][] columns,
			boolean query, LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
		addWidgets(userData, columns, query);
	}

	public void addWidgets(IUserData userData, String[][] columns,
			boolean query) {

		// This replaces any layout passed to a constructor.
		setLayout(new BorderLayout());

		tableModel = new UserDataTableModel(userData, columns, query);

		userDataTable = new JTable(tableModel);

		userDataTable.setFocusTraversalKeysEnabled(true);
		userDataTable.setSurrendersFocusOnKeystroke(true);
		userDataTable.setRequestFocusEnabled(true);
		// Losing focus asks the active editor to stop, which saves the typed value into the model
		// instead of leaving it pending in the editor.
		userDataTable.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				super.focusLost(e);
				try {
					userDataTable.getCellEditor().stopCellEditing();
				} catch (Exception ex) {

					// NoOp: thrown when there is no cell
					// being edited to stop
				}

			}
		});

		userDataTable
				.setToolTipText("The query column is used to construct a query for the measurement data");

		JScrollPane scrollPane = new JScrollPane(userDataTable);
		scrollPane.setBorder(BorderFactory.createTitledBorder("Data"));

		// Both the viewport and the scroll pane request 200 by 100.
		userDataTable.setPreferredScrollableViewportSize(new Dimension(200,
				100));
		scrollPane.setPreferredSize(new Dimension(200, 100));
		add(scrollPane, BorderLayout.CENTER);

	}

	public UserDataTableModel getTableModel() {
		return tableModel;
	}

	public void setTableModel(UserDataTableModel tableModel) {
		// Only the stored reference changes; the table built in addWidgets keeps the model it was
		// created with.
		this.tableModel = tableModel;
	}
}
