/*
 * Models one router on the link view: its address, a host name found by reverse lookup, its map
 * position and how that position was chosen, and the graph vertex that draws it. The constructor
 * starts the lookup on its own thread. getHostName waits for that thread, while the hover listener
 * reads whatever name is set at that moment. Hovering over the vertex copies the router's fields
 * into the model's details panel.
 */
package org.branono.perfsonarui.links;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.InetAddress;

import org.branono.perfsonarui.vertexedgegraph.Vertex;

/**
 * Represents the Router GUI Object on the Link Visualizer, utilizes vertexedgegraph
 * package to represent the visual.
 *
 */
public class Router {
    private LinksModel model;
    private Vertex<Router, Interface> vertex;
    private String hostAddress;
    private String hostName;
    private double longitude;
    private double latitude;
    private String placementMethod;
    private Thread reverseDNS;

    /**
     * hostName starts as the address and changes when the lookup thread succeeds. A failed lookup
     * keeps the address.
     */
    public Router(LinksModel model, String hostAddress) {
        this.model = model;
        this.hostAddress = hostAddress;
        this.hostName = hostAddress;
        this.vertex = null;
        // NaN marks a coordinate that has not been set yet.
        this.latitude = Double.NaN;
        this.longitude = Double.NaN;
        this.placementMethod = "N/A";

        reverseDNS = new Thread() {
            @Override
            public void run() {
                try {
                    // For an address string, getByName does no lookup, and getHostName then does
                    // the reverse lookup. Any failure leaves hostName as the address.
                    hostName = InetAddress.getByName(getHostAddress()).getHostName();
                } catch (Exception e) {
                }
            }
        };
        reverseDNS.start();
    }

    /**
     * Waits for the lookup thread. An interrupt is swallowed, and the current hostName is returned.
     */
    public String getHostName() {
        try {
            reverseDNS.join();
        } catch (Exception e) {
        }
        return hostName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Vertex<Router, Interface> getVertex() {
        return vertex;
    }

    /**
     * Each call adds another listener to the given vertex, so setting the same vertex twice fills
     * the panel twice per hover.
     */
    public void setVertex(Vertex<Router, Interface> vertex) {
        this.vertex = vertex;
        vertex.addMouseListener(new RouterMouseListener());
    }

    /**
     * Sets both coordinates together, with the same effect as calling both setters.
     */
    public void updatePosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getPlacementMethod() {
        return placementMethod;
    }

    public void setPlacementMethod(String placementMethod) {
        this.placementMethod = placementMethod;
    }

    private class RouterMouseListener implements MouseListener {

        @Override
        public void mouseEntered(MouseEvent e) {
            RouterDetailsPanel routerDetailsPanel = model.getRouterDetailsPanel();
            routerDetailsPanel.setRouter(Router.this);
            // Reads the field without joining the lookup thread, so the panel can show the raw
            // address while the lookup is still running.
            routerDetailsPanel.setHostName(hostName);
            routerDetailsPanel.setLongitude(longitude);
            routerDetailsPanel.setLatitude(latitude);
            routerDetailsPanel.setPlacementMethod(placementMethod);
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }
    }
}
