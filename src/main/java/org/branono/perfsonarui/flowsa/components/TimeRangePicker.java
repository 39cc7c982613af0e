package org.branono.perfsonarui.flowsa.components;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The TimeRangePicker chooses a start and end date and time. 
 *
 */
public class TimeRangePicker extends JPanel {
    /**
     * Create a time picker with a default model
     */
    public TimeRangePicker() {
        // Two separate model instances, so start and end change independently; sharing one would
        // tie them together.
        this(new DefaultDateTimeModel(), new DefaultDateTimeModel());
    }
    
    /**
     * Create a time picker with the selected models
     * 
     * @param startTimeModel the model for the start date and time
     * @param endTimeModel the model for the end date and time
     */
    public TimeRangePicker(DateTimeModel startTimeModel, DateTimeModel endTimeModel) {
        // Both models must be stored before the components below are built, because each factory
        // receives them and binds to them.
        startTime = startTimeModel;
        endTime = endTimeModel;
        
        JComponent startTimeLabel = createLabel("Start:");
        DateTimePicker startTimePanel = createStartTimePanel(startTime);
        JTextComponent startUnixField = createUnixField(startTime);
        JComponent endTimeLabel = createLabel("End:");
        // The end picker comes from the same createStartTimePanel factory, so overriding it
        // changes both pickers.
        DateTimePicker endTimePanel = createStartTimePanel(endTime);
        JTextComponent endUnixField = createUnixField(endTime);
        setLayout(createLayoutManager(startTimeLabel, startTimePanel, startUnixField, endTimeLabel, endTimePanel, endUnixField));
    }

    /**
     * Create the layout for the date picker by adding the given components 
     * into a group layout
     * 
     * @param beginLabel the label "Start:"
     * @param beginTime the date and time picker for the begin time
     * @param beginUnix the field with the Unix time for the begin time
     * @param endLabel the label "End:"
     * @param endTime the date and time picker for the end time
     * @param endUnix the field with the Unix time for the end time
     * @return the layout manager for this panel
     */
    protected LayoutManager createLayoutManager(JComponent beginLabel, DateTimePicker beginTime, JTextComponent beginUnix, JComponent endLabel, DateTimePicker endTime, JTextComponent endUnix) {
        // Three columns (labels, pickers, Unix-seconds fields) in two baseline-aligned rows.
        // Pickers and Unix fields have minimum and maximum equal to preferred size, so they never
        // stretch with the panel.
        GroupLayout layout = new GroupLayout(this);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(endLabel)
                    .add(beginLabel)
                )
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(beginTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(endTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                )
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                        .add(beginUnix, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(endUnix, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    )
                .addContainerGap()
            )
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(beginLabel)
                            .add(beginTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(beginUnix, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(endLabel)
                            .add(endTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(endUnix, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                    )
                )
                .addContainerGap()
            )
        );
        return layout;
    }
    
    /**
     * Create a new label for use in the time picker, override to apply modification to all labels
     * 
     * @param text the text for the label
     * @return the newly created label
     */
    protected JComponent createLabel(String text) {
        return new JLabel(text);
    }
    
    /**
     * Create a new Unix time picker.
     * 
     * @param dateTime the model for the date and time
     * @return the new Unix time picker
     */
    protected JTextComponent createUnixField(DateTimeModel dateTime) {
        // With grouping off, the shown value has no separators, and a separator typed by the user
        // ends parsing at that point.
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(0);
        format.setGroupingUsed(false);
        
        final JFormattedTextField field = new JFormattedTextField(format);
        // Model and field update each other. Changes whose source is this field are ignored here,
        // so text the user just typed is not rewritten.
        dateTime.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if(e.getSource() != field) {
                    // The model holds milliseconds and the field shows whole seconds. Integer
                    // division truncates toward zero: 1999 ms shows 1, and -1500 ms shows -1.
                    // getValue() must not return null.
                    field.setText(String.valueOf(dateTime.getValue().getTime() / 1000));
                }
            }
        });
        
        // Enter commits. parse(String) reads only the leading number: "17x" gives 17, and "12.9"
        // gives 12 after longValue. Scaling back to milliseconds sets any sub-second part to 0.
        // Inputs beyond Long.MAX_VALUE / 1000 overflow the multiplication. The field passes itself
        // to setValue, which matches the source check above.
        field.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    long value = format.parse(field.getText()).longValue();
                    dateTime.setValue(new Date(value * 1000), field);
                } catch (ParseException e1) {
                    // Just keep the previous values
                }
            }
        });
        
        // The initial text is set directly because the listener only reacts to later model
        // changes.
        field.setText(String.valueOf(dateTime.getValue().getTime() / 1000));
        // Ten columns fit a ten-digit seconds count.
        field.setColumns(10);
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        return field;
    }

    /**
     * Create a new date and time picker.
     * 
     * @param dateTime the model for the date and the time
     * @return the newly created date and time picker
     */
    protected DateTimePicker createStartTimePanel(DateTimeModel dateTime) {
        return new DateTimePicker(dateTime);
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
    
    public DateTimeModel getStartTime() {
        return startTime;
    }
    
    public DateTimeModel getEndTime() {
        return endTime;
    }

    /**
     * The version id to send across the wire
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * The model for the start date and time
     */
    private DateTimeModel startTime;
    
    /**
     * The model for the end date and time
     */
    private DateTimeModel endTime;
}
