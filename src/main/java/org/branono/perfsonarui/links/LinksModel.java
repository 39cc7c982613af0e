/*
 * The links plugin's model: it builds and holds the router and interface graph, the two details
 * panels, the world map image and the interpolation setting that the placement and search actions
 * read. The main panel exists only after createMainComponent runs, and the traceroute text methods
 * go through it. createDataRequestAction registers the traceroute search, link search and
 * geospatial placing actions in the shared action set and returns a live update action. The user
 * data it creates clears the graph, restores the map background and empties the traceroute text.
 */
package org.branono.perfsonarui.links;

import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.IBranonoSchema;
import org.branono.perfsonarui.PSException;
import org.branono.perfsonarui.SmartMARequest;
import org.branono.perfsonarui.playground.PlaygroundRequest;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MAEndpointList;
import org.branono.perfsonarui.ui.BranonoModel;
import org.branono.perfsonarui.ui.PluginMainPanel;
import org.branono.perfsonarui.ui.actions.PSUIAction;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.branono.perfsonarui.ui.actions.SetOptionsAction;
import org.branono.perfsonarui.ui.actions.ShowEndpointsAction;
import org.branono.perfsonarui.util.Collections;
import org.branono.perfsonarui.vertexedgegraph.VertexEdgeGraph;

public class LinksModel extends BranonoModel
{

  // graph for the visualization
  private VertexEdgeGraph<Router, Interface> graph;

  // the panel for this frontend
  private LinksPanel panel = null;

  // the panel specifying how the interface details are displayed
  private InterfaceDetailsPanel interfaceDetailsPanel;

  // the panel specifying how the router details are displayed
  private RouterDetailsPanel routerDetailsPanel;

  // if true, then all unpositioned routers will be interpolated instead
  // of simply being put in Bermuda
  private boolean interpolateRouterPositions;

  // the world map image
  private Image mapImage;

  public LinksModel()
  {
    interfaceDetailsPanel = new InterfaceDetailsPanel();
    routerDetailsPanel = new RouterDetailsPanel();
    try
    {
      // If map.jpg cannot be read from the working directory, mapImage stays null and the graph is
      // built without a background.
      mapImage = ImageIO.read(new File("map.jpg"));
    } catch (Exception e)
    {

    }
    interpolateRouterPositions = false;
    // Built after the image read so the graph receives the map, or null.
    graph = new VertexEdgeGraph<Router, Interface>(mapImage, true);
  }

  public PluginMainPanel createMainComponent(Component parentComponent)
  {
    panel = new LinksPanel(parentComponent, this);
    return panel;
  }

  public LinksPanel getPanel()
  {
    return panel;
  }

  public InterfaceDetailsPanel getInterfaceDetailsPanel()
  {
    return interfaceDetailsPanel;
  }

  public RouterDetailsPanel getRouterDetailsPanel()
  {
    return routerDetailsPanel;
  }

  public VertexEdgeGraph<Router, Interface> getGraph()
  {
    return graph;
  }

  public String getTracerouteText()
  {
    // panel is null until createMainComponent has run, so this and setTracerouteText need that
    // call first.
    return panel.retrieveTracerouteText();
  }

  public Image getMapImage()
  {
    return mapImage;
  }

  public boolean getInterpolateRouterPositions()
  {
    return interpolateRouterPositions;
  }

  public void setInterpolateRouterPositions(boolean interpolateRouterPositions)
  {
    this.interpolateRouterPositions = interpolateRouterPositions;
  }

  public void setTracerouteText(String tracerouteText)
  {
    panel.updateTracerouteText(tracerouteText);
  }

  public IUserData createUserData()
  {
    return new AbstractUserData()
    {

      public void clear()
      {
        super.clear();
        getGraph().clear();
        // Clearing the graph is followed by resetting the background, which the placing action
        // replaces with the projection's image.
        graph.setBackgroundImage(getMapImage());
        setTracerouteText("");
      }
    };
  }

  public BranonoRequestAction createDataRequestAction()
  {
    // Each action is put into the shared actions and handed that collection; the returned
    // LiveUpdateAction is not put into it here.
    BranonoRequestAction action = new LinksTracerouteSearchAction(this, request);
    actions.put(action);
    action.setActions(actions);
    action = new LinksSearchAction(this, request);
    actions.put(action);
    action.setActions(actions);
    action = new GeoSpatialPlacingAction(this, request);
    actions.put(action);
    action.setActions(actions);
    return new LiveUpdateAction(this, request);
  }

  public PSUIAction createEndpointsAction(Set<String> eventTypes, MAEndpointList endpointList)
  {
    return new ShowEndpointsAction(eventTypes, endpointList);
  }

  public PSUIAction createOptionsAction()
  {
    return new SetOptionsAction(this);
  }

  public JComponent[] createOptionsComponent(Component parentComponent)
  {
    return new JComponent[] { new LinksOptions(this) };
  }

  public MAEndpointList createEndpoints()
  {
    try
    {
      // Endpoints come from MA.conf in the working directory; any failure yields an empty list.
      MAEndpointList list = new MAEndpointList(new File("MA.conf"), null);
      return list;
    } catch (Exception x)
    {
      return new MAEndpointList();
    }
  }

  protected SmartMARequest createSmartRequest()
  {
    // An existing request is reused; otherwise each endpoint gets a new PlaygroundRequest.
    if (request != null) {
      return request;
    }
    return new SmartMARequest()
    {

      public IBranonoRequest createMARequest(MAEndpoint endpoint) throws PSException
      {
        return new PlaygroundRequest();
      }
    };
  }

  public Set<String> getEventTypes()
  {
    Set<String> eventTypes = new HashSet<String>();
    // The returned set is always empty.
    return Collections.umodifiableCopy(eventTypes);
  }

  protected BranonoRequestAction createMetadataRequestAction()
  {
    return null;
  }

  public List<IBranonoSchema> getSupportedRequests()
  {
    return null;
  }

  public JComponent[] createDetailsComponent(Component parentComponent)
  {
    // The interface details come first and the router details second.
    return new JComponent[] { interfaceDetailsPanel, routerDetailsPanel };
  }

  public String toString()
  {
    return "Links";
  }

  public int getOrder()
  {
    return 271828;
  }

}
