/*
 * Builds the result view of a flow tab: a top row with an information label and a toolbar, above a
 * scrollable area that shows the current query's result. The Previous and Next actions and the
 * result area each observe the shared FlowsaMAUserData. On a "queryCacheChanged" notification the
 * actions recompute their enabled state, and the area swaps in a statistics panel or a table for
 * the current result. Clicking Previous or Next only asks the model to shift its current query;
 * the view follows when the model notifies its observers. Toolbar buttons go through WrapAction so
 * they show each action's BIG_ICON.
 */
package org.branono.perfsonarui.flowsa.components;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.branono.perfsonarui.flowsa.FlowData;
import org.branono.perfsonarui.flowsa.FlowsaMATab;
import org.branono.perfsonarui.flowsa.FlowsaMAUserData;
import org.branono.perfsonarui.flowsa.Query;
import org.branono.perfsonarui.flowsa.Statistics;
import org.branono.perfsonarui.flowsa.TopData;
import org.branono.perfsonarui.ui.PluginMainPanel;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.ui.panels.ActionPanel;

public class ResultPanel extends PluginMainPanel {
	/**
	 * Toolbar action that moves the model to the next cached query; it is enabled only while the
	 * model reports a next query.
	 */
	public static class ShowNextResult extends AbstractAction implements
			Observer {
		private static final long serialVersionUID = 1L;
		private FlowsaMAUserData model;

		public ShowNextResult(FlowsaMAUserData model) {
			super("Next");
			this.model = model;

			setEnabled(false);
			putValue(BIG_ICON, ActionPanel
					.createImageIcon("org/branono/perfsonarui/ui/flowsa-right.png"));
			putValue(Action.SHORT_DESCRIPTION, "Show next");
			putValue(Action.LONG_DESCRIPTION, "Show's the next result");
			// Until the model sends a queryCacheChanged notification the action stays disabled,
			// even if a next query already exists.
			model.addObserver(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			model.shiftToNextQuery();
		}

		@Override
		public void update(Observable o, Object arg) {
			// Other notification arguments are ignored, so the enabled state changes only when the
			// query cache changes.
			if (arg == "queryCacheChanged") {
				setEnabled(model.hasNextQuery());
			}
		}
	}

	/**
	 * Mirror of ShowNextResult for stepping back; enabled only while the model has a previous
	 * query.
	 */
	public static class ShowPreviousResult extends AbstractAction implements
			Observer {
		private static final long serialVersionUID = 1L;
		private FlowsaMAUserData model;

		public ShowPreviousResult(FlowsaMAUserData model) {
			super("Previous");
			this.model = model;

			setEnabled(false);
			putValue(BIG_ICON, ActionPanel
					.createImageIcon("org/branono/perfsonarui/ui/flowsa-left.png"));
			putValue(Action.SHORT_DESCRIPTION, "Show previous");
			putValue(Action.LONG_DESCRIPTION, "Show's the previous result");
			model.addObserver(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			model.shiftToPreviousQuery();
		}

		@Override
		public void update(Observable o, Object arg) {
			if (arg == "queryCacheChanged") {
				setEnabled(model.hasPreviousQuery());
			}
		}
	}

	/**
	 * Scroll pane whose viewport switches between one reused ResultTable and one reused
	 * StatisticsPanel, depending on the type of the current query's result.
	 */
	public static class ResultDisplay extends JScrollPane implements Observer {
		private static final long serialVersionUID = 1L;

		private FlowsaMAUserData model;
		private ResultTable table;
		private StatisticsPanel panel;

		public ResultDisplay(FlowsaMAUserData model) {
			this.model = model;

			model.addObserver(this);
			// Before any result arrives the table shows a single column headed "No results yet."
			// and no rows.
			table = new ResultTable("No results yet.");
			panel = new StatisticsPanel();
			setViewportView(table);
		}

		@Override
		public void update(Observable o, Object arg) {
			if (arg == "queryCacheChanged") {
				Query current = model.getCurrentQuery();

				// With no current query, or a result of any other type, the view shown before is
				// kept.
				if (current != null) {
					if (current.getResult() instanceof Statistics) {
						panel.setStatistics((Statistics) current.getResult());
						setViewportView(panel);
						revalidate();
					} else if (current.getResult() instanceof TopData) {
						TopData result = (TopData) current.getResult();
						// TopData and FlowData both become a fresh table model on the same table,
						// which then rebuilds, sizes and reorders its columns.
						table.setModel(result);
						setViewportView(table);
					} else if (current.getResult() instanceof FlowData) {
						FlowData data = (FlowData) current.getResult();
						table.setModel(data);
						setViewportView(table);
					}
				}
			}
		}
	}

	/**
	 * Forwards every call to the wrapped action, so enabled state, values and property listeners
	 * all live on that action, and a button built from the wrapper follows its enable changes.
	 */
	public class WrapAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		private Action action;

		public WrapAction(Action action) {
			this.action = action;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			action.actionPerformed(e);
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener) {
			action.addPropertyChangeListener(listener);
		}

		@Override
		public Object getValue(String key) {
			// Buttons that JToolBar creates read SMALL_ICON, so answering it with the BIG_ICON
			// value makes the toolbar show the large icon; all other keys pass straight through.
			if (key == Action.SMALL_ICON) {
				return action.getValue(BIG_ICON);
			}

			return action.getValue(key);
		}

		@Override
		public boolean isEnabled() {
			return action.isEnabled();
		}

		@Override
		public void putValue(String key, Object value) {
			action.putValue(key, value);
		}

		@Override
		public void removePropertyChangeListener(
				PropertyChangeListener listener) {
			action.removePropertyChangeListener(listener);
		}

		@Override
		public void setEnabled(boolean b) {
			action.setEnabled(b);
		}
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Custom Action key under which the actions store their large toolbar icon.
	 */
	public static final String BIG_ICON = "BIG.ICON";
	
	public ResultPanel(Component parent, FlowsaMATab model,
			FlowsaMAUserData data) {
		// createControllBar reads the tab back through getModel() and casts it to FlowsaMATab.
		super(parent, model, null);

		JComponent resultInformationPanel = createResultInformationPanel();
		resultInformationPanel.setBorder(BorderFactory.createEtchedBorder());
		
		JComponent controllBar = createControllBar(data);
		JComponent resultComponent = createResultComponent(data);

		setLayout(createLayoutManager(resultInformationPanel, controllBar,
				resultComponent));
	}

	/**
	 * Left empty; the constructor builds and lays out all components itself.
	 */
	@Override
	protected void addWidgets() {
	}

	protected JComponent createResultInformationPanel() {
		JComponent resultInformationPanel = new JLabel();
		return resultInformationPanel;
	}

	/**
	 * Horizontally the result component spans the full width, with the information panel
	 * stretching left of the fixed-size toolbar in the row above; vertically that row comes first
	 * and the result component takes the remaining height, with 666 and 509 as its preferred
	 * sizes.
	 */
	protected LayoutManager createLayoutManager(
			JComponent resultInformationPanel, JComponent controllBar,
			JComponent resultComponent) {
		GroupLayout layout = new GroupLayout(this);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								GroupLayout.TRAILING,
								layout
										.createSequentialGroup()
										.addContainerGap()
										.add(
												layout
														.createParallelGroup(
																GroupLayout.TRAILING)
														.add(
																GroupLayout.LEADING,
																resultComponent,
																GroupLayout.DEFAULT_SIZE,
																666,
																Short.MAX_VALUE)
														.add(
																layout
																		.createSequentialGroup()
																		.add(
																				resultInformationPanel,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				controllBar,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.PREFERRED_SIZE)))
										.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING, false).add(
								resultInformationPanel, GroupLayout.DEFAULT_SIZE,
								GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(
								controllBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)).addPreferredGap(LayoutStyle.RELATED)
						.add(resultComponent, GroupLayout.DEFAULT_SIZE, 509,
								Short.MAX_VALUE)));
		return layout;
	}

	protected JComponent createResultComponent(FlowsaMAUserData model) {
		return new ResultDisplay(model);
	}

	/**
	 * Toolbar order is Previous, Next, a separator, then the tab's data request action; the bar
	 * cannot be dragged off and draws no border.
	 */
	protected JComponent createControllBar(FlowsaMAUserData data) {
		JToolBar controllBar = new JToolBar();
		controllBar.setFloatable(false);
		controllBar.setRollover(true);
		controllBar.setBorderPainted(false);

		controllBar.add(new WrapAction(new ShowPreviousResult(data)));
		controllBar.add(new WrapAction(new ShowNextResult(data)));
		controllBar.add(new JToolBar.Separator());

		BranonoRequestAction action = ((FlowsaMATab) getModel())
				.getDataRequestAction();
		// The icon is set on the tab's shared request action itself, which is also what
		// WrapAction.putValue would reach.
		action.putValue(BIG_ICON, ActionPanel.createImageIcon("org/branono/perfsonarui/ui/flowsa-fetch.png"));
		controllBar.add(new WrapAction(action));

		return controllBar;
	}
}
