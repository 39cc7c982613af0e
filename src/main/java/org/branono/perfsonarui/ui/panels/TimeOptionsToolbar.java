/*
 * Builds a vertical toolbar with one button per time interval, each carrying its interval as a
 * decimal-string action command. Clicking a button parses that command back. For every enabled
 * ITimeSetAction registered through addTimeAction, it keeps the action's current start, swaps in
 * the clicked interval and fires the action with the same event.
 */
package org.branono.perfsonarui.ui.panels;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JToolBar;

import org.branono.perfsonarui.plugins.TimeRange;
import org.branono.perfsonarui.ui.actions.ITimeSetAction;

/**
 * Displays a toolbar with a button for each time interval.
 */
public class TimeOptionsToolbar extends JToolBar implements ActionListener{
	
	private static final long serialVersionUID = 4341837965908270018L;
	protected ArrayList<ITimeSetAction> timeActions = null;
	protected JButton[] rb;

	/**
	 * Constructor with default hint text
	 * @param timeIntervals
	 * @param timeTitles
	 */
	public TimeOptionsToolbar(long[] timeIntervals, String[] timeTitles) {
		this(timeIntervals, timeTitles, "");
	}
	
	/**
	 * Constructor with argument values
	 * @param timeIntervals
	 * @param timeTitles
	 * @param hint
	 */
	public TimeOptionsToolbar(long[] timeIntervals, String[] timeTitles, String hint) {
		super(JToolBar.VERTICAL);
		setRollover(true);
		setEnabled(true);
		setBorder(BorderFactory.createTitledBorder("Time"));
		
		timeActions = new ArrayList<ITimeSetAction>();
		
		// time buttons
		ButtonGroup bg = new ButtonGroup();
		// timeTitles is indexed alongside timeIntervals, so it needs at least as many entries. An
		// empty timeIntervals array fails at rb[0] below.
		rb = new JButton[timeIntervals.length];
		for (int i = 0; i < timeIntervals.length; i++) {
			rb[i] = new JButton(timeTitles[i]);
			rb[i].setBounds(0, 0, 100, 8);
			rb[i].setActionCommand(Long.toString(timeIntervals[i]));
			rb[i].addActionListener(this);
			rb[i].setToolTipText(rb[i].getText()+" "+hint+" utilization");
			bg.add(rb[i]);
			add(rb[i]);
			// Only the fifth button starts selected; with fewer than five intervals, none is.
			rb[i].setSelected(i == 4);
		}
		setMinimumSize(new Dimension(64, 8*timeIntervals.length));
		// setBounds gave each button height 8 and no layout has run yet, so this comes to 8 per
		// button, for example 40 for five intervals.
		setPreferredSize(new Dimension(100, rb[0].getHeight()*timeIntervals.length));
	}
	
	public String toString() {
		return "Summary statistics";
	}

	public void actionPerformed(ActionEvent e) {
		if(timeActions == null){
			return;
		}
		// Any failure, such as an action command that is not a number, is printed and stops the
		// actions not yet updated.
		try {
			for(int i = 0; i < rb.length; i++){
				rb[i].setSelected(false);
			}
			JButton b = (JButton) e.getSource();
			b.setSelected(true);
			long ti = Long.parseLong(e.getActionCommand());
			for(int i = 0; i < timeActions.size(); i++){
				ITimeSetAction action = timeActions.get(i);
				setTime(e, action, ti);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	protected void setTime(ActionEvent e, ITimeSetAction action, long timeInterval) {
		if (!action.isEnabled())
			return;
		action.setTimeRange(new TimeRange(action.getTimeRange().getStart(), timeInterval));
		action.actionPerformed(e);
	}

	public void addTimeAction(ITimeSetAction timeAction) {
		timeActions.add(timeAction);
	}

}
