/*
 * Builds the Swing panel of a looking-glass plugin, where the user picks a measurement point, then
 * one of its devices, then a command for that device, gathers measurement point/device pairs into
 * a list, and reads each endpoint's response in its own tab. LookingGlassClientModel holds the
 * metadata and the results, and the combobox and list models wrap it. Choosing a measurement point
 * fires an action from the inherited action map, and the metadata document reaches
 * webserviceComboboxActionperformedHandler, which refills the device combobox. Choosing a device
 * refills the command combobox, and choosing a command fills the description, syntax and
 * OS-command fields. Each change reported by the client model makes stateChanged rebuild the
 * result tabs, and the busy flag orders the bulk-add handler after each metadata load.
 */
package org.branono.perfsonarui.lookingglass;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.branono.perfsonarui.lookingglass.model.Command;
import org.branono.perfsonarui.lookingglass.model.DeviceComboboxModel;
import org.branono.perfsonarui.lookingglass.model.DeviceListModel;
import org.branono.perfsonarui.lookingglass.model.FunctionComboboxModel;
import org.branono.perfsonarui.lookingglass.model.LGEndpoint;
import org.branono.perfsonarui.lookingglass.model.LatestResultListModel;
import org.branono.perfsonarui.lookingglass.model.LookingGlassClientModel;
import org.branono.perfsonarui.lookingglass.model.WebserviceComboboxModel;
import org.branono.perfsonarui.lookingglass.model.WebservicesModel;
import org.branono.perfsonarui.lookingglass.support.TextHighlighter;
import org.branono.perfsonarui.plugins.IBranonoTab;
import org.branono.perfsonarui.ui.PluginMainPanel;
import org.branono.perfsonarui.ui.actions.PSActionMap;
import org.w3c.dom.Document;

public class LookingGlassMainPanel extends PluginMainPanel  implements ChangeListener,ListSelectionListener{
	protected javax.swing.JTextArea demo;
	private static final long serialVersionUID = -9200520537475864945L;
    private ButtonGroup buttonGroup1;
    private JButton addDeviceButton;
    private JButton removeDeviceButton;
    private JButton exportButton;
    private JButton highlightButton;
    private JButton importButton;
    private JButton clearButton;
    private JButton addAllButton;
    private JButton addAllDevicesButton;
    private JCheckBox jCheckBox1;
    private JComboBox functionCombobox;
    private JComboBox webserviceCombobox;
    private JComboBox deviceCombobox;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JList deviceList;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JRadioButton jRadioButton1;
    private JRadioButton jRadioButton2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTabbedPane jTabbedPane1;
    private JTextArea resultTextArea;
    private JTextField parameterStringTextField;
    private JTextField descriptionTextField;
    private JTextField syntaxTextField;
    private JTextField commandTextField;
    private JTextField searchTextField;
    /**
     * Shared by every combobox and list model built in addWidgets; this panel listens to it, so
     * every change it reports rebuilds the result tabs in stateChanged.
     */
    private LookingGlassClientModel model;
    private WebserviceComboboxModel webserviceComboboxModel;
    /**
     * True while webserviceComboboxActionperformedHandler loads metadata;
     * addAllDevicesAndMPsActionPerformed polls it to know when a measurement point's devices are
     * ready, and setBusy lets other code set it.
     */
    private boolean busy = false;
    private InfiniteProgressPanel infiniteProgressPanel;
    /**
     * One event instance is reused for every notification sent by fireStateChanged; its source is
     * the string given in addWidgets, not this panel.
     */
    private ChangeEvent changeEvent;
    private DeviceComboboxModel deviceComboboxModel;
    private FunctionComboboxModel functionComboboxModel;
    private DeviceListModel deviceListModel;
    private LatestResultListModel latestResultListModel;
    private IBranonoTab tab;
    private WebservicesModel webservicesModel;
    
    //configuration variables
    private boolean and = true;
    private boolean importExportEnabled = false;	//True=allows list to be imported/exported / Note: functionality has not been implemented reliably so far
    private boolean searchEnabled = false;		//False=disables highlightsearch	/ Note: functionality has not been implemented reliably so far
    private boolean andOrEnabled = false;		//False=disables and/or selection	/ Note: functionality has not been implemented reliably so far
    private boolean appendEnabled = false;		//False=disables appendong checkbox	/ Note: functionality has not been implemented reliably so far
    
    /** Creates new form LookingGlassMainPanel
     * @param parentFrame */
    public LookingGlassMainPanel(Component parentFrame, IBranonoTab tab) {
    	// Once the superclass constructor returns, the tab is kept, and a WebservicesModel is
    	// built and initialised from the tab's endpoint list only when WebservicesModel.isFirst()
    	// is true.
    	super(parentFrame,tab);
    	this.tab = tab;
    	if(WebservicesModel.isFirst()){
        	webservicesModel = new WebservicesModel(tab.getEndpointList());
        	webservicesModel.initWebservicesModel();
        }
    }
    
    /**
     * Returns null for any panel whose constructor found WebservicesModel.isFirst() false.
     */
    public WebservicesModel getWebservicesModel(){
    	return webservicesModel;
    }

	@Override
	protected void addWidgets() {
		// The client model is created first because each model built below takes it as its data
		// source.
		model = new LookingGlassClientModel();
        model.addChangeListener(this);
        infiniteProgressPanel = new InfiniteProgressPanel();
        // listenerList is the field inherited from JComponent; it is replaced with an empty
        // EventListenerList here, and addChangeListener below stores the webservice combobox model
        // in it, so fireStateChanged reaches that model.
        listenerList = new EventListenerList();
        changeEvent = new ChangeEvent("webservicesAlteration");
        webserviceComboboxModel = new WebserviceComboboxModel();
        deviceComboboxModel = new DeviceComboboxModel(model);
        functionComboboxModel = new FunctionComboboxModel(model);
        deviceListModel = new DeviceListModel(model);
        latestResultListModel = new LatestResultListModel(model);
        addChangeListener(webserviceComboboxModel);
        
        // Java evaluates the arguments from left to right, so addTopPane runs first; it creates
        // the search field, highlight button, append checkbox, tabbed pane and result area that
        // addBottomPane only configures.
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,addTopPane(),addBottomPane());
		add(split);		
	}

	/**
	 * Creates the widgets of both panes, wires their handlers, and returns the request panel,
	 * which holds the device panel on the left and the command panel on the right.
	 */
	private JPanel addTopPane() {
		buttonGroup1 = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        webserviceCombobox = new javax.swing.JComboBox();
        jLabel7 = new javax.swing.JLabel();
        deviceCombobox = new javax.swing.JComboBox();
        addDeviceButton = new javax.swing.JButton();
        removeDeviceButton = new javax.swing.JButton();
        jLabel8 = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        deviceList = new javax.swing.JList();
        exportButton = new javax.swing.JButton();
        importButton = new javax.swing.JButton();
        clearButton = new javax.swing.JButton();
        addAllButton = new javax.swing.JButton();
        addAllDevicesButton = new javax.swing.JButton();
        jPanel5 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        functionCombobox = new javax.swing.JComboBox();
        jLabel2 = new javax.swing.JLabel();
        parameterStringTextField = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        descriptionTextField = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        syntaxTextField = new javax.swing.JTextField();
        commandTextField = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        jRadioButton1 = new javax.swing.JRadioButton();
        jRadioButton2 = new javax.swing.JRadioButton();
        jPanel2 = new javax.swing.JPanel();
        searchTextField = new javax.swing.JTextField();
        highlightButton = new javax.swing.JButton();
        jCheckBox1 = new javax.swing.JCheckBox();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        resultTextArea = new javax.swing.JTextArea();

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Request"));

        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder("Device Information"));

        jLabel6.setText("Telnet/SSH MP:");

        jLabel7.setText("Device:");

        addDeviceButton.setText("Add");
        // Add stays disabled until deviceComboboxHandler sees a selected device.
        addDeviceButton.setEnabled(false);
        addDeviceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addDeviceButtonActionPerformed(evt);
            }
        });

        removeDeviceButton.setText("Remove");
        // Remove is enabled by the add handlers once the device list holds an entry, and disabled
        // again when it becomes empty.
        removeDeviceButton.setEnabled(false);
        removeDeviceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeDeviceButtonActionPerformed(evt);
            }
        });

        jLabel8.setText("Device List:");

        // The list shows the measurement point/device pairs held by deviceListModel; the panel
        // itself receives its selection events.
        deviceList.setModel(deviceListModel);
        deviceList.addListSelectionListener(this);
        jScrollPane2.setViewportView(deviceList);

        exportButton.setText("Export");
        // Export starts disabled, and the add and import handlers enable it only when
        // importExportEnabled is true.
        exportButton.setEnabled(false);
        if(!importExportEnabled)exportButton.setToolTipText("This feature hasn't been implemented yet.");
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exportDeviceListActionPerformed(evt);
            }
        });

        importButton.setText("Import");
        if(!importExportEnabled){
        	importButton.setEnabled(false);
        	importButton.setToolTipText("This feature hasn't been implemented yet.");
        }
        importButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                importDeviceListActionPerformed(evt);
            }
        });

        clearButton.setText("Clear");
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                clearDeviceListActionPerformed(evt);
            }
        });

        // Walks every measurement point in the webservice combobox and adds all of its devices.
        addAllButton.setText("Add All MP's/Devices");
        addAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addAllDevicesAndMPsActionPerformed(evt);
            }
        });

        addAllDevicesButton.setText("Add All Devices");
        // Enabled by webserviceComboboxActionperformedHandler only after a metadata load leaves at
        // least one device in the device combobox.
        addAllDevicesButton.setEnabled(false);
        addAllDevicesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addAllDevicesActionPerformed(evt);
            }
        });

        parameterStringTextField.setEnabled(false);

        webserviceCombobox.setModel(webserviceComboboxModel);
        webserviceCombobox.setToolTipText("Select the desired configured webserver");
        // Selecting a measurement point fires the action stored under key "0" in the inherited
        // model's action map; that action is cast to MetadataKeyRequestAction and handed this
        // panel as its parent.
        webserviceCombobox.setAction(super.model.getActions().get("0"));
        ((MetadataKeyRequestAction)super.model.getActions().get("0")).setParent(this);
        PSActionMap map = super.model.getActions();
        // Scans every key for the action whose "Default" value is "SetupDataRequestAction"; the
        // loop breaks on the first match, so only that action is cast and given this panel as its
        // parent.
        Object[] keys = map.allKeys();
        LGSetupDataRequestAction sdra = null;
        for(int i=0;i<keys.length;i++){
        	if(map.get(keys[i]).getValue("Default")!=null && map.get(keys[i]).getValue("Default").equals("SetupDataRequestAction")){
        		sdra = (LGSetupDataRequestAction) map.get(keys[i]);
        		break;
        	}
        }
        sdra.setParent(this);
        

        deviceCombobox.setModel(deviceComboboxModel);
        // Disabled until a metadata load fills it; webserviceComboboxActionperformedHandler
        // enables it.
        deviceCombobox.setEnabled(false);
        // Every device selection, including a programmatic setSelectedIndex, runs
        // deviceComboboxHandler and so reloads the command list.
        deviceCombobox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	deviceComboboxHandler(evt);
            }
        });
        
        functionCombobox.setModel(functionComboboxModel);
        // Enabled only once a device is chosen, because the commands offered depend on the device.
        functionCombobox.setEnabled(false);
        functionCombobox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                functionComboboxActionPerformed(evt);
            }
        });
        

        // GroupLayout here comes from the org.jdesktop.layout library; labels and the
        // Clear/Import/Export buttons form the left column, and the comboboxes, the list and the
        // add/remove buttons share a right column with a preferred width of 473.
        org.jdesktop.layout.GroupLayout jPanel4Layout = new org.jdesktop.layout.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                        .add(jLabel7, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jLabel6, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(jLabel8, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .add(clearButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .add(importButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .add(exportButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))
                .addContainerGap()
                .add(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 473, Short.MAX_VALUE)
                    .add(webserviceCombobox, 0, 473, Short.MAX_VALUE)
                    .add(deviceCombobox, 0, 473, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jPanel4Layout.createSequentialGroup()
                        .add(addDeviceButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 79, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(removeDeviceButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(addAllButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 183, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(addAllDevicesButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 122, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Rows from top to bottom: measurement point, device, the row of add/remove buttons, then
        // the list beside its label and the list buttons.
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel6)
                    .add(webserviceCombobox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel7)
                    .add(deviceCombobox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(addDeviceButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(removeDeviceButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(addAllDevicesButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(addAllButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(jPanel4Layout.createSequentialGroup()
                        .add(jLabel8)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(clearButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(importButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(exportButton))
                    .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 111, Short.MAX_VALUE))
                .addContainerGap())
        );

        jPanel5.setBorder(javax.swing.BorderFactory.createTitledBorder("Command Information"));

        jLabel1.setText("Command:");

        jLabel2.setText("Parameters:");

        jLabel3.setText("Description:");

        // The description, syntax and OS-command fields are read-only;
        // functionComboboxActionPerformed fills them from the model, or sets them to "N/A".
        descriptionTextField.setEditable(false);

        jLabel4.setText("Syntax:");

        syntaxTextField.setEditable(false);

        commandTextField.setEditable(false);

        // HTML text lets the label wrap onto two lines.
        jLabel5.setText("<html>Device OS<br>Command:</html>");

        // AND and OR share buttonGroup1, so selecting one clears the other, and AND starts
        // selected.
        buttonGroup1.add(jRadioButton1);
        jRadioButton1.setSelected(true);
        jRadioButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				radiobuttonClicked();
			}
        });
        jRadioButton1.setText("AND");

        buttonGroup1.add(jRadioButton2);
        jRadioButton2.setText("OR");
        // While andOrEnabled is false, neither choice can be changed.
        if(!andOrEnabled){
	    	jRadioButton1.setEnabled(false);
    		jRadioButton2.setEnabled(false);
	        jRadioButton1.setToolTipText("This feature hasn't been implemented yet.");
	        jRadioButton2.setToolTipText("This feature hasn't been implemented yet.");
    	}

        // Label column on the left with a 78-wide command label, and the combobox and text fields
        // stacked to its right at a preferred width of 266.
        org.jdesktop.layout.GroupLayout jPanel5Layout = new org.jdesktop.layout.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel2)
                    .add(jLabel3)
                    .add(jLabel4)
                    .add(jPanel5Layout.createSequentialGroup()
                        .add(jLabel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 78, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(functionCombobox, 0, 266, Short.MAX_VALUE)
                            .add(parameterStringTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
                            .add(descriptionTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
                            .add(syntaxTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
                            .add(commandTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE))
                        .addContainerGap())
                    .add(jPanel5Layout.createSequentialGroup()
                        .add(jRadioButton1)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(jRadioButton2)
                        .addContainerGap(268, Short.MAX_VALUE))
                    .add(jPanel5Layout.createSequentialGroup()
                        .add(jLabel5)
                        .addContainerGap(307, Short.MAX_VALUE))))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(functionCombobox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(parameterStringTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(descriptionTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(syntaxTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(jLabel5)
                    .add(commandTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 34, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jRadioButton1)
                    .add(jRadioButton2))
                .addContainerGap(25, Short.MAX_VALUE))
        );

        // The device panel keeps its preferred width while the command panel takes the remaining
        // space.
        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(jPanel5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanel4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        return jPanel1;
	}

	/**
	 * Configures the response pane from widgets that addTopPane has already created; if it ran
	 * first, searchTextField would still be null and the first call would throw a
	 * NullPointerException.
	 */
	private JPanel addBottomPane() {
		 jPanel2 = new javax.swing.JPanel();

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Response"));

        searchTextField.setText("");
        // The search field and highlight button stay disabled while searchEnabled is false;
        // stateChanged and clear also toggle them only when that flag is set.
        if(!searchEnabled){
    		searchTextField.setEnabled(false);
    		searchTextField.setToolTipText("This feature hasn't been implemented yet.");
	    }
        

        highlightButton.setText("Search");
        if(!searchEnabled){
	    	highlightButton.setEnabled(false);
	        highlightButton.setToolTipText("This feature hasn't been implemented yet.");
    	}
        highlightButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                highlightButtonActionPerformed(evt);
            }
        });

        jCheckBox1.setText("Append Output");
        if(!appendEnabled){
        	jCheckBox1.setEnabled(false);
        	jCheckBox1.setToolTipText("This feature hasn't been implemented yet.");
        }
        jCheckBox1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                appendOutputActionPerformed(evt);
            }
        });

        // This first result area sits in an untitled tab only until stateChanged replaces all tabs
        // with fresh areas.
        resultTextArea.setColumns(20);
        resultTextArea.setRows(5);
        resultTextArea.setEditable(false);
        jScrollPane1.setViewportView(resultTextArea);

        jTabbedPane1.addTab("", jScrollPane1);

        org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The tabbed pane spans the full width, and the search row below it is right-aligned, with
        // an 834-wide search field.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(jTabbedPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 1004, Short.MAX_VALUE)
                        .addContainerGap())
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                        .add(searchTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 834, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(highlightButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(jCheckBox1))))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jTabbedPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 223, Short.MAX_VALUE)
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(searchTextField)
                    .add(highlightButton)
                    .add(jCheckBox1))
                .addContainerGap())
        );

        return jPanel2;
	}

	private void highlightButtonActionPerformed(java.awt.event.ActionEvent evt) {
       // A null or empty search string leaves the text untouched; otherwise a new TextHighlighter
       // marks matches in resultTextArea, which after stateChanged is the area created last.
       String toBeHighlighted = searchTextField.getText();
       if(toBeHighlighted != null && !toBeHighlighted.equalsIgnoreCase("")){
    	   TextHighlighter textHighlighter = new TextHighlighter();
    	   textHighlighter.highlight(resultTextArea,toBeHighlighted, false, false);
       }
    }
	
	public void valueChanged(ListSelectionEvent e){
	}
	
	public void stateChanged(ChangeEvent event){
		// Every tab is dropped and rebuilt from the client model, one pass per selected endpoint,
		// each with its own new text area and scroll pane.
		jTabbedPane1.removeAll();
	    //TABS versie om de resultaat van meerdere devices tegelijk te tonen
			for(int i=0; i<model.getSelectedEndpoints().size(); i++){
				// resultTextArea is reassigned on every pass, so after the loop it points to the
				// area built for the last endpoint, even when that area was never added as a tab.
				resultTextArea = new JTextArea();
				resultTextArea.setEditable(false);
				JScrollPane scroll = new JScrollPane(resultTextArea);


				String result = model.getResult(model.getSelectedEndpoints().get(i));
				String status = model.getStatus(model.getSelectedEndpoints().get(i));
				
				// A status containing "Successfully executed request" shows the result text, any
				// other non-null status is shown as the text itself, and a null status adds no
				// tab. Example: endpoint A succeeds with "x@@@y" and B has status "timeout",
				// giving tab A with two lines x and y and tab B reading "timeout".
				if(status != null && status.contains("Successfully executed request")){
					// A successful status with a null result adds no tab for that endpoint.
					if(result != null){
						// The result arrives as one string with "@@@" between lines, which are
						// turned back into line breaks; the caret is then set to 0 so the view
						// opens at the top.
						resultTextArea.setText(result.replaceAll("@@@", "\n"));
						resultTextArea.setCaretPosition(0);
						jTabbedPane1.add(scroll);
						// The tab just added is the last one, so its title is set at
						// getTabCount()-1 from the endpoint's toString.
						jTabbedPane1.setTitleAt(jTabbedPane1.getTabCount()-1,model.getSelectedEndpoints().get(i).toString());
					}
				}else if(status != null){
					
					resultTextArea.setText(status);
					resultTextArea.setCaretPosition(0);
					jTabbedPane1.add(scroll);
					jTabbedPane1.setTitleAt(jTabbedPane1.getTabCount()-1,model.getSelectedEndpoints().get(i).toString());
				}
			}
         // The first endpoint's tab is shown, and search is enabled only when the searchEnabled
         // flag is set.
         if(jTabbedPane1.getTabCount() > 0){
    		jTabbedPane1.setSelectedIndex(0);
    		if (searchEnabled) {
				searchTextField.setEnabled(true);
				highlightButton.setEnabled(true);
			}
    	}else{
    		jTabbedPane1.addTab("", null);	//if entire list is purged, a new empty tab will be created
    		if (searchEnabled) {
    			searchTextField.setEnabled(false);
				highlightButton.setEnabled(false);
			}
    	}
    }	

	public JComboBox getWebserviceComboBox(){
		return webserviceCombobox;
	}
	
	/**
	 * Receives the metadata document for the measurement point chosen in the webservice combobox.
	 * It empties both comboboxes through the widget and through its model, clears the model's
	 * metadata, loads the new metadata and fills the device list for that measurement point. busy
	 * is raised at the start and cleared at the end.
	 */
	public void webserviceComboboxActionperformedHandler(Document response) {
		busy = true;
		parameterStringTextField.setText("");
		parameterStringTextField.setEnabled(false);
		deviceCombobox.removeAllItems();
		deviceCombobox.setEnabled(true);
		deviceComboboxModel.removeAllElements();
		functionCombobox.removeAllItems();
		functionCombobox.setEnabled(true);
		functionComboboxModel.removeAllElements();
		// Any Exception from loading or parsing is caught and reported in a dialog, so the method
		// still reaches the lines that clear busy; otherwise the polling loop in
		// addAllDevicesAndMPsActionPerformed would never stop.
		try {
			model.clearMetadata();
			model.addMetadataForCurrentMP(response);
			deviceComboboxModel.initComboBox(webserviceCombobox.getSelectedItem());
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "An error occured while getting\nthe metadata from the Measurement Point", "Error!", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
		
		// Add All Devices is enabled only when the load produced at least one device, which keeps
		// addAllDevicesActionPerformed from calling setSelectedIndex(0) on an empty combobox.
		addAllDevicesButton.setEnabled(false);
		if(deviceCombobox.getItemCount()!=0){
    		addAllDevicesButton.setEnabled(true);
    	}	
		busy = false;
	}
	/**
	 * Disables the device and command comboboxes and clears their selections, and leaves their
	 * contents and the device list as they are.
	 */
	public void disableComboboxes(){
		deviceCombobox.setEnabled(false);
		deviceCombobox.setSelectedItem(null);
	    functionCombobox.setEnabled(false);
	    functionCombobox.setSelectedItem(null);
	}

	/**
	 * Runs on every device combobox action. A selected device enables the parameter field and Add,
	 * loads that device's commands and selects the first one, which in turn runs
	 * functionComboboxActionPerformed; no selection clears the command list and disables those
	 * controls.
	 */
	private void deviceComboboxHandler(java.awt.event.ActionEvent evt) {
		parameterStringTextField.setText("");
		if (deviceComboboxModel.getSelectedItem() != null) {
			parameterStringTextField.setEnabled(true);
			functionComboboxModel.initComboBox((String)deviceCombobox.getSelectedItem());
			functionCombobox.setEnabled(true);
			functionCombobox.setSelectedIndex(0);
			addDeviceButton.setEnabled(true);
		}else {//selected device = null
			parameterStringTextField.setEnabled(false);
			functionComboboxModel.removeAllElements();
			functionCombobox.setEnabled(false);
			addDeviceButton.setEnabled(false);
		}
    }
	
	private void functionComboboxActionPerformed(java.awt.event.ActionEvent evt) {
		// The namespace URI is built by placing the selected command name between a fixed schema
		// prefix and "/1.0"; for a command "ping" it ends in "/ping/1.0". The model looks up the
		// description, syntax and OS command by that URI together with the selected device name.
		if(functionCombobox.isEnabled() && functionCombobox.getSelectedIndex()>-1){
			model.setSelectedCommand("http://schemas.branono.net/tools/sshtelnet/"+functionCombobox.getSelectedItem()+"/1.0");
			parameterStringTextField.setEnabled(true);
			descriptionTextField.setText(model.getDescription("http://schemas.branono.net/tools/sshtelnet/"+functionCombobox.getSelectedItem()+"/1.0",(String)deviceCombobox.getSelectedItem()));
			syntaxTextField.setText(model.getSyntax("http://schemas.branono.net/tools/sshtelnet/"+functionCombobox.getSelectedItem()+"/1.0",(String)deviceCombobox.getSelectedItem()));
			commandTextField.setText(model.getCommand("http://schemas.branono.net/tools/sshtelnet/"+functionCombobox.getSelectedItem()+"/1.0",(String)deviceCombobox.getSelectedItem()));
		}
		else{
			descriptionTextField.setText("N/A");
			syntaxTextField.setText("N/A");
			commandTextField.setText("N/A");	//resets commandTextField
			parameterStringTextField.setText("");	//resets parameterField
		}
		deviceList.repaint();
    }
	
	
	
	private void addDeviceButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// A pair is built from the selected measurement point and device, and is added only when
		// the list holds no equal pair, so equality is decided by MPDevicePair's equals.
		if(deviceCombobox.getSelectedIndex()>-1 && !deviceListModel.getAllElements().contains(new MPDevicePair((LGEndpoint)webserviceCombobox.getSelectedItem(),(String)deviceCombobox.getSelectedItem()))){
			MPDevicePair endpoint = new MPDevicePair((LGEndpoint)webserviceCombobox.getSelectedItem(),(String)deviceCombobox.getSelectedItem());
			deviceListModel.addElement(endpoint);
		}
		// Runs even when nothing was added, so Remove (and Export, when enabled) reflects any
		// non-empty list.
		if(deviceListModel.getSize()>0){
			if(importExportEnabled) exportButton.setEnabled(true);
			removeDeviceButton.setEnabled(true);
		}
	}

	private void removeDeviceButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Removes only the selected pair; with no selection the list is unchanged.
		if(deviceList.getSelectedIndex()>-1){
			deviceListModel.removeElement(deviceList.getSelectedValue());
		}
		// Once the list is empty, Remove and Export are disabled and the current result area is
		// cleared.
		if(deviceListModel.getSize()<=0){
			if(importExportEnabled) exportButton.setEnabled(false);
			removeDeviceButton.setEnabled(false);
			resultTextArea.setText(null);
		}
	}

	/**
	 * Checks each pair in the device list in turn. A device supports value when one of its model
	 * commands has a function that is a prefix of value, or a description equal to it; for a
	 * function "ab" and value "abc" the device counts as supported. The first device without a
	 * match stops the scan and gives false, and an empty list gives true.
	 */
	public boolean selectedCommandIsSupportedBySelectedDevices(String value){//returns false if one or more devices doesn't support the command
		boolean supported = true;
		List selectedDevices = deviceListModel.getAllElements();
		Iterator it = selectedDevices.iterator();
		model.getDevices();
		Vector functions = null;
		Iterator commands = null;
		Command comm = null;
		if(!selectedDevices.isEmpty()){
			while(it.hasNext() && supported){
				String device = ((MPDevicePair) it.next()).getDevice();
				
				functions = model.getFunctions(device);
				commands = functions.iterator();
				boolean supportedByDevice = false;
				while(commands.hasNext() && !supportedByDevice){
					comm = (Command) commands.next();
					if(value.startsWith(comm.getFunction()) || value.equals(comm.getDescription())){
						supportedByDevice=true;
					}
				}
				if(!supportedByDevice)supported = false;
			}
		}
		return supported;
	}
	
	public String getSelectedCommand(){
		// The placeholder "N/A" maps to an empty string; any other name is wrapped in the same
		// namespace URI that functionComboboxActionPerformed builds.
		String res = (String) functionCombobox.getSelectedItem();
		if(res.equals("N/A"))return "";
		return "http://schemas.branono.net/tools/sshtelnet/"+res+"/1.0";
	}
	public String getParameters(){
		// Returns the parameter text as typed, except that the placeholder "N/A" becomes an empty
		// string.
		String res = parameterStringTextField.getText();
		if(res.equals("N/A"))return "";
		return res;
	}
	public String getSelectedDevices(LGEndpoint mp){//een repeterende opsomming van de geselecteerde devices in 1 lange string, gescheiden door "@@@"
		// Devices come from the model for this measurement point; the trailing separator is cut
		// off at the end. Example: r1 and r2 build "r1@@@r2@@@", which is returned as "r1@@@r2";
		// no devices give "".
		String devices = "";
		Iterator<String> it = model.getAllDevicesForMp(mp).iterator();
		while(it.hasNext()){
			devices += it.next()+"@@@";
		}
		if(devices.length()==0)return devices;
		return devices.substring(0,devices.length()-"@@@".length());
	}
	public LookingGlassClientModel getLookingGlassClientModel(){
		return model;
	}
	/**
	 * Adds the currently selected measurement point/device pair when it is not already listed;
	 * unlike the Add button handler it neither checks the device selection index nor changes any
	 * button state.
	 */
	public void addCurrentDeviceToDevicesList(){
		if(!deviceListModel.contains(new MPDevicePair((LGEndpoint)webserviceCombobox.getSelectedItem(),(String)deviceCombobox.getSelectedItem()))){
			MPDevicePair mp = new MPDevicePair((LGEndpoint)webserviceCombobox.getSelectedItem(),(String)deviceCombobox.getSelectedItem());
    		deviceListModel.addElement(mp);
		}
	}
	/**
	 * Passes a measurement point's query response to the client model; any Exception is printed
	 * and not rethrown, so the caller learns nothing of a failure.
	 */
	public void setResponse(LGEndpoint mp,Document response){
		try {
			model.setQueryResult(mp,response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Resets the panel: empties the device list, empties and disables both comboboxes, clears the
	 * measurement point selection through its model, clears the text and disables the buttons and
	 * parameter field, then clears the model's results.
	 */
	public void clear(){
		deviceListModel.clear();
		functionCombobox.setEnabled(false);
		functionCombobox.setSelectedItem(null);
		functionComboboxModel.removeAllElements();
		deviceCombobox.setEnabled(false);
		deviceComboboxModel.removeAllElements();
		webserviceComboboxModel.setSelectedItem(null);
		resultTextArea.setText(null);
		addDeviceButton.setEnabled(false);
		removeDeviceButton.setEnabled(false);
		parameterStringTextField.setEnabled(false);
		parameterStringTextField.setText("");
		if (searchEnabled) {
			searchTextField.setEnabled(false);
			highlightButton.setEnabled(false);
		}
		model.clearResults();
	}
	/**
	 * Clears only the model's stored results; the device list, the comboboxes and their selections
	 * stay as they are.
	 */
	public void clearResults(){
		model.clearResults();
	}

	
	//this method hasn't been implemented reliably yet
    public void exportDeviceListActionPerformed(java.awt.event.ActionEvent evt) {
		// Asks for a destination with an open dialog and returns when it is cancelled. Otherwise
		// the whole device list is written as one serialized object; closing the
		// ObjectOutputStream also closes the file stream under it, and IOExceptions are only
		// printed.
		System.out.println("Exporting devicelist");
		final JFileChooser fc = new JFileChooser();
		int returnVal = fc.showOpenDialog(this);
		File destination = null;
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			destination = fc.getSelectedFile();
		}
		if (destination == null) return;
		FileOutputStream fos = null;
    	ObjectOutputStream out = null;
    	try{
    		fos = new FileOutputStream(destination);
    		out = new ObjectOutputStream(fos);
    		out.writeObject(deviceListModel.getAllElements());
    	}catch(IOException ex){
    		ex.printStackTrace();
    	}finally{
    		try {
				if (out != null) out.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
    	}		
    }
    //this method hasn't been implemented reliably yet
    public void importDeviceListActionPerformed(java.awt.event.ActionEvent evt) {
		// Reads back a list written by the export handler. The device list is cleared before the
		// object is read, so a failed read leaves it empty; I/O and class-lookup errors are
		// printed, not rethrown.
		System.out.println("Importing devicelist");
		final JFileChooser fc = new JFileChooser();
		int returnVal = fc.showOpenDialog(this);
		File source = null;
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			source = fc.getSelectedFile();
			System.out.println("Selected source file: "+source.getAbsolutePath());
		}
		if (source == null) return;
		FileInputStream fis = null;
    	ObjectInputStream in = null;
    	try{
    		fis = new FileInputStream(source);
    		System.out.println("FileInputStream: "+fis);
    		in = new ObjectInputStream(fis);
    		System.out.println("ObjectInputStream: "+in);
    		deviceListModel.clear();
    		System.out.println("deviceListModel cleared");
    		// Unchecked cast: the file must hold a serialized List of MPDevicePair, as the export
    		// handler writes it.
    		List<MPDevicePair> endpoints = (List<MPDevicePair>) in.readObject();
    		deviceListModel.addAllElements(endpoints);
    		System.out.println("deviceListModel filled with data");
    	}catch(IOException ex){
    		ex.printStackTrace();
    	}catch(ClassNotFoundException cnfe){
    		cnfe.printStackTrace();
    	}finally{
    		try {
				if (in != null) in.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
    	}
    	removeDeviceButton.setEnabled(true);
    	if(importExportEnabled) exportButton.setEnabled(true);
    }
    public void addAllDevicesAndMPsActionPerformed(java.awt.event.ActionEvent evt) {
    	// For each measurement point index, the selection is set and the loop then waits until
    	// busy is false, which webserviceComboboxActionperformedHandler or setBusy brings about,
    	// before it reads the device combobox. Example: measurement point 0 with devices r1 and r2
    	// and point 1 with r3 yield (0,r1), (0,r2) and (1,r3).
    	for(int j=0; j<webserviceCombobox.getItemCount();j++){

    		busy = true;
    		webserviceCombobox.setSelectedItem(null);	//to garantuee the actionprformed will be executed
    		webserviceCombobox.setSelectedIndex(j);
        	
        	// busy is checked once per second, and an interrupt is ignored, so the wait goes on
        	// until the flag clears.
        	while(busy){
        		try{
        			Thread.sleep(1000);
        		}catch(InterruptedException ie){}
        	}
    		
        	// Adds every device now in the combobox for the measurement point just selected,
        	// skipping pairs already listed.
        	for(int i=0;i<deviceCombobox.getItemCount();i++){
    			if(!deviceListModel.contains(new MPDevicePair((LGEndpoint)webserviceCombobox.getSelectedItem(),(String)deviceCombobox.getItemAt(i)))){
    				MPDevicePair endpoint = new MPDevicePair((LGEndpoint)webserviceCombobox.getSelectedItem(),(String)deviceCombobox.getItemAt(i));
        			deviceListModel.addElement(endpoint);
    			}
    		}
    	}
    	// setSelectedIndex(0) throws IllegalArgumentException when the device combobox is empty,
    	// so the first device is selected only when one is loaded.
    	if(deviceCombobox.getItemCount()>0) deviceCombobox.setSelectedIndex(0);
    	removeDeviceButton.setEnabled(true);
    	if(importExportEnabled) exportButton.setEnabled(true);
    }
    public void addAllDevicesActionPerformed(java.awt.event.ActionEvent evt) {
    	// Adds every device of the currently selected measurement point, skipping pairs already
    	// listed; the button is enabled only after a load found devices, so index 0 exists.
    	for(int i=0;i<deviceCombobox.getItemCount();i++){
    		if(!deviceListModel.contains(new MPDevicePair((LGEndpoint)webserviceCombobox.getSelectedItem(),(String)deviceCombobox.getItemAt(i)))){
    			MPDevicePair endpoint = new MPDevicePair((LGEndpoint)webserviceCombobox.getSelectedItem(),(String)deviceCombobox.getItemAt(i));
        		deviceListModel.addElement(endpoint);
    		}
    	}
    	// Selecting the first device runs deviceComboboxHandler, which reloads the command list
    	// for that device.
    	deviceCombobox.setSelectedIndex(0);
    	removeDeviceButton.setEnabled(true);
    	if(importExportEnabled) exportButton.setEnabled(true);
    }
    public void radiobuttonClicked() {
    }
    public void appendOutputActionPerformed(java.awt.event.ActionEvent evt) {

    }
    public void clearDeviceListActionPerformed(java.awt.event.ActionEvent evt) {
    	// Empties only the device list; the comboboxes, the result tabs and the model's results
    	// are untouched.
    	deviceListModel.clear();
    	removeDeviceButton.setEnabled(false);
    	if(importExportEnabled) exportButton.setEnabled(false);
    }

    /**
     * Lets other code raise or clear the flag that addAllDevicesAndMPsActionPerformed waits on.
     */
    public void setBusy(boolean busy){
    	this.busy = busy;
    	
    }
    
    public void addChangeListener(ChangeListener listener) {
        // Listeners are kept in the listenerList that addWidgets replaced, so they are stored
        // there only after addWidgets has run.
        listenerList.add(ChangeListener.class, listener);
    }
    
    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }
    
    public void fireStateChanged() {
        // EventListenerList stores class and listener in pairs, so the loop steps back two at a
        // time from the last pair, and the most recently added listener is told first; every
        // listener receives the same shared changeEvent.
        Object[] listeners = listenerList.getListenerList();
        for (int i = (listeners.length-2); i>=0; i-=2) {
            if (listeners[i]==ChangeListener.class) {
                ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
            }
        }
    }
}
