/*
 * Lays out a one-row picker for a time window: a calendar date picker and an HH:mm:ss spinner give
 * the start, and a combo box of titled intervals gives the length. One property-change listener is
 * registered on both the picker and the spinner's text field, and it keeps the two in step. On
 * each committed time it publishes a new TimeRange, built from the picker's date and the current
 * interval, through setTimeRange. The combo box publishes the same way when the interval changes.
 * propertyChange takes a range arriving from elsewhere and moves the calendar selection to its
 * start.
 */
package org.branono.perfsonarui.ui.panels;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.calendar.SingleDaySelectionModel;
import org.branono.perfsonarui.plugins.TimeRange;
import org.branono.perfsonarui.ui.AbstractDatePanel;

public class TimeOptionsPanel extends AbstractDatePanel {
	
	/**
	 * Overwritten at the end of the constructor with the interval matching the combo box's
	 * selected item.
	 */
	protected long timeInterval = TimeRange.timeIntervals[2]; 
	protected final JSpinner spinner;
	protected final JXDatePicker picker;
	protected JRadioButton[] rb;
	private static final long serialVersionUID = -8195404202961314014L;
	
	/**
	 * Constructor with current time for date
	 */
	public TimeOptionsPanel() {
		this(new Date(), TimeRange.timeIntervals, TimeRange.timeIntervalsTitle, "");
	}
	
	/**
	 * Constructor with default timeIntervals, timeTitles, and hint text
	 * @param date default date
	 */
	public TimeOptionsPanel(Date date) {
		this(date, TimeRange.timeIntervals, TimeRange.timeIntervalsTitle, "");
	}
	
	/**
	 * Constructor with argument values
	 * @param date
	 * @param timeIntervals
	 * @param timeTitles
	 * @param hint
	 */
	public TimeOptionsPanel(Date date, long[] timeIntervals, String[] timeTitles, String hint) {
		super(date);
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		
		spinner = new JSpinner(new SpinnerDateModel());
		picker = new JXDatePicker();
		SingleDaySelectionModel selectionModel = new SingleDaySelectionModel();
		picker.getMonthView().setSelectionModel(selectionModel);
		picker.setTimeZone(TimeZone.getDefault());
		picker.setDate(date);
		// The picker's date is set first because the spinner is seeded from it.
		spinner.setValue(picker.getDate());
		
	    // The spinner shows only time of day, formatted in the picker's time zone so its hours
	    // match the day the picker shows.
	    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", picker.getLocale());
	    format.setTimeZone(picker.getTimeZone());

	    JFormattedTextField textField
	        = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
	    textField.setFormatterFactory(new DefaultFormatterFactory(new DateFormatter(format)));
	    
	    PropertyChangeListener l = new PropertyChangeListener() {			
			public void propertyChange(PropertyChangeEvent evt) {
				// "value" comes from the spinner's text field when an edited time commits, and the
				// null check covers a picker with no date chosen. The spinner's hours, minutes and
				// seconds are copied onto the picker's date before the range is rebuilt.
				if ("value".equals(evt.getPropertyName()) && getDate() != null) {
					Date time = (Date) spinner.getValue();
					getDate().setHours(time.getHours());
					getDate().setMinutes(time.getMinutes());
					getDate().setSeconds(time.getSeconds());

					setTimeRange(new TimeRange(picker.getDate(), getTimeInterval()));
				} else if ("date".equals(evt.getPropertyName())) {
					// A new date in the picker is pushed into the spinner; that changes the text
					// field's value, which runs the branch above and republishes the range.
					if (picker.getDate() != null) {
						spinner.setValue(picker.getDate());
					}
				}
			}
		};
		
		picker.addPropertyChangeListener(l);
		textField.addPropertyChangeListener(l);
		
	    JLabel fromLabel = new JLabel("From: ");
		add(fromLabel);
	    add(picker);
	    add(spinner);
	    JLabel duration = new JLabel(" Duration: ");
	    add(duration);
		JComboBox<String> intervals = new JComboBox<String>(timeTitles);
		intervals.setSelectedItem(TimeRange.getDayRange());
		intervals.setEditable(false);
		intervals.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				JComboBox<?> cb = (JComboBox<?>)e.getSource();
				// Titles and intervals are matched by position, so timeIntervals needs at least as
				// many entries as timeTitles.
				timeInterval = timeIntervals[cb.getSelectedIndex()];
				setTimeRange(new TimeRange(picker.getDate(), getTimeInterval()));
			}
		});
		timeInterval = timeIntervals[intervals.getSelectedIndex()];
		add(intervals);
		// The width is the sum of the parts' preferred widths, counting the duration label twice;
		// the height follows the picker.
		setPreferredSize(new Dimension((int)(fromLabel.getPreferredSize().width + picker.getPreferredSize().width + spinner.getPreferredSize().width + duration.getPreferredSize().width*2 + intervals.getPreferredSize().getWidth()), picker.getPreferredSize().height));
		// Pinning the maximum and minimum to the preferred size stops an enclosing BoxLayout from
		// stretching or squeezing the row.
		setMaximumSize(getPreferredSize());
		setMinimumSize(getPreferredSize());
	}
	
	/**
	 * May be null when the picker has no date; the listener checks for that.
	 */
	public Date getDate() {
		return picker.getDate();
	}

	public long getTimeInterval() {
		return timeInterval;
	}

	public String toString() {
		return "Summary statistics";
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if ("date".equals(evt.getPropertyName())) {
			if (evt.getNewValue() instanceof TimeRange) {
				// Only "date" events whose new value is a TimeRange are used. The range is rebuilt
				// from that range's start with TimeRange.getDayRange() as its length, while the
				// combo box and timeInterval are left unchanged.
				setTimeRange(new TimeRange(((TimeRange) evt.getNewValue()).getStart(), TimeRange.getDayRange()), false);
				picker.getMonthView().setSelectionDate(getTimeRange().getStart());
				picker.getMonthView().setFlaggedDates(getTimeRange().getStart());
			}
		}
	}

}
