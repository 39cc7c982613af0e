/*
 * Lets the user edit one date-time value in two spinners, one showing the date and one showing the
 * time of day, both backed by a shared DateTimeModel. When a spinner changes, its listener copies
 * only its own calendar fields into the model's current value and writes the result back with the
 * spinner's parent as the event source. Each spinner also listens to the model and reloads itself
 * unless the event came from that spinner or its parent, so a spinner's own edits are not pushed
 * back into it. The model must be set before either field is built, because both read its value.
 */
package org.branono.perfsonarui.flowsa.components;

import java.awt.LayoutManager;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class DateTimePicker extends JPanel {

	public DateTimePicker() {
		this(new DefaultDateTimeModel());
	}

	/**
	 * The model is stored before the fields are created because createTimeField and
	 * createDateField read it through getModel().
	 */
	public DateTimePicker(DateTimeModel model) {
		super(null);
		if (model == null)
			throw new IllegalArgumentException("model should not be null");
		this.model = model;
		JComponent timeField = createTimeField(model);
		JComponent dateField = createDateField(model);

		setLayout(createLayoutManager(dateField, timeField));
	}

	/**
	 * Places the date spinner, then the time spinner, in one row at their preferred sizes, aligned
	 * on a shared text baseline.
	 */
	protected LayoutManager createLayoutManager(JComponent dateField, JComponent timeField) {
		GroupLayout layout = new GroupLayout(this);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.add(dateField, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE).addPreferredGap(
								LayoutStyle.RELATED)
						.add(timeField, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE).addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.LEADING)
				.add(layout
						.createParallelGroup(GroupLayout.BASELINE)
						.add(dateField, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.add(timeField, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)));
		return layout;
	}

	protected LayoutManager createLayoutManager() {
		return new GroupLayout(this);
	}

	/**
	 * A spinner edit keeps the model's hour, minute and second and replaces only its year, month
	 * and day, so editing the date never moves the time of day.
	 */
	protected JComponent createDateField(final DateTimeModel model) {
		final SpinnerDateModel spinnerModel = new SpinnerDateModel(getModel()
				.getValue(), null, null, Calendar.DAY_OF_MONTH);

		final JSpinner spinner = new JSpinner(spinnerModel);
		spinner.setEditor(new JSpinner.DateEditor(spinner, "yyyy-MM-dd"));
		ChangeListener listener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Calendar model = getCalendar(DateTimePicker.this
						.getModel().getValue());
				Calendar newDate = getCalendar(spinnerModel.getDate());

				model.set(Calendar.YEAR, newDate.get(Calendar.YEAR));
				model.set(Calendar.MONTH, newDate.get(Calendar.MONTH));
				model.set(Calendar.DAY_OF_MONTH, newDate
						.get(Calendar.DAY_OF_MONTH));
				// Using the parent as the source lets the model listener below recognise this
				// picker's own update and skip it.
				DateTimePicker.this.getModel().setValue(model.getTime(), spinner.getParent());
			}
		};
		spinner.addChangeListener(listener);

		model.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Events raised by this picker are ignored; any other change, such as another
				// panel setting the model, refreshes the spinner.
				if (e.getSource() != spinner.getParent() && e.getSource() != spinner) {
					// The listener is removed while the spinner is reloaded so that the reload is
					// not copied back into the model as a new edit.
					spinner.removeChangeListener(listener);
					spinner.getModel().setValue(
							DateTimePicker.this.getModel().getValue());
					spinner.addChangeListener(listener);
				}
			}
		});
		return spinner;
	}

	/**
	 * Mirrors createDateField but copies only the hour, minute and second, so editing the time
	 * keeps the model's date.
	 */
	protected JComponent createTimeField(final DateTimeModel model) {
		final SpinnerDateModel spinnerModel = new SpinnerDateModel(getModel()
				.getValue(), null, null, Calendar.DAY_OF_MONTH);

		final JSpinner spinner = new JSpinner(spinnerModel);
		spinner.setEditor(new JSpinner.DateEditor(spinner, "HH:mm:ss"));
		ChangeListener listener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Calendar model = getCalendar(DateTimePicker.this.getModel()
						.getValue());
				Calendar newTime = getCalendar(spinnerModel.getDate());

				model.set(Calendar.HOUR_OF_DAY, newTime
						.get(Calendar.HOUR_OF_DAY));
				model.set(Calendar.MINUTE, newTime.get(Calendar.MINUTE));
				model.set(Calendar.SECOND, newTime.get(Calendar.SECOND));
				DateTimePicker.this.getModel().setValue(model.getTime(), spinner.getParent());
			}
		};
		spinner.addChangeListener(listener);

		model.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (e.getSource() != spinner.getParent() && e.getSource() != spinner) {
					spinner.removeChangeListener(listener);
					spinner.getModel().setValue(
							DateTimePicker.this.getModel().getValue());
					spinner.addChangeListener(listener);
				}
			}
		});
		return spinner;
	}

	public DateTimeModel getModel() {
		return model;
	}

	/**
	 * Listeners are registered on the model, so they also hear changes made to the model from
	 * outside this picker.
	 */
	public void addChangeListener(ChangeListener listener) {
		model.addChangeListener(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		model.removeChangeListener(listener);
	}

	/**
	 * Converts a Date to a Calendar in the default time zone and locale so that single fields can
	 * be read or set.
	 */
	static Calendar getCalendar(Date value) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(value);
		return calendar;
	}

	private static final long serialVersionUID = 1L;

	private DateTimeModel model;
}
