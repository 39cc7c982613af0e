/*
 * Places every router of the links graph on a world map, then lays the graph out over a Robinson
 * projection of that map. run() first starts one DNS LOC lookup thread per router and joins them
 * in order, then starts a GeoIpTool web lookup thread for each router still unplaced and joins
 * those. Any routers left after that are interpolated or dropped at random into the Bermuda
 * triangle, depending on the model's setting, and router 0 is extrapolated from router 1. Each
 * exit path clears the graph's update suppression, so the screen refreshes once at the end.
 */
package org.branono.perfsonarui.links;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.mapprojection.MapProjection;
import org.branono.perfsonarui.mapprojection.RobinsonProjection;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.vertexedgegraph.Vertex;
import org.branono.perfsonarui.vertexedgegraph.VertexEdgeGraph;
import org.xbill.DNS.LOCRecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * An action for the request framework that sets each router's latitude, longitude, placement
 * method and, for guessed positions, vertex colour.
 */
public class GeoSpatialPlacingAction extends BranonoRequestAction
{

  /**
   * Supplies the graph, the map image and the interpolation setting that run() reads.
   */
  protected LinksModel model;

  // attributes
  private static Random rnd = new Random();

  // The LOC records are asked of the DNS server "host[:port]" that the setting links.dns.server
  // names, else of the system's.
  static
  {
    String server = System.getProperty("links.dns.server");
    if (server != null)
    {
      try
      {
        // A value without a colon keeps the resolver's own port; a port that is not a number
        // throws, and the resolver is then not installed.
        String[] hostPort = server.split(":");
        SimpleResolver resolver = new SimpleResolver(hostPort[0]);
        if (hostPort.length > 1)
          resolver.setPort(Integer.parseInt(hostPort[1]));
        Lookup.setDefaultResolver(resolver);
      } catch (Exception e)
      {
        // Any failure only reports the problem, and lookups keep using the default resolver.
        System.out.println("DNS server " + server + " not used\n" + e);
      }
    }
  }

  public GeoSpatialPlacingAction(LinksModel model, IBranonoRequest request)
  {
    super(request, new AbstractUserData(), "Geospatial placing", null, "Execute query");
    this.model = model;
  }

  @Override
  public Object run(ActionEvent e)
  {
    VertexEdgeGraph<Router, Interface> graph = model.getGraph();
    // Suppressing updates while positions change avoids a repaint per router; every return below
    // must undo it.
    graph.setSuppressUpdate(true);

    // initialize the hosts
    ArrayList<Vertex<Router, Interface>> vertices = new ArrayList<Vertex<Router, Interface>>(
        graph.getVertices());
    int count = vertices.size();
    // At least two routers are needed, because the code below always reads indices 1 and count-1.
    if (count < 2)
    {
      graph.setSuppressUpdate(false);
      return null;
    }
    boolean[] placed = new boolean[count];
    Router[] routers = new Router[count];
    String[] addresses = new String[count];

    // get all of the router structures
    for (int i = 0; i < count; i++)
      routers[i] = vertices.get(i).getData();

    // get the IP addresses
    for (int i = 0; i < count; i++)
      addresses[i] = routers[i].getHostAddress();

    // get the DNS LOC records
    request.fireStatusMessage("Starting DNS lookups");
    DNSLocLookup[] dnsLookups = new DNSLocLookup[count];
    for (int i = 0; i < count; i++)
    {
      // All threads start before any is joined, so the lookups run at the same time and the total
      // wait is about that of the slowest one.
      dnsLookups[i] = new DNSLocLookup(routers[i].getHostName());
      dnsLookups[i].start();
    }
    for (int i = 0; i < count; i++)
    {
      if (isInterrupted())
      {
        graph.setSuppressUpdate(false);
        return null;
      }
      request.fireStatusMessage("Retrieving DNS LOC lookup " + (i + 1) + "/" + count);
      try
      {
        // An interrupted join is ignored, and the success flag is then read as it stands.
        dnsLookups[i].join();
      } catch (Exception ex)
      {
        // do nothing
      }
      if (dnsLookups[i].success)
      {
        routers[i].updatePosition(dnsLookups[i].latitude, dnsLookups[i].longitude);
        placed[i] = true;
        routers[i].setPlacementMethod("LOC Record");
      }
    }

    // get Geo IP Tool lookups
    request.fireStatusMessage("Starting GeoIpTool lookups");
    GeoIpToolLookup[] geoIpLookups = new GeoIpToolLookup[count];
    for (int i = 0; i < count; i++)
    {
      geoIpLookups[i] = new GeoIpToolLookup(addresses[i]);
      // Only routers without a LOC position are queried, but a thread is made for all of them;
      // joining an unstarted thread returns at once and its success stays false.
      if (!placed[i])
        geoIpLookups[i].start();
    }
    for (int i = 0; i < count; i++)
    {
      if (isInterrupted())
      {
        graph.setSuppressUpdate(false);
        return null;
      }
      request.fireStatusMessage("Retrieving GeoIpTool lookup " + (i + 1) + "/" + count);
      try
      {
        geoIpLookups[i].join();
      } catch (Exception ex)
      {
        // do nothing
      }
      if (geoIpLookups[i].success)
      {
        routers[i].updatePosition(geoIpLookups[i].latitude, geoIpLookups[i].longitude);
        placed[i] = true;
        routers[i].setPlacementMethod("Geo IP Tool");
      }
    }

    // put first and last in Bermuda
    if (!placed[1])
    {
      Point2D point = bermuda();
      routers[1].setLatitude(point.getX());
      routers[1].setLongitude(point.getY());
      placed[1] = true;
      routers[1].setPlacementMethod("Fabricated");
      routers[1].getVertex().setColor(Color.gray);
    }
    // Fixing the last router guarantees the interpolation scan below always finds a placed router
    // to its right, so its inner loop ends.
    if (!placed[count - 1])
    {
      Point2D point = bermuda();
      routers[count - 1].setLatitude(point.getX());
      routers[count - 1].setLongitude(point.getY());
      placed[count - 1] = true;
      routers[count - 1].setPlacementMethod("Fabricated");
      routers[count - 1].getVertex().setColor(new Color(31, 31, 31));
    }

    // either interpolate all the unknown router locations or put each unknown
    // router in Bermuda
    if (model.getInterpolateRouterPositions())
    {
      // Index 0 is skipped here because it is always set by extrapolation below.
      for (int i = 1; i < count; i++)
      {
        if (!placed[i])
        {
          int amt = 1;
          // amt counts the run of unplaced routers starting at i.
          while (!placed[i + amt])
            amt++;
          Router left = routers[i - 1];
          Router right = routers[i + amt];
          // position all routers between the previous and next known router
          for (int j = 0; j < amt; j++)
          {
            // Fills the run with evenly spaced points: with left latitude 10, right latitude 40
            // and amt 2, routers i and i+1 get 20 and 30.
            routers[i + j]
                .setLatitude(left.getLatitude() + (right.getLatitude() - left.getLatitude()) * (j + 1)
                    / (amt + 1));
            routers[i + j].setLongitude(left.getLongitude() + (right.getLongitude() - left.getLongitude())
                * (j + 1) / (amt + 1));
            placed[i + j] = true;
            routers[i + j].setPlacementMethod("Interpolated");
            routers[i + j].getVertex().setColor(new Color(31, 31, 31));
          }
          // Together with the loop's own increment, this moves i just past the run that was
          // filled.
          i += amt - 1;
        }
      }
    }
    else
    {
      for (int i = 1; i < count; i++)
      {
        if (!placed[i])
        {
          Point2D point = bermuda();
          routers[i].setLatitude(point.getX());
          routers[i].setLongitude(point.getY());
          placed[i] = true;
          routers[i].setPlacementMethod("Fabricated");
          routers[i].getVertex().setColor(new Color(31, 31, 31));
        }
      }
    }

    // the first router is placed 1 away from the second router, continuing the
    // direction from the next router at a different location, or exactly east
    // if there is no such router
    double angle = 0.0;
    double distance = 1.0;
    Router first = routers[1];
    if (count > 2)
    {
      int i = 2;
      // Skips routers at the same spot as router 1, since they give no direction.
      while ((i < count) && (routers[i].getLatitude() == first.getLatitude())
          && (routers[i].getLongitude() == first.getLongitude()))
        i++;
      if (i < count)
      {
        Router second = routers[i];
        // atan2 of the latitude and longitude differences gives the direction from the second
        // router toward router 1, with east as angle 0.
        if ((second.getLatitude() != first.getLatitude()) || (second.getLongitude() != first.getLongitude()))
          angle = Math.atan2(first.getLatitude() - second.getLatitude(), first.getLongitude()
              - second.getLongitude());
      }
    }
    // Router 0 is always overwritten here, even if a lookup placed it: router 1 at (10, 20) and
    // the next distinct router at (10, 21) give angle pi, so router 0 lands at (10, 19).
    routers[0].setLatitude(first.getLatitude() + distance * Math.sin(angle));
    routers[0].setLongitude(first.getLongitude() + distance * Math.cos(angle));
    placed[0] = true;
    routers[0].setPlacementMethod("Extrapolated");
    routers[0].getVertex().setColor(new Color(31, 31, 31));

    if (isInterrupted())
    {
      graph.setSuppressUpdate(false);
      return null;
    }

    // create the map projection
    MapProjection projection = new RobinsonProjection(model.getMapImage(), 10, 1.0 * graph.getHeight()
        / graph.getWidth());
    // All points are added before any is projected.
    for (int i = 0; i < count; i++)
      projection.addPoint(vertices.get(i).getData().getLatitude(), vertices.get(i).getData()
          .getLongitude());

    // put all of the graphs points on the map
    Point2D[] points = new Point2D[count];
    for (int i = 0; i < count; i++)
      points[i] = projection.getPoint(vertices.get(i).getData().getLatitude(), vertices.get(i).getData()
          .getLongitude());
    for (int i = 0; i < count; i++)
    {
      // Projected coordinates are scaled by the graph's width and height, so they are treated as
      // fractions of the graph size.
      vertices.get(i).setX((int) (points[i].getX() * graph.getWidth()));
      vertices.get(i).setY((int) (points[i].getY() * graph.getHeight()));
    }
    // The projection's image replaces the map background, stretched to fit the graph.
    graph.setStretchBackgroundImage(true);
    graph.setBackgroundImage(projection.getImage());

    // force the graph to update its state which will update the screen
    graph.setSuppressUpdate(false);
    return null;
  }

  @Override
  public void done(Object result)
  {
  }

  // returns a random point in Bermuda
  private Point2D bermuda()
  {
    // Bermuda lies between (32.2, -64.45), (18.5, -66.9), and (25.48, -80.18)
    Point2D A = new Point2D.Double(32.2, -64.45);
    Point2D B = new Point2D.Double(18.5, -66.9);
    Point2D C = new Point2D.Double(25.48, -80.18);

    // Rejection sampling: X is drawn uniformly from the bounding box of the triangle (latitude
    // 18.5 to 32.2, longitude -80.18 to -64.45), and each test is the sign of a cross product that
    // rejects X if it lies on the wrong side of one edge.
    while (true)
    {
      Point2D X = new Point2D.Double(18.5 + rnd.nextDouble() * (32.2 - 18.5), -80.18 + rnd.nextDouble()
          * (-64.45 - -80.18));

      // see if X is outside of Bermuda
      if (((A.getX() - X.getX()) * (B.getY() - X.getY()) < (B.getX() - X.getX()) * (A.getY() - X.getY()))
          || ((B.getX() - X.getX()) * (C.getY() - X.getY()) < (C.getX() - X.getX()) * (B.getY() - X.getY()))
          || ((C.getX() - X.getX()) * (A.getY() - X.getY()) < (A.getX() - X.getX()) * (C.getY() - X.getY())))
        continue;

      // Points exactly on an edge pass, as the tests are strict.
      return X;
    }
  }

  /**
   * Perform a lookup of a hostname in DNS, trying more generic hostnames if necessary.
   */
  private class DNSLocLookup extends Thread
  {

    public String hostName;
    public double latitude, longitude;
    /**
     * Written by the thread and read only after join, which makes the values visible to the
     * caller.
     */
    public boolean success;

    public DNSLocLookup(String hostName)
    {
      this.hostName = hostName;
      this.success = false;
    }

    public void run()
    {
      // Drops the leftmost label on each try, so "a.b.c" tries "a.b.c" and then "b.c"; it stops
      // once no dot remains, so a bare "c" is never queried.
      while ((hostName.indexOf('.') != -1) && (success == false))
      {
        try
        {
          Lookup lookup = new Lookup(new Name(hostName), Type.LOC);
          Record recs[] = lookup.run();
          // An answer counts only if it is exactly one LOC record; a failure or any other answer
          // moves on to the shorter name.
          if ((recs != null) && (recs.length == 1) && (recs[0] instanceof org.xbill.DNS.LOCRecord))
          {
            LOCRecord rec = (LOCRecord) recs[0];
            latitude = rec.getLatitude();
            longitude = rec.getLongitude();
            success = true;
          }
        } catch (Exception e)
        {
          // do nothing, just try again
        }
        hostName = hostName.substring(hostName.indexOf('.') + 1);
      }
    }
  }

  /**
   * Connects to GeoIpTool and tries to find the lat / long information
   */
  private class GeoIpToolLookup extends Thread
  {

    public String hostName;
    public boolean success;
    public double latitude, longitude;

    public GeoIpToolLookup(String hostName)
    {
      this.hostName = hostName;
      this.latitude = this.longitude = 0;
      this.success = false;
    }

    public void run()
    {
      try
      {
        // build the URL; the setting links.geoip.url names another service of the same kind
        StringBuilder builder = new StringBuilder();
        // The address is appended as the final query value.
        builder.append(System.getProperty("links.geoip.url", "http://geoiptool.com/?IP="));
        // The address goes into the query unencoded.
        builder.append(hostName);

        // get the response
        URL url = new URL(builder.toString());
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        StringBuffer buf = new StringBuffer();
        String line;
        while ((line = in.readLine()) != null)
          buf.append(line);
        // Spaces and tabs are removed so the page matches the space-free markers that getProp
        // builds.
        String page = buf.toString().replace("\n", "").replace("\t", "").replace(" ", "");

        // extract the latitude and longitude
        latitude = Double.parseDouble(getProp(page, "Latitude"));
        // A missing property yields an empty string, which makes parseDouble throw, so success
        // stays false.
        longitude = Double.parseDouble(getProp(page, "Longitude"));
        success = true;
      } catch (Exception ex)
      {
        System.out.println("Geo IP Tool error\n" + ex);
      }
    }

    /**
     * Returns the value for a property.
     * 
     * @param page
     *          the HTML page to search
     * @param prop
     *          the property to look for
     * @return the value associated with a property
     */
    private String getProp(String page, String prop)
    {
      StringBuilder frontBuilder = new StringBuilder();
      frontBuilder.append("<tr><tdalign=\"right\"><spanclass=\"arial\">");
      frontBuilder.append(prop);
      frontBuilder.append(":</span></td><tdalign=\"left\"class=\"arial_bold\">");
      String front = frontBuilder.toString();
      String back = "</td></tr>";
      // Finds the labelled table row and returns the text between its value cell's opening tag and
      // the next row end, or an empty string if either marker is absent.
      int start = page.indexOf(front);
      if (start == -1)
        return "";
      start += front.length();
      int end = page.indexOf(back, start);
      if (end == -1)
        return "";
      return page.substring(start, end);
    }
  }
}
