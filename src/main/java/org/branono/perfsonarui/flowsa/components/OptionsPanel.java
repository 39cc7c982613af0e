/*
 * Builds the query options panel and keeps its controls in two-way sync with a FlowsaMAUserData
 * query store. Each control writes its value into the store under a fixed key, and an Observer on
 * the store pushes changes made elsewhere back into the control, but only when the stored value
 * differs from what the control already holds. The period section keeps the start moment strictly
 * before the end moment and stores both as whole seconds since the epoch. The query type, routers,
 * period and specifics sections are stacked by a GroupLayout.
 */
package org.branono.perfsonarui.flowsa.components;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.branono.perfsonarui.flowsa.FlowsaMAUserData;
import org.branono.perfsonarui.plugins.IUserData;

public class OptionsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private IUserData model;

	public OptionsPanel(final FlowsaMAUserData model) {
		super(null);
		this.model = model;

		JComponent queryTypePanel = createQueryTypePanel(model);
		JComponent routerPanel = createRouterPanel(model);
		JComponent periodPanel = createPeriodPanel(model);
		JComponent specificsPanel = createSpecificsPanel(model);
		configureLayout(queryTypePanel, routerPanel, periodPanel,
				specificsPanel);
	}

	protected JPanel createSpecificsPanel(final FlowsaMAUserData model) {
		JPanel specifics = new SpecificsPanel(model);
		specifics.setBorder(BorderFactory
				.createBevelBorder(BevelBorder.LOWERED));

		return specifics;
	}

	/**
	 * End starts at the current time; the same calendar is then moved back one minute for the
	 * start, which works only because DefaultDateTimeModel clones the calendar it receives.
	 */
	protected JPanel createPeriodPanel(final FlowsaMAUserData model) {
		final Calendar calendar = Calendar.getInstance();
		final DateTimeModel endTimeModel = new DefaultDateTimeModel(
				calendar);
		calendar.add(Calendar.MINUTE, -1);
		final DateTimeModel startTimeModel = new DefaultDateTimeModel(
				calendar);

		startTimeModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The condition holds when the start equals or passes the end.
				if (!startTimeModel.getValue().before(endTimeModel.getValue())) {
					// the start moment was moved to or past the end moment,
					// so move the end moment to one second after the start
					// moment
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(startTimeModel.getValue());
					calendar.add(Calendar.SECOND, 1);
					// Pushing the end forward fires the end listener, which then finds end after
					// start and stores End Moment without changing the start again.
					endTimeModel.setValue(calendar.getTime(), this);
				}
				// Milliseconds are truncated to whole seconds, so a start of 1500 ms is stored as
				// "1".
				model.setQuery("Start Moment", String.valueOf(startTimeModel
						.getValue().getTime() / 1000));

			}
		});
		endTimeModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The condition holds when the end equals or falls before the start.
				if (!endTimeModel.getValue().after(startTimeModel.getValue())) {
					// the end moment was moved to or before the start moment,
					// so move the start moment to one second before the end
					// moment
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(endTimeModel.getValue());
					calendar.add(Calendar.SECOND, -1);
					startTimeModel.setValue(calendar.getTime(), this);
				}
				model.setQuery("End Moment", String.valueOf(endTimeModel
						.getValue().getTime() / 1000));
			}
		});
		model.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				// The model is updated only when the stored seconds differ from the model's own,
				// so a value this panel just wrote does not cause another set.
				if (arg == "End Moment"
						&& !model.getQuery("End Moment").equals(
								String.valueOf(endTimeModel.getValue()
										.getTime() / 1000))) {
					try {
						Calendar calendar = Calendar.getInstance();
						// Stored seconds are turned back into milliseconds, for example "2"
						// becomes 2000 ms.
						calendar.setTimeInMillis(Long.parseLong(model
								.getQuery("End Moment")) * 1000L);
						endTimeModel.setValue(calendar.getTime(), this);
					} catch (NumberFormatException e) {
					}
				}

				if (arg == "Start Moment"
						&& !model.getQuery("Start Moment").equals(
								String.valueOf(startTimeModel.getValue()
										.getTime() / 1000))) {
					try {
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(Long.parseLong(model
								.getQuery("Start Moment")) * 1000L);
						startTimeModel.setValue(calendar.getTime(), this);
					} catch (NumberFormatException e) {
					}
				}
			}
		});
		TimeRangePicker picker = new TimeRangePicker(startTimeModel,
				endTimeModel);
		picker.setBorder(BorderFactory.createTitledBorder("Period:"));
		return picker;
	}

	protected JComponent createRouterPanel(final FlowsaMAUserData model) {
		JComponent routerPanel = new RouterPanel(model);
		routerPanel
				.setBorder(BorderFactory.createTitledBorder("Routers:"));
		return routerPanel;
	}

	/**
	 * A combo box lists every QueryType; choosing one stores its string form under "Query", and
	 * the observer maps a stored string back to a selection.
	 */
	protected JPanel createQueryTypePanel(final FlowsaMAUserData model) {
		JPanel queryTypePanel = new JPanel(null);
		queryTypePanel.setBorder(BorderFactory
				.createTitledBorder("Type:"));

		final JComboBox box = new JComboBox(new DefaultComboBoxModel(FlowsaMAUserData.QueryType
				.values()));

		box.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				model.setQuery("Query", String.valueOf(box.getSelectedItem()));
			}

		});
		
		model.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				if (arg == "Query") {
					FlowsaMAUserData.QueryType type = FlowsaMAUserData.QueryType.get(model.getQuery("Query"));
					// A stored string that QueryType.get does not resolve selects RAW.
					if (type == null)
						box.setSelectedItem(FlowsaMAUserData.QueryType.RAW);
					else
						box.setSelectedItem(type);
				}
			}
		});
		
		GroupLayout layout = new GroupLayout(queryTypePanel);
		queryTypePanel.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup().addContainerGap().add(box,
						GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup().addContainerGap().add(box,
						GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE).addContainerGap()));
		return queryTypePanel;
	}

	protected IUserData getModel() {
		return model;
	}

	/**
	 * Horizontally, the query type box keeps its preferred width and the routers panel takes the
	 * rest of the first row, while the period and specifics panels span the full width.
	 */
	protected LayoutManager configureLayout(JComponent queryTypePanel,
			JComponent routerPanel, JComponent periodPanel,
			JComponent specificsPanel) {
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.LEADING)
				.add(layout
						.createSequentialGroup()
						.addContainerGap()
						.add(queryTypePanel, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED).add(routerPanel,
								GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE).addContainerGap())
				.add(layout
						.createSequentialGroup()
						.addContainerGap()
						.add(periodPanel, GroupLayout.DEFAULT_SIZE,
								GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap()).add(specificsPanel,
						GroupLayout.DEFAULT_SIZE, 590, Short.MAX_VALUE));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.LEADING)
				.add(layout
						.createSequentialGroup()
						.addContainerGap()
						.add(layout
								.createParallelGroup(GroupLayout.LEADING, false)
								.add(queryTypePanel, GroupLayout.DEFAULT_SIZE,
										GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.add(routerPanel, GroupLayout.DEFAULT_SIZE,
										GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE))
						.addPreferredGap(LayoutStyle.RELATED)
						.add(periodPanel, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED).add(
								specificsPanel, GroupLayout.DEFAULT_SIZE, 310,
								Short.MAX_VALUE)));
		return layout;

	}

	/**
	 * Returned as the label where this panel is listed by name.
	 */
	public String toString() {
		return "Query Options";
	}
}
