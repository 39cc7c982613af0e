/*
 * Builds the raw query section: a free-text filter, a free-text aggregation rule and a selector
 * that moves flow field names between available and selected lists. Each editor writes its content
 * into the FlowsaMAUserData store under its own key, using "N/A" when the content is empty. An
 * Observer on the store redraws the editor when the stored value differs from what is shown, and
 * shows NULL_DATA or an empty string as an empty editor. Field names are stored as one
 * space-separated string.
 */
package org.branono.perfsonarui.flowsa.components;

import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.flowsa.FlowsaMAUserData;
import org.branono.perfsonarui.ui.panels.DefaultModifiableListModel;
import org.branono.perfsonarui.ui.panels.JDualListItemSelector;
import org.branono.perfsonarui.ui.panels.ModifiableListModel;

public class RawSpecificsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public RawSpecificsPanel(final FlowsaMAUserData model) {
		JComponent filterComponent = createFilterComponent(model);
		JComponent aggregationRuleComponent = createAggregationComponent(model);
		JComponent fieldComponent = createFieldComponent(model);

		setLayout(createLayout(filterComponent, aggregationRuleComponent,
				fieldComponent));
	}

	protected JComponent createFieldComponent(final FlowsaMAUserData model) {
		// Field names that can be chosen but are not selected at first.
		final ModifiableListModel<String> avail = new DefaultModifiableListModel<String>();
		avail.addAll(Arrays.asList(new String[] { "MsecFirstSeen",
				"MsecLastSeen", "AddressFamily", "SrcAS", "DstAS", "InputIF",
				"OutputIF", "TcpFlags", "Tos" }));
		final DefaultModifiableListModel<String> selected = new DefaultModifiableListModel<String>();
		// The listener is attached before the default fields are added, so the default selection
		// can reach the store. Only contentsChanged writes the store.
		selected.addListDataListener(new ListDataListener() {
			public void contentsChanged(ListDataEvent e) {
				StringBuilder builder = new StringBuilder();
				for (String item : selected.getAll()) {
					builder.append(item);
					builder.append(" ");
				}
				// Each name is followed by a space, so selecting Protocol and Bytes stores
				// "Protocol Bytes " with a trailing space.
				String value = builder.toString();
				if (!value.equals(""))
					model.setQuery("Raw fields", value);
				else
					model.setQuery("Raw fields", "N/A");
			}

			public void intervalAdded(ListDataEvent e) {
			}

			public void intervalRemoved(ListDataEvent e) {
			}

		});
		selected.addAll(Arrays.asList(new String[] { "TimeFirstSeen",
				"TimeLastSeen", "Protocol", "SrcAddress", "SrcPort",
				"DstAddress", "DstPort", "Packets", "Bytes" }));
		final JDualListItemSelector<String> fieldPanel = new JDualListItemSelector<String>(
				avail, selected);
		fieldPanel.setBorder(BorderFactory.createTitledBorder("Fields"));
		
		model.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				if (arg == "Raw fields") {
					String newValue = model.getQuery("Raw fields");
					StringBuilder builder = new StringBuilder();
					for (String item : selected.getAll()) {
						builder.append(item);
						builder.append(" ");
					}
					// Built the same way as the stored string, trailing space included, so an
					// unchanged selection compares equal and nothing is rebuilt.
					String currentValue = builder.toString();
					
					if (!newValue.equals(currentValue)) {
						// Every selected name is first returned to the available list, so each
						// name sits in exactly one list after the rebuild.
						avail.addAll(selected.getAll());
						// An empty or NULL_DATA value clears the selection; clearing is skipped
						// when nothing was selected.
						if (newValue.equals(AbstractUserData.NULL_DATA) || newValue.equals("")) {
							if (!currentValue.equals(""))
								selected.setList(new ArrayList<String>());
							return;
						}
						List<String>selectedValues = new ArrayList<String>();
						// The value is trimmed and split on single spaces; only names that
						// avail.remove reports as removed are selected, and the rest are dropped.
						for (String value :  newValue.trim().split(" ")) {
							if (avail.remove(value))
								selectedValues.add(value);
						}
						selected.setList(selectedValues);
					}
				}
			}
		});
		
		return fieldPanel;
	}

	protected JComponent createAggregationComponent(final FlowsaMAUserData model) {
		final JTextArea aggregationRuleField = new JTextArea(3, 20);
		// Every caret move, including typing, writes the current text to the store, with "N/A"
		// when the field is empty.
		aggregationRuleField.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				String value = aggregationRuleField.getText();
				if (value != null && !value.equals(""))
					model.setQuery("Raw Aggregation rule", value);
				else
					model.setQuery("Raw Aggregation rule", "N/A");
				// Focus is requested back on the field after each update.
				aggregationRuleField.requestFocusInWindow();
			}

		});

		JScrollPane aggregationRuleComponent = new JScrollPane(
				aggregationRuleField);
		aggregationRuleComponent.setBorder(BorderFactory
				.createTitledBorder("Aggregation rule:"));
		aggregationRuleComponent
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		aggregationRuleComponent
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		model.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				if (arg == "Raw Aggregation rule") {
					String filterValue = model.getQuery("Raw Aggregation rule");
					// The text is replaced only when it differs from the stored value.
					if (!filterValue.equals(aggregationRuleField.getText())) {
						aggregationRuleField
								.setText(filterValue
										.equals(AbstractUserData.NULL_DATA) ? ""
										: filterValue);
					}
				}
			}
		});

		return aggregationRuleComponent;
	}

	/**
	 * Works like createAggregationComponent but stores its text under "Raw Filter rule".
	 */
	protected JComponent createFilterComponent(final FlowsaMAUserData model) {
		final JTextArea filterField = new JTextArea(3, 20);
		filterField.setEditable(true);
		filterField.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				String value = filterField.getText();
				if (value != null && !value.equals(""))
					model.setQuery("Raw Filter rule", value);
				else
					model.setQuery("Raw Filter rule", "N/A");
				filterField.requestFocusInWindow();
			}

		});

		JScrollPane filterComponent = new JScrollPane(filterField);
		filterComponent.setBorder(BorderFactory
				.createTitledBorder("Filter:"));
		filterComponent
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		filterComponent
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		model.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				if (arg == "Raw Filter rule") {
					String filterValue = model.getQuery("Raw Filter rule");
					// The text is replaced only when it differs from the stored value.
					if (!filterValue.equals(filterField.getText())) {
						filterField
								.setText(filterValue
										.equals(AbstractUserData.NULL_DATA) ? ""
										: filterValue);
					}
				}
			}
		});

		return filterComponent;
	}

	/**
	 * Places the filter and aggregation editors side by side, each free to grow, with the field
	 * selector below them at full width.
	 */
	protected LayoutManager createLayout(JComponent filterComponent,
			JComponent aggregationRuleComponent, JComponent fieldComponent) {
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.LEADING)
				.add(layout
						.createSequentialGroup()
						.addContainerGap()
						.add(layout
								.createParallelGroup(GroupLayout.LEADING)
								.add(layout.createSequentialGroup().add(
										filterComponent,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
										.addPreferredGap(LayoutStyle.RELATED)
										.add(aggregationRuleComponent,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE))
								.add(fieldComponent,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.PREFERRED_SIZE,
										Short.MAX_VALUE)).addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.LEADING)
				.add(layout
						.createSequentialGroup()
						.add(layout
								.createParallelGroup(GroupLayout.LEADING)
								.add(aggregationRuleComponent,
										80, 120, Short.MAX_VALUE)
								.add(filterComponent,
										80, 120, Short.MAX_VALUE))
						.addPreferredGap(LayoutStyle.RELATED).add(
								fieldComponent, GroupLayout.DEFAULT_SIZE,
								GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap()));
		return layout;

	}
}
