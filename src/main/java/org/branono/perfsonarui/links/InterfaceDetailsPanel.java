/*
 * A Swing panel showing the host name, direction, utilization, capacity and percent utilization of
 * one interface as caption and value label pairs in a one-column grid. Each setter stores its
 * value and rewrites its label; the utilization and capacity setters also refresh the percentage,
 * and setUnits reapplies both so their unit suffix changes.
 */
package org.branono.perfsonarui.links;

import java.awt.Font;
import java.awt.GridLayout;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Contains the details for the last edge the user moved to. This panel should update whenever the
 * user moves over an edge.
 */
public class InterfaceDetailsPanel extends JPanel
{

  private JLabel lblHostName, lblDirection, lblUtilization, lblCapacity, lblPercentUtilization;

  private String hostName, direction;

  private double utilization, capacity;

  private String units;

  public InterfaceDetailsPanel()
  {
    hostName = direction = "";
    utilization = 0;
    // A capacity of 1 keeps getPercentUtilization at 0 rather than dividing by zero before any
    // interface is shown.
    capacity = 1;
    units = "";

    // currently, the interface details panel contains only labels
    // update as the needed information is known
    setLayout(new GridLayout(10, 1));

    add(new JLabel("Host Name"));
    lblHostName = new JLabel();
    add(lblHostName);

    add(new JLabel("Direction"));
    lblDirection = new JLabel();
    add(lblDirection);

    add(new JLabel("Utilization"));
    lblUtilization = new JLabel();
    add(lblUtilization);

    add(new JLabel("Capacity"));
    lblCapacity = new JLabel();
    add(lblCapacity);

    add(new JLabel("% Utilization"));
    lblPercentUtilization = new JLabel();
    add(lblPercentUtilization);

    // set up the label font and size
    Font f = new Font("Monospaced", Font.PLAIN, 12);
    lblHostName.setFont(f);
    lblDirection.setFont(f);
    lblUtilization.setFont(f);
    lblCapacity.setFont(f);
    lblPercentUtilization.setFont(f);
  }

  public void clear()
  {
    hostName = direction = "";
    utilization = 0;
    capacity = 1;
    units = "";

    lblHostName.setText("");
    lblDirection.setText("");
    lblUtilization.setText("");
    lblCapacity.setText("");
    lblPercentUtilization.setText("");
  }

  public String getHostName()
  {
    return hostName;
  }

  public void setHostName(String hostName)
  {
    this.hostName = hostName;
    lblHostName.setText("  " + hostName);
  }

  public String getDirection()
  {
    return direction;
  }

  public void setDirection(String direction)
  {
    this.direction = direction;
    lblDirection.setText("  " + direction);
  }

  public double getUtilization()
  {
    return utilization;
  }

  public void setUtilization(double utilization)
  {
    this.utilization = utilization;
    // A negative utilization means unknown; other values are shown truncated, so 1234.9 with units
    // "Bps" shows "1234 Bps".
    if (utilization >= 0)
      lblUtilization.setText("  " + (long) utilization + " " + units);
    else
      lblUtilization.setText("  Unknown");
    setPercentUtilization();
  }

  public double getCapacity()
  {
    return capacity;
  }

  public void setCapacity(double capacity)
  {
    this.capacity = capacity;
    // Zero is shown as Unknown too, because it cannot serve as a divisor.
    if (capacity > 0)
      lblCapacity.setText("  " + (long) capacity + " " + units);
    else
      lblCapacity.setText("  Unknown");
    setPercentUtilization();
  }

  public String getUnits()
  {
    return units;
  }

  public void setUnits(String units)
  {
    this.units = units;
    // Reapplying the stored values re-renders both labels and the percentage with the new unit
    // suffix.
    setUtilization(utilization);
    setCapacity(capacity);
  }

  public double getPercentUtilization()
  {
    // Unlike the label, this divides without checks: a capacity of 0 gives Infinity or NaN.
    return utilization / capacity;
  }

  private void setPercentUtilization()
  {
    if ((utilization >= 0) && (capacity > 0))
    {
      // With utilization 250 and capacity 1000 the label shows 25.00% in an English locale.
      double percentUtilization = utilization / capacity;
      NumberFormat nf = NumberFormat.getPercentInstance();
      nf.setMinimumFractionDigits(2);
      lblPercentUtilization.setText("  " + nf.format(percentUtilization));
    }
    else
    {
      lblPercentUtilization.setText("  Unknown");
    }
  }

  public String toString()
  {
    return "Interface Details";
  }

}
