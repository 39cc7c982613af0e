/*
 * Sends the chosen looking-glass command to the selected devices, with one SetupDataRequest per
 * distinct measurement point. run takes the selected device pairs from the parent panel and
 * reduces their measurement points to a list without duplicates. For each point it sets the
 * endpoint and the "endpoint", "command" and "parameters" queries on userData, then calls
 * makeRequest with a listener that hands each response to the parent. setParent must be called
 * before run, since run dereferences parent. Failures mark the endpoint as not alive and show an
 * error dialog.
 */
package org.branono.perfsonarui.lookingglass;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.branono.perfsonarui.MetadataListResponseListener;
import org.branono.perfsonarui.BranonoResponseEvent;
import org.branono.perfsonarui.SmartMARequest;
import org.branono.perfsonarui.lookingglass.model.LGEndpoint;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MAEndpointList;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.w3c.dom.Document;

public class LGSetupDataRequestAction extends BranonoRequestAction {

    protected MetaDataList dataList;
    protected MAEndpointList endpoints;
    /**
     * The parent supplies the selection, command and parameters and receives the responses; it is
     * only set through setParent.
     */
    protected LookingGlassMainPanel parent;

    private static final long serialVersionUID = 269024097063853042L;

    public LGSetupDataRequestAction(IBranonoRequest request, IUserData userData, MetaDataList dataList, MAEndpointList endpoints) {
        this(request, userData, dataList, endpoints, "Refresh nodes");
    }

    public LGSetupDataRequestAction(IBranonoRequest request, IUserData userData, MetaDataList dataList, MAEndpointList endpoints, String name) {
        this(request, userData, dataList, endpoints, name, null);
    }

    public LGSetupDataRequestAction(IBranonoRequest request, IUserData userData, MetaDataList dataList, MAEndpointList endpoints, String name, Icon icon) {
        super(request, userData, name, icon, "Execute query");
        setDataList(dataList);
        setEndpoints(endpoints);
        this.putValue(Action.SHORT_DESCRIPTION, "Sends the requested command to the selected devices.");
        this.putValue(Action.DEFAULT, "SetupDataRequestAction");
    }

    public Object run(ActionEvent event) {
        // Without a configured request nothing is sent and null is returned.
        if (request == null) {
            return null;
        }

        try {
            enableActions(true);
            dataList.clear();
            // Notifications stay off while the list is rebuilt and are switched back on after the
            // send loop.
            dataList.setNotificationEnabled(false);
            List eps = this.parent.getLookingGlassClientModel().getSelectedEndpoints();
            // Each run replaces the endpoints list, so the list passed to the constructor is
            // discarded.
            endpoints = new MAEndpointList();
            endpoints.setMultipleEndpoints(true);
            List templist = new ArrayList();
            //not all devices are communicating with the same mp, so we sort them by those
            for (Iterator it = eps.iterator(); it.hasNext();) {
                LGEndpoint endpoint = ((MPDevicePair) it.next()).getMp();
                // Duplicates are detected with LGEndpoint equality. For example, pairs (mpA,d1),
                // (mpA,d2) and (mpB,d3) give the endpoints [mpA, mpB], and therefore two requests.
                if (!templist.contains(endpoint)) {
                    templist.add(endpoint);
                }
            }
            for (Iterator it = templist.iterator(); it.hasNext();) {
                endpoints.add((LGEndpoint) it.next());
            }

            enableActions(false);
            boolean ok = false;
            parent.clearResults();
            // The loop stops before the next endpoint once the action is interrupted.
            for (int i = 0; i < endpoints.size() && !isInterrupted(); i++) {
                final LGEndpoint mae = (LGEndpoint) endpoints.get(i);
                // These are final copies so that the anonymous listener can capture the endpoint
                // it reports on.
                final LGEndpoint mp = mae;
                ok = true;

                dataList.setNotificationEnabled(false);
                userData.setEndpoint(mae);
                request.fireStatusMessage("Sending request to " + mp);
                try {
                    // On a call exception the listener clears the data list, marks the point as
                    // failed through handleException and clears the selection.
                    MetadataListResponseListener listener = new MetadataListResponseListener(dataList) {

                        public synchronized void callException(BranonoResponseEvent e) {
                            super.callException(e);
                            getDataList().clear();
                            logger.error(e.getException());

                            LGSetupDataRequestAction.this.handleException(e.getException(), mp);
                            e.getException().printStackTrace();
                            getDataList().setSelectedItem(null);
                        }

                        public synchronized void callCompleted(IBranonoRequest request) {
                            super.callCompleted(request);
                        }

                        public void process(IBranonoRequest request, IUserData uData, Document response) throws Exception {
                            super.process(request, uData, response);
                            // Each response is passed to the parent together with the measurement
                            // point that produced it.
                            LGSetupDataRequestAction.this.parent.setResponse(mp, response);

                        }

                        public synchronized void processingCompleted(IBranonoRequest request) {
                            super.processingCompleted(request);
                            getDataList().setSelectedItem(null);
                        }
                    };

                    //set selected devices in query
                    userData.setQuery("endpoint", parent.getSelectedDevices(mae));
                    //get selected command
                    userData.setQuery("command", parent.getSelectedCommand());

                    //get parameters
                    userData.setQuery("parameters", parent.getParameters());
                    // LGRequest.createRequest reads the three queries set just above. "endpoint"
                    // holds only the devices selected for this point.
                    request.makeRequest(userData, "SetupDataRequest", listener, false);
                    // The point is marked OK as soon as makeRequest returns. A later callException
                    // from the listener overwrites this through handleException.
                    mae.setStatus("OK");
                    mae.setStatusExplanation("OK");
                    mae.setAlive(true);
                } catch (Exception x) {
                    x.printStackTrace();
                    logger.error(x);
                    handleException(x, mae);
                }
            }
            // The value returned by isReady is not used here.
            if (request instanceof SmartMARequest) {
                ((SmartMARequest) request).isReady();
            }
            dataList.setNotificationEnabled(true);
            // This can only be true when endpoints exist but the loop sent nothing, which happens
            // only if the action was interrupted before the first iteration.
            if (!ok && endpoints.size() > 0) {
                JOptionPane.showMessageDialog(frame, "No IPPM service selected!", "Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception x) {
            x.printStackTrace();
            // Errors outside the per-endpoint handling are shown using the exception's toString.
            JOptionPane.showMessageDialog(frame, x, "Error", JOptionPane.ERROR_MESSAGE);
            logger.error(x);
        }
        // The result is always null, and done ignores it.
        return null;
    }

    public void done(Object result) {
    }

    public MetaDataList getDataList() {
        return dataList;
    }

    public void setDataList(MetaDataList dataList) {
        this.dataList = dataList;
    }

    /**
     * @return Returns the endpoints.
     */
    public synchronized MAEndpointList getEndpoints() {
        return endpoints;
    }

    /**
     * @param endpoints The endpoints to set.
     */
    public synchronized void setEndpoints(MAEndpointList endpoints) {
        this.endpoints = endpoints;
    }

    /**
     * Puts the exception message into the endpoint status, marks the endpoint as not alive and
     * shows a modal dialog. It is called both from the per-endpoint catch and from the listener's
     * callException.
     */
    protected void handleException(Exception x, MAEndpoint mae) {
        mae.setStatus(x.getMessage());
        mae.setStatusExplanation(x);
        mae.setAlive(false);
        JOptionPane.showMessageDialog(frame, x.getMessage() + "\nThere seems to be a problem with the connection\n" + "to the device. Please check if the URL is valid.", "Error", JOptionPane.ERROR_MESSAGE);
    }

    public void setParent(LookingGlassMainPanel lookingGlassMainPanel) {
        parent = lookingGlassMainPanel;
    }
}
