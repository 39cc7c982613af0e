package org.branono.perfsonarui.links;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Contains the details for the last router the user moved to. This panel should update whenever
 * the user moves over a router.
 */
public class RouterDetailsPanel extends JPanel
{

  /**
   * The value labels. Each caption is a separate, unnamed label.
   */
  private JLabel lblHostName, lblAddress, lblLatitude, lblLongitude, lblPlacementMethod;

  public RouterDetailsPanel()
  {
    // like the interface details panel: a caption and a value label per detail
    setLayout(new GridLayout(10, 1));

    // Ten rows in one column hold five caption and value pairs, added in display order.
    add(new JLabel("Host Name"));
    lblHostName = new JLabel();
    add(lblHostName);

    add(new JLabel("Address"));
    lblAddress = new JLabel();
    add(lblAddress);

    add(new JLabel("Latitude"));
    lblLatitude = new JLabel();
    add(lblLatitude);

    add(new JLabel("Longitude"));
    lblLongitude = new JLabel();
    add(lblLongitude);

    add(new JLabel("Placement Method"));
    lblPlacementMethod = new JLabel();
    add(lblPlacementMethod);

    // Only the value labels get the monospaced font. The captions keep the default font.
    Font f = new Font("Monospaced", Font.PLAIN, 12);
    lblHostName.setFont(f);
    lblAddress.setFont(f);
    lblLatitude.setFont(f);
    lblLongitude.setFont(f);
    lblPlacementMethod.setFont(f);
  }

  /**
   * Shows the router's address; the other details are set one by one.
   */
  public void setRouter(Router router)
  {
    // Every value text starts with two spaces, which indents it under its caption.
    lblAddress.setText("  " + router.getHostAddress());
  }

  public void setHostName(String hostName)
  {
    lblHostName.setText("  " + hostName);
  }

  /**
   * @param latitude degrees north, NaN when unknown
   */
  public void setLatitude(double latitude)
  {
    // For example, 52.1 shows as "  52.1000". String.format uses the default locale, so the
    // decimal separator may be a comma.
    lblLatitude.setText("  " + (Double.isNaN(latitude) ? "Unknown" : String.format("%.4f", latitude)));
  }

  /**
   * @param longitude degrees east, NaN when unknown
   */
  public void setLongitude(double longitude)
  {
    lblLongitude.setText("  " + (Double.isNaN(longitude) ? "Unknown" : String.format("%.4f", longitude)));
  }

  public void setPlacementMethod(String placementMethod)
  {
    lblPlacementMethod.setText("  " + placementMethod);
  }

  public String toString()
  {
    return "Router Details";
  }

}
