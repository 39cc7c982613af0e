package org.branono.perfsonarui.links;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.InetAddress;
import java.text.NumberFormat;
import java.util.Map;

import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.vertexedgegraph.Edge;

/**
 * Edge payload for one link. It holds measured utilization and capacity, and colours and labels
 * its edge from them.
 */
public class Interface
{

  // attributes
  private LinksModel model;
  private Edge<Router, Interface> edge;
  private MAEndpoint endpoint;
  private Map<String, String> propMap;
  private String host, direction;
  private double utilization, capacity;
  private String units;

  public Interface(LinksModel model, String host)
  {
    this.model = model;
    this.host = host;
    edge = null;
    direction = "Unknown";
    propMap = null;
    endpoint = null;
    // -1 marks unknown; updateEdge draws such edges gray with no text.
    utilization = -1;
    capacity = -1;
    units = "Bps";
    // The reverse lookup runs in the background. getHost returns the given name until it finishes,
    // and keeps that name if the lookup fails.
    Thread reverseDNS = new Thread()
    {
      public void run()
      {
        try
        {
          Interface.this.host = InetAddress.getByName(getHost()).getHostName();
        } catch (Exception ex)
        {
          // do nothing, just keep the old host name
        }
      }
    };
    reverseDNS.start();
  }

  public Map<String, String> getProperties()
  {
    return propMap;
  }

  public void setProperties(Map<String, String> propMap)
  {
    this.propMap = propMap;
    direction = propMap.get("direction");
    // Capacity arrives in bits and is stored in bytes to match the units "Bps": 1000000000 becomes
    // 125000000. A missing key makes parseDouble throw.
    capacity = Double.parseDouble(propMap.get("capacity")) / 8.0;
    updateEdge();
  }

  public String getProp(String name)
  {
    return propMap.get(name);
  }

  public MAEndpoint getEndpoint()
  {
    return endpoint;
  }

  public void setEndpoint(MAEndpoint endpoint)
  {
    this.endpoint = endpoint;
  }

  public String getHost()
  {
    return host;
  }

  public double getUtilization()
  {
    return utilization;
  }

  public void setUtilization(double utilization)
  {
    this.utilization = utilization;
    updateEdge();
  }

  public String getUnits()
  {
    return units;
  }

  public void setUnits(String units)
  {
    this.units = units;
  }

  public double getCapacity()
  {
    return capacity;
  }

  public double getPercentUtilization()
  {
    // There is no guard: capacity 0 yields Infinity or NaN.
    return utilization / capacity;
  }

  public Edge<Router, Interface> getEdge()
  {
    return edge;
  }

  public void setEdge(Edge<Router, Interface> edge)
  {
    this.edge = edge;
    // Each call adds another listener to the given edge.
    edge.addMouseListener(new InterfaceMouseListener());
    updateEdge();
  }

  public void updateEdge()
  {
    if (edge == null)
      return;
    if (propMap == null)
    {
      edge.setColor(Color.black);
      edge.setText("");
    }
    else if ((utilization < 0) || (capacity < 0))
    {
      edge.setColor(Color.gray);
      edge.setText("");
    }
    else
    {
      // set the edge's percent utilization text
      NumberFormat nf = NumberFormat.getPercentInstance();
      nf.setMinimumFractionDigits(2);

      // the range of colors will be [2^(-maxorder), 1], or about .00781 to 1
      int maxorder = 7;

      // the fraction to compute
      double fx = 0;

      // defensive, can't take log of 0 anyway
      if (getPercentUtilization() > 0.000001)
        fx = Math.max(0, Math.log(getPercentUtilization()) / Math.log(2) + maxorder) / maxorder;

      // set the edge's color, the hue goes from blue (2/3) at low utilization
      // to red (0) at full capacity
      edge.setColor(Color.getHSBColor((float) ((1 - fx) * 2 / 3), 1, 1));
      edge.setText(nf.format(getPercentUtilization()));
    }
  }

  /**
   * Use our custom mouse listener to update the interface panel.
   */
  private class InterfaceMouseListener implements MouseListener
  {

    /**
     * This method is called when the mouse enters the link on the visualization.
     * 
     * @param e
     *          the mouse event from the mouse movement
     */
    public void mouseEntered(MouseEvent e)
    {
      // Units are set first because setUnits also re-renders the previous utilization and capacity
      // with them.
      InterfaceDetailsPanel idp = model.getInterfaceDetailsPanel();
      idp.setHostName(host);
      idp.setDirection(direction);
      idp.setUnits(units);
      idp.setUtilization(utilization);
      idp.setCapacity(capacity);
    }

    /**
     * This method is called when the mouse exits the link on the visualization.
     * 
     * @param e
     *          the mouse event from the mouse movement
     */
    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * Do nothing for the unused methods.
     * 
     * @param e
     *          the mouse event from the mouse movement
     */
    public void mouseClicked(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }
  }

}
