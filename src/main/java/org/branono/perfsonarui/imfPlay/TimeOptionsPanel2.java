package org.branono.perfsonarui.imfPlay;

import java.awt.FlowLayout;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import org.jdesktop.swingx.JXDatePicker;

/**
 * A moment of the playground's query: its day in a date picker and its time of day in a spinner,
 * both at the current moment to begin with.
 */
public class TimeOptionsPanel2 extends JPanel {

	private static final long serialVersionUID = 1L;

	/** the panel's name, "START" or "STOP" */
	public String name;
	public JXDatePicker picker;
	public JSpinner spinner;

	public TimeOptionsPanel2(String name) {
		super(new FlowLayout(FlowLayout.LEFT, 5, 0));
		this.name = name;
		picker = new JXDatePicker(new Date());
		// SpinnerDateModel starts at the current moment; the editor shows only its time of day.
		spinner = new JSpinner(new SpinnerDateModel());
		spinner.setEditor(new JSpinner.DateEditor(spinner, "HH:mm:ss"));
		add(picker);
		add(spinner);
	}

	/**
	 * @return a copy of the picked day
	 */
	public Date getDate() {
		// Only the picker's day is read; the spinner's time of day is not added to it.
		return new Date(picker.getDate().getTime());
	}
}
