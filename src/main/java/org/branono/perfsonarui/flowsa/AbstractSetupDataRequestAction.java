/*
 * A Swing action that sends a "SetupDataRequest" through the inherited request for the inherited
 * user data and hands the reply to a response processor held in this class. The constructors fill
 * in defaults for name, icon and group before reaching the superclass. run checks that the request
 * and processor are set and calls the prepareQuery hook before sending. It reports start, elapsed
 * time or failure through the request's status messages, and shows a dialog when sending fails.
 */
package org.branono.perfsonarui.flowsa;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.branono.perfsonarui.SmartMARequest;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IBranonoResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;

public abstract class AbstractSetupDataRequestAction extends BranonoRequestAction {

    private static final long serialVersionUID = 1L;
    /**
     * Set by the constructor and replaceable through setResponseProcessor; run refuses to start
     * while it is null.
     */
    private IBranonoResponse responseProcessor;

    public AbstractSetupDataRequestAction(IBranonoRequest request, IUserData userData, IBranonoResponse responseProcessor) {
        this(request, userData, responseProcessor, "Query");
    }

    public AbstractSetupDataRequestAction(IBranonoRequest request, IUserData userData, IBranonoResponse responseProcessor, String name) {
        this(request, userData, responseProcessor, name, null);
    }

    public AbstractSetupDataRequestAction(IBranonoRequest request,
            IUserData userData, IBranonoResponse responseProcessor,
            String name, Icon icon) {
        // The constructor called here takes the processor before the user data, unlike the other
        // constructors, so argument order matters when calling it directly.
        this(request, responseProcessor, userData, name, icon, "Execute query");
    }

    public AbstractSetupDataRequestAction(IBranonoRequest request,
            IBranonoResponse responseProcessor, IUserData userData,
            String name, Icon icon, String group) {
        super(request, userData, name, icon, group);
        setResponseProcessor(responseProcessor);
        this.putValue(Action.SHORT_DESCRIPTION, "Run's a query");
    }

    public Object run(ActionEvent event) {
        // These checks sit outside the try block, so their exceptions reach the caller rather than
        // the error dialog.
        if (request == null) {
            throw new IllegalArgumentException("request cannot be null");
        }
        if (this.responseProcessor == null) {
            throw new IllegalArgumentException("response cannot be null");
        }
        // Taken once so the start and error messages show the same label; the success message
        // calls toString again after the request.
        String caption = userData.toString();
        try {
            request.fireStatusMessage("Sending request  for " + caption);
            // Runs before makeRequest so a subclass can adjust the user data that gets sent.
            prepareQuery(userData);
            request.makeRequest(this.userData, "SetupDataRequest", responseProcessor, false);
            if (request instanceof SmartMARequest) {
                ((SmartMARequest) request).isReady();
            }
            
            request.fireStatusMessage(userData.toString() + " data retrieved in "
                    + userData.getServiceTime()
                    + " ms.");

        } catch (Exception x) {
            request.fireStatusMessage("Error retrieving data " + caption);
            // Any exception from preparing or sending ends here; it is shown through its toString
            // in a dialog owned by the inherited frame, then logged, and run still returns null.
            JOptionPane.showMessageDialog(frame, x,
                    "Error", JOptionPane.ERROR_MESSAGE);
            logger.error(x);
        }
        return null;
    }

    /**
     * Hook with no effect by default; overriding it is the way to change the user data just before
     * each request.
     */
    protected void prepareQuery(IUserData userData) {
        
    }

    public IBranonoResponse getResponseProcessor() {
        return this.responseProcessor;
    }
    
    public void setResponseProcessor(IBranonoResponse response) {
        this.responseProcessor = response;
    }


}
