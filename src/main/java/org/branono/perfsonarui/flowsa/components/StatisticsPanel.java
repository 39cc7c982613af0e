/*
 * Shows a read-only summary of one Statistics object: twenty right-aligned, non-editable text
 * fields for flow, packet and byte counts (total, TCP, UDP, ICMP, other), first and last values,
 * msec first and last, and sequence failures, plus a titled "Range" box with start and end fields.
 * The constructor builds every component, passes the two range fields to createRangePanel, and
 * arranges everything with a swing-layout GroupLayout: a right-aligned label column, a fixed-width
 * field column, and the range box to their right. Callers then push data in through setStatistics,
 * which copies each string value into its field, formats the time range, or clears every field
 * when given null. The text fields are the only state shared between construction and later
 * updates.
 */
package org.branono.perfsonarui.flowsa.components;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.branono.perfsonarui.flowsa.Statistics;
import org.branono.perfsonarui.plugins.TimeRange;

/**
 * The panel keeps no reference to the Statistics it shows, so the display changes only when
 * setStatistics is called again.
 */
public class StatisticsPanel extends JPanel {
    /**
     * Builds and places everything in one pass; there are no add() calls because GroupLayout adds
     * a component to its host container when that component is put into one of its groups.
     */
    public StatisticsPanel() {
        // Labels stay local because their text never changes; which field a label sits beside is
        // decided by the baseline rows of the vertical group, not by the order of these
        // declarations.
        JLabel statsFlowsLabel = new JLabel("Flows");
        JLabel statsFlowsTcpLabel = new JLabel("Flows TCP");
        JLabel statsFlowsUdpLabel = new JLabel("Flows UDP");
        JLabel statsFlowsIcmpLabel = new JLabel("Flows ICMP");
        JLabel statsFlowsOthersLabel = new JLabel("Flows other");
        JLabel statsFlowsPacketsLabel = new JLabel("Packets");
        JLabel statsPacketsTcpLabel = new JLabel("Packets TCP");
        JLabel statsPacketsUdpLabel = new JLabel("Packets UDP");
        JLabel statsPacketsIcmpLabel = new JLabel("Packets ICMP");
        JLabel statsPacketsOtherLabel = new JLabel("Packets other");
        JLabel statsBytesLabel = new JLabel("Bytes");
        JLabel statsBytesTcpLabel = new JLabel("Bytes TCP");
        JLabel statsBytesUdpLabel = new JLabel("Bytes UDP");
        JLabel statsBytesIcmpLabel = new JLabel("Bytes ICMP");
        JLabel statsBytesOtherLabel = new JLabel("Bytes other");
        JLabel statsFirstLabel = new JLabel("First");
        JLabel statsLastLabel = new JLabel("Last");
        JLabel statsMsecFirstLabel = new JLabel("msec first");
        JLabel statsMsecLastLabel = new JLabel("msec last");
        JLabel statsSeqFailLabel = new JLabel("Sequence failures");
        
        // Fields are stored in instance fields, unlike the labels, because setStatistics rewrites
        // their text after construction.
        statsFlowsField = new JTextField();
        statsFlowsTcpField = new JTextField();
        statsFlowsudpField = new JTextField();
        statsFlowsIcmpField = new JTextField();
        statsFlowsOtherField = new JTextField();
        statsPacketsField = new JTextField();
        statsPacketsTcpField = new JTextField();
        statsPacketsUdpField = new JTextField();
        statsPacketsIcmpField = new JTextField();
        statsPacketsotherField = new JTextField();
        statsBytesField = new JTextField();
        statsBytesTcpField = new JTextField();
        statsBytesUdpField = new JTextField();
        statsBytesIcmpField = new JTextField();
        statsBytesOtherField = new JTextField();
        statsFirstField = new JTextField();
        statsLastField = new JTextField();
        statsMsecFirstField = new JTextField();
        statsMsecLastField = new JTextField();
        statsSeqFailField = new JTextField();
        
        // The range fields are stored in instance fields for setStatistics, but they are laid out
        // by createRangePanel inside its own panel rather than directly in this panel's groups.
        JLabel rangeStartLabel = new JLabel("Start");
        JLabel rangeEndLabel = new JLabel("End");
        rangeStartField = new JTextField();
        rangeEndField = new JTextField();
        
        // createRangePanel is overridable and is called from this constructor, so an override runs
        // before any subclass field initializers and should build its panel only from the
        // arguments it receives.
        JComponent rangePanel = createRangePanel(rangeStartLabel, rangeStartField, rangeEndLabel, rangeEndField);
        
        // Every statistics field is read-only and right-aligned, so values of different lengths
        // line up on their last digit down the column.
        statsFlowsField.setEditable(false);
        statsFlowsField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsFlowsTcpField.setEditable(false);
        statsFlowsTcpField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsFlowsudpField.setEditable(false);
        statsFlowsudpField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsFlowsIcmpField.setEditable(false);
        statsFlowsIcmpField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsFlowsOtherField.setEditable(false);
        statsFlowsOtherField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsPacketsField.setEditable(false);
        statsPacketsField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsPacketsTcpField.setEditable(false);
        statsPacketsTcpField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsPacketsUdpField.setEditable(false);
        statsPacketsUdpField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsPacketsIcmpField.setEditable(false);
        statsPacketsIcmpField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsPacketsotherField.setEditable(false);
        statsPacketsotherField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsBytesField.setEditable(false);
        statsBytesField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsBytesTcpField.setEditable(false);
        statsBytesTcpField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsBytesUdpField.setEditable(false);
        statsBytesUdpField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsBytesIcmpField.setEditable(false);
        statsBytesIcmpField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsBytesOtherField.setEditable(false);
        statsBytesOtherField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsFirstField.setEditable(false);
        statsFirstField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsLastField.setEditable(false);
        statsLastField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsMsecFirstField.setEditable(false);
        statsMsecFirstField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsMsecLastField.setEditable(false);
        statsMsecLastField.setHorizontalAlignment(SwingConstants.RIGHT);
        statsSeqFailField.setEditable(false);
        statsSeqFailField.setHorizontalAlignment(SwingConstants.RIGHT);
        
        // The range fields are read-only as well but keep the default leading alignment, unlike
        // the statistics fields.
        rangeStartField.setEditable(false);
        rangeEndField.setEditable(false);
        
        // The layout is bound to this panel as its host, so it must be installed on this same
        // panel, as done at the end of the constructor.
        GroupLayout layout = new GroupLayout(this);
        // Left to right: a margin of preferred 5 and at most 40, the trailing-aligned label
        // column, a related gap, the non-resizable field column, a gap of 0 to 30, the range box,
        // and a final gap that takes all spare width so the content stays packed to the left.
        // Order inside the label and field groups does not affect placement here.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addContainerGap(5, 40)
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(statsFlowsLabel)
                            .add(statsFlowsTcpLabel)
                            .add(statsFlowsUdpLabel)
                            .add(statsFlowsIcmpLabel)
                            .add(statsFlowsOthersLabel)
                            .add(statsFlowsPacketsLabel)
                            .add(statsPacketsTcpLabel)
                            .add(statsPacketsUdpLabel)
                            .add(statsPacketsIcmpLabel)
                            .add(statsPacketsOtherLabel)
                            .add(statsBytesIcmpLabel)
                            .add(statsBytesOtherLabel)
                            .add(statsFirstLabel)
                            .add(statsLastLabel)
                            .add(statsMsecFirstLabel)
                            .add(statsMsecLastLabel)
                            .add(statsBytesTcpLabel)
                            .add(statsBytesUdpLabel)
                            .add(statsBytesLabel)
                            .add(statsSeqFailLabel)
                        )
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                            .add(statsPacketsIcmpField, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                            .add(statsPacketsUdpField)
                            .add(statsPacketsTcpField)
                            .add(statsPacketsotherField)
                            .add(statsPacketsField)
                            .add(statsFlowsOtherField)
                            .add(statsFlowsIcmpField)
                            .add(statsFlowsudpField)
                            .add(statsFlowsTcpField)
                            .add(statsFlowsField)
                            .add(statsBytesField)
                            .add(statsSeqFailField)
                            .add(statsMsecLastField)
                            .add(statsMsecFirstField)
                            .add(statsBytesUdpField)
                            .add(statsBytesIcmpField)
                            .add(statsBytesOtherField)
                            .add(statsFirstField)
                            .add(statsLastField)
                            .add(statsBytesTcpField))
                        .addPreferredGap(LayoutStyle.RELATED, 0, 30)
                        .add(rangePanel)
                        .addContainerGap(0, Short.MAX_VALUE))
            );
        // Each BASELINE group pairs one label with its field as a row, and the rows stack top to
        // bottom in this order. The range box sits in a parallel branch above a stretchable gap,
        // so it stays at the top beside the first rows. GroupLayout needs every component in both
        // the horizontal and the vertical groups, so a new statistic needs its label and field
        // added to both.
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                    .addContainerGap(5, 40)
                    .add(layout.createParallelGroup()
                        .add(layout.createSequentialGroup()
                            .add(layout.createParallelGroup(
                                    GroupLayout.BASELINE)
                                .add(statsFlowsLabel)
                                .add(statsFlowsField))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsFlowsTcpField)
                                .add(statsFlowsTcpLabel))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsFlowsudpField)
                                .add(statsFlowsUdpLabel))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsFlowsIcmpField)
                                .add(statsFlowsIcmpLabel))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsFlowsOtherField)
                                .add(statsFlowsOthersLabel))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsPacketsField)
                                .add(statsFlowsPacketsLabel))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsPacketsTcpField)
                                .add(statsPacketsTcpLabel))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsPacketsUdpField)
                                .add(statsPacketsUdpLabel))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsPacketsIcmpField)
                                .add(statsPacketsIcmpLabel))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsPacketsotherField)
                                .add(statsPacketsOtherLabel))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsBytesLabel)
                                .add(statsBytesField))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsBytesTcpLabel)
                                .add(statsBytesTcpField))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsBytesUdpLabel)
                                .add(statsBytesUdpField))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsBytesIcmpLabel)
                                .add(statsBytesIcmpField))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsBytesOtherLabel)
                                .add(statsBytesOtherField))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsFirstLabel)
                                .add(statsFirstField))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsLastLabel)
                                .add(statsLastField))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsMsecFirstLabel)
                                .add(statsMsecFirstField))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsMsecLastLabel)
                                .add(statsMsecLastField))
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(statsSeqFailLabel)
                                .add(statsSeqFailField))
                        )
                        .add(layout.createSequentialGroup()
                            .add(rangePanel)
                            .addContainerGap(0, Short.MAX_VALUE))
                        )
                    .addContainerGap()
            );
        // Installs the finished layout; both axis groups are already set, so the first layout pass
        // sees complete constraints.
        setLayout(layout);
    }
    
    /**
     * Builds the titled box holding the start and end rows, using the components created by the
     * constructor, and returns it to be placed in the main layout.
     */
    protected JComponent createRangePanel(JLabel rangeStartLabel, JTextField rangeStartField, JLabel rangeEndLabel, JTextField rangeEndField) {
        JPanel rangePanel = new JPanel();
        // The titled border draws the "Range" caption and frame around the two rows.
        rangePanel.setBorder(BorderFactory.createTitledBorder("Range"));
        GroupLayout layout = new GroupLayout(rangePanel);
        // Labels share one column and fields another; each field has minimum and preferred width
        // 160 and maximum set to preferred, so both stay exactly 160 wide whatever space the box
        // is given.
        layout.setHorizontalGroup(
            layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup().add(rangeStartLabel).add(rangeEndLabel))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup().add(rangeStartField, 160, 160, GroupLayout.PREFERRED_SIZE).add(rangeEndField, 160, 160, GroupLayout.PREFERRED_SIZE))
                .addContainerGap()
            );
        // Two rows, start above end, each field held at its preferred height; there is a container
        // gap below the last row but none above the first.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
                .add(layout.createParallelGroup().add(rangeStartLabel).add(rangeStartField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup().add(rangeEndLabel).add(rangeEndField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap()
            );
        // The layout was built for rangePanel as its host, so it is installed on that same panel.
        rangePanel.setLayout(layout);
        return rangePanel;
    }

    /**
     * Updates every field from the given statistics, or clears them all when statistics is null.
     */
    public void setStatistics(Statistics statistics) {
        // Null clears all twenty-two fields, the two range fields included; setText(null) leaves a
        // text field empty.
        if (statistics == null) {
            statsBytesField.setText(null);
            statsBytesIcmpField.setText(null);
            statsBytesOtherField.setText(null);
            statsBytesTcpField.setText(null);
            statsBytesUdpField.setText(null);
            statsFirstField.setText(null);
            statsFlowsField.setText(null);
            statsFlowsIcmpField.setText(null);
            statsFlowsOtherField.setText(null);
            statsFlowsTcpField.setText(null);
            statsFlowsudpField.setText(null);
            statsLastField.setText(null);
            statsMsecFirstField.setText(null);
            statsMsecLastField.setText(null);
            statsPacketsField.setText(null);
            statsPacketsIcmpField.setText(null);
            statsPacketsTcpField.setText(null);
            statsPacketsUdpField.setText(null);
            statsPacketsotherField.setText(null);
            statsSeqFailField.setText(null);
            rangeStartField.setText(null);
            rangeEndField.setText(null);
        } else {
            // Each getter's string is shown exactly as returned with no formatting here, so number
            // formatting is decided by Statistics; a null from a getter empties that field.
            statsBytesField.setText(statistics.getBytes());
            statsBytesIcmpField.setText(statistics.getBytesIcmp());
            statsBytesOtherField.setText(statistics.getBytesOther());
            statsBytesTcpField.setText(statistics.getBytesTcp());
            statsBytesUdpField.setText(statistics.getBytesUdp());
            statsFirstField.setText(statistics.getFirst());
            statsFlowsField.setText(statistics.getFlows());
            statsFlowsIcmpField.setText(statistics.getFlowsIcmp());
            statsFlowsOtherField.setText(statistics.getFlowsOther());
            statsFlowsTcpField.setText(statistics.getFlowsTcp());
            statsFlowsudpField.setText(statistics.getFlowsUdp());
            statsLastField.setText(statistics.getLast());
            statsMsecFirstField.setText(statistics.getMsecFirst());
            statsMsecLastField.setText(statistics.getMsecLast());
            statsPacketsField.setText(statistics.getPackets());
            statsPacketsIcmpField.setText(statistics.getPacketsIcmp());
            statsPacketsTcpField.setText(statistics.getPacketsTcp());
            statsPacketsUdpField.setText(statistics.getPacketsUdp());
            statsPacketsotherField.setText(statistics.getPacketsOther());
            statsSeqFailField.setText(statistics.getSequenceFailures());
            // When the range is null the two range fields are left untouched and keep whatever
            // text they held before this call, for example from an earlier Statistics.
            TimeRange range = statistics.getRange();
            // A new formatter is made on every call and uses the default time zone and locale, so
            // the same range can show different text on machines set to different zones.
            DateFormat iso = new SimpleDateFormat(ISO8601_PATTERN);
            if(range != null) {
                // Start and end are formatted separately with the same pattern, so both fields
                // always show the same shape of timestamp.
                rangeStartField.setText(iso.format(range.getStart()));
                rangeEndField.setText(iso.format(range.getEnd()));
            }
        }
    }
    
    /**
     * Year-month-day, a literal space (quoted so it is not read as a pattern letter), then 24-hour
     * hours, minutes and seconds, each part zero-padded to its width, for example 09 rather than
     * 9; milliseconds and the zone are not shown.
     */
    private static final String ISO8601_PATTERN = "yyyy-MM-dd' 'HH:mm:ss";

    /**
     * JPanel is Serializable, so a fixed id is declared for this subclass.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Each of these fields is created once in the constructor and written later only by
     * setStatistics.
     */
    private JTextField statsBytesField;
    private JTextField statsBytesIcmpField;
    private JTextField statsBytesOtherField;
    private JTextField statsBytesTcpField;
    private JTextField statsBytesUdpField;
    /**
     * The first, last and msec fields show the getter strings unchanged, while the range fields
     * below are the only ones formatted with ISO8601_PATTERN.
     */
    private JTextField statsFirstField;
    private JTextField statsFlowsField;
    private JTextField statsFlowsIcmpField;
    private JTextField statsFlowsOtherField;
    private JTextField statsFlowsTcpField;
    private JTextField statsFlowsudpField;
    private JTextField statsLastField;
    private JTextField statsMsecFirstField;
    private JTextField statsMsecLastField;
    private JTextField statsPacketsField;
    private JTextField statsPacketsIcmpField;
    private JTextField statsPacketsTcpField;
    private JTextField statsPacketsUdpField;
    private JTextField statsPacketsotherField;
    private JTextField statsSeqFailField;
    /**
     * These two fields live inside the Range box returned by createRangePanel, not directly in
     * this panel's GroupLayout groups.
     */
    private JTextField rangeStartField;
    private JTextField rangeEndField;
}
