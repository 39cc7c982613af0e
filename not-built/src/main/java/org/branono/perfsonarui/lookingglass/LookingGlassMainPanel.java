/*
 * Builds and drives a Swing panel for running device commands through a looking-glass service. The
 * upper Request area leads the user from a measurement point to a device to a command, and
 * collects the target devices in a list. The lower Response area shows results and supports search
 * highlighting. addWidgets must run first, because it creates the client model and the combobox
 * and list models that every handler below reads. webserviceComboboxActionperformedHandler takes a
 * metadata document, stores it in the client model and refills the device combobox, whose
 * selection in turn refills the command combobox. When the client model notifies stateChanged, the
 * panel shows the result and status for the device selected in the list. The panel also keeps its
 * own ChangeListeners, which fireStateChanged notifies.
 */
package org.branono.perfsonarui.lookingglass;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.DefaultCaret;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.branono.perfsonarui.lookingglass.model.Command;
import org.branono.perfsonarui.lookingglass.model.DeviceComboboxModel;
import org.branono.perfsonarui.lookingglass.model.DeviceListModel;
import org.branono.perfsonarui.lookingglass.model.FunctionComboboxModel;
import org.branono.perfsonarui.lookingglass.model.LatestResultListModel;
import org.branono.perfsonarui.lookingglass.model.LookingGlassClientModel;
import org.branono.perfsonarui.lookingglass.model.QueriedDeviceComboboxModel;
import org.branono.perfsonarui.lookingglass.model.WebserviceComboboxModel;
import org.branono.perfsonarui.lookingglass.model.WebservicesTableModel;
import org.branono.perfsonarui.lookingglass.support.CommandComboboxRenderer;
import org.branono.perfsonarui.lookingglass.support.TextHighlighter;
import org.branono.perfsonarui.plugins.IBranonoTab;
import org.branono.perfsonarui.ui.PluginMainPanel;
import org.w3c.dom.Document;

public class LookingGlassMainPanel extends PluginMainPanel implements ChangeListener {


    private static final long serialVersionUID = -9200520537475864945L;
    private JPanel jPanel2;
    private JScrollPane jScrollPane2;
    private JTextArea resultTextArea;
    private JLabel jLabel32;
    private JTextField statusTextField;
    private JLabel jLabel35;
    private JTextField searchTextField;
    private JButton highlightButton;
    private JPanel jPanel1;
    private JLabel jLabel1;
    private JComboBox webserviceCombobox;
    private JLabel jLabel2;
    private JComboBox deviceCombobox;
    private JLabel jLabel3;
    private JComboBox functionCombobox;
    private JList deviceList;
    private JScrollPane jScrollPane8;
    private JButton addDeviceButton;
    private JButton removeDeviceButton;
    private JLabel jLabel28;
    private JPanel jPanel3;
    private JLabel jLabel29;
    private JLabel jLabel30;
    private JLabel jLabel31;
    private JTextField descriptionTextField;
    private JTextField syntaxTextField;
    private JTextField commandTextField;
    private JLabel parameterLabel;
    private JTextField parameterStringTextField;
    /**
     * Client model that the handlers query for metadata, the selected command, and per-device
     * results and status. It hides the inherited model field, which addTopPane reaches through
     * super.model to get its actions.
     */
    private LookingGlassClientModel model;
    private WebserviceComboboxModel webserviceComboboxModel;
    /**
     * Cleared each time the client model reports a change.
     */
    private boolean busy = false;
    private InfiniteProgressPanel infiniteProgressPanel;
    /**
     * A single shared event whose source is the string "webservicesAlteration"; every
     * fireStateChanged call passes this same instance to each listener.
     */
    private ChangeEvent changeEvent;
    private DeviceComboboxModel deviceComboboxModel;
    private FunctionComboboxModel functionComboboxModel;
    private DeviceListModel deviceListModel;
    private WebservicesTableModel webservicesTableModel;
    private LatestResultListModel latestResultListModel;
    /**
     * Both queried-device models are refilled from the target device list on every client-model
     * change.
     */
    private QueriedDeviceComboboxModel queriedDeviceComboboxModel1;
    private QueriedDeviceComboboxModel queriedDeviceComboboxModel2;
    private IBranonoTab iperftab;
    protected JTextArea demo;
    
    
    public LookingGlassMainPanel(Component parent, IBranonoTab tab) {
	super(parent, tab);
	this.iperftab=tab;
	System.out.println("iperftab (in constructor): "+iperftab);
    }
    
    
    /**
     * Creates the client model and every list, table and combobox model before either pane is
     * built, because addTopPane and addBottomPane hand these models straight to their widgets.
     */
    @Override
    protected void addWidgets() {
	
	/* Model aanmaken */
	this.model= new LookingGlassClientModel();	
 	// Registers this panel as a listener on the client model, so a change in the model leads to
 	// stateChanged.
 	model.addChangeListener(this); 
	infiniteProgressPanel = new InfiniteProgressPanel();
	listenerList = new EventListenerList();
	changeEvent = new ChangeEvent("webservicesAlteration");
	webserviceComboboxModel=new WebserviceComboboxModel(this.model);
	deviceComboboxModel=new DeviceComboboxModel(this.model);
	functionComboboxModel=new FunctionComboboxModel(this.model);
	deviceListModel=new DeviceListModel(this.model);
	webservicesTableModel=new WebservicesTableModel();
	latestResultListModel=new LatestResultListModel(this.model);
	queriedDeviceComboboxModel1=new QueriedDeviceComboboxModel();
	queriedDeviceComboboxModel2=new QueriedDeviceComboboxModel();
	
	
	// Makes the webservice combobox model a listener that fireStateChanged notifies. This must
	// come after the new EventListenerList is assigned; otherwise the model would be added to a
	// list that is then replaced.
	this.addChangeListener(webserviceComboboxModel); 
	JSplitPane splitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,addTopPane(),addBottomPane());
	this.add(splitpane);

	
    }

    /**
     * Builds the Request panel: the measurement point, device and command comboboxes, the
     * parameter field, the read-only command information box, and the target device list with its
     * add and remove buttons. The device and command comboboxes and both buttons start disabled,
     * and the handlers enable them as earlier choices are made.
     */
    private JPanel addTopPane(){

	jPanel1 = new JPanel();
	jLabel1 = new JLabel();
	webserviceCombobox = new JComboBox();
	jLabel2 = new JLabel();
	deviceCombobox = new JComboBox();
	deviceCombobox.setEnabled(false);
	jLabel3 = new JLabel();
	functionCombobox = new JComboBox();
	functionCombobox.setEnabled(false);
	jScrollPane8 = new JScrollPane();
	deviceList = new JList();
	addDeviceButton = new JButton();
	removeDeviceButton = new JButton();
	jLabel28 = new JLabel();
	jPanel3 = new JPanel();
	jLabel29 = new JLabel();
	jLabel30 = new JLabel();
	jLabel31 = new JLabel();
	descriptionTextField=new JTextField();
	syntaxTextField=new JTextField();
	commandTextField=new JTextField();
	parameterLabel = new JLabel();
	parameterStringTextField = new JTextField();
	
	jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Request"));
	jLabel1.setText("Telnet / SSH Measurement Point:");
	webserviceCombobox.setModel(this.webserviceComboboxModel);
	webserviceCombobox.setToolTipText("Select the desired configured webserver");
	System.out.println("model (in addTopPane): "+super.model);
	System.out.println("Action :"+super.model.getActions().get("0"));
	// Selecting a measurement point runs the action stored under key "0" in the inherited model.
	// The following statement casts that action to MetadataKeyRequestAction, which throws
	// ClassCastException for any other type, and gives it this panel as parent.
	webserviceCombobox.setAction(super.model.getActions().get("0"));
	((MetadataKeyRequestAction)super.model.getActions().get("0")).setParent(this);
	jLabel2.setText("Device:");
	deviceCombobox.setModel(this.deviceComboboxModel);
	deviceCombobox.setToolTipText("Select the device the earlier selected webserver supports");
	// deviceComboboxHandler handles both a chosen device and a null selection.
	deviceCombobox.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		deviceComboboxHandler(evt);
	    }
	});
	jLabel3.setText("Command:");
	functionCombobox.setModel(this.functionComboboxModel);
	functionCombobox.setToolTipText("Select the requested function");
	functionCombobox.setRenderer(new CommandComboboxRenderer(this));
	functionCombobox.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		functionComboboxActionPerformed(evt);
	    }
	});
	deviceList.setModel(this.deviceListModel);
	// Single selection, because stateChanged and the remove button each act on exactly one
	// selected entry.
	deviceList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
	deviceList.setToolTipText("This list represents a set of devices to which the same command will be sent. It can also be used to select the appropriate result to be displayed in the large box below.");
	jScrollPane8.setViewportView(deviceList);
	addDeviceButton.setText("Add Device");
	addDeviceButton.setEnabled(false);
	addDeviceButton.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		addDeviceButtonActionPerformed(evt);
	    }
	});
	removeDeviceButton.setText("Remove Selected Device");
	removeDeviceButton.setEnabled(false);
	removeDeviceButton.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		removeDeviceButtonActionPerformed(evt);
	    }
	});
	jLabel28.setText("Devices to be contacted:");
	
	jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Command Information"));
	jLabel29.setText("Description:");
	jLabel30.setText("Syntax:");
	jLabel31.setText("Device OS Command:");

	// The three command information fields are display-only; functionComboboxActionPerformed and
	// stateChanged fill them.
	descriptionTextField.setEditable(false);
	descriptionTextField.setFont(new Font("Tahoma", Font.BOLD, 11));
	descriptionTextField.setForeground(new Color(0, 153, 51));
	descriptionTextField.setToolTipText("Gives a tectual description of the selected command");
	syntaxTextField.setEditable(false);
	syntaxTextField.setFont(new Font("Tahoma", Font.BOLD, 11));
	syntaxTextField.setForeground(new Color(0, 153, 51));
	syntaxTextField.setToolTipText("Gives the syntax of the parameters (if applicable)");
	commandTextField.setEditable(false);
	commandTextField.setFont(new Font("Tahoma", Font.BOLD, 11));
	commandTextField.setForeground(new Color(204, 102, 0));
	commandTextField.setToolTipText("Gives as information the device-specific command that will be executed");

	// Each label sits left of its field. Each field takes its default width as minimum and the
	// given width as preferred, and grows without limit, so the box stretches with the panel.
	org.jdesktop.layout.GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
	jPanel3.setLayout(jPanel3Layout);
	jPanel3Layout.setHorizontalGroup(
		jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
		.add(jPanel3Layout.createSequentialGroup()
			.addContainerGap()
			.add(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
				.add(jPanel3Layout.createSequentialGroup()
					.add(jLabel31)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(commandTextField, GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE))
				.add(jPanel3Layout.createSequentialGroup()
					.add(jLabel29)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(descriptionTextField, GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE))
				.add(jPanel3Layout.createSequentialGroup()
					.add(jLabel30)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(syntaxTextField,GroupLayout.DEFAULT_SIZE,297,Short.MAX_VALUE)))
					.addContainerGap()));
	// Rows are aligned on the text baseline and stacked with related gaps. The last gap has a zero
	// minimum and no maximum, so it absorbs any extra height below the final row.
	jPanel3Layout.setVerticalGroup(
		jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
		.add(jPanel3Layout.createSequentialGroup()
			.addContainerGap()
			.add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
				.add(jLabel29)
				.add(descriptionTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
					.add(jLabel30)
					.add(syntaxTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.RELATED)
					.add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
						.add(jLabel31)
						.add(commandTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.add(0, 0, Short.MAX_VALUE)));
	parameterLabel.setText("Parameterstring:");
	// Enabled only once a command is selected in functionComboboxActionPerformed.
	parameterStringTextField.setEnabled(false);
	// Lays out two columns. The left column holds the command, measurement point, device and
	// parameter rows plus the command information box. The right column holds the add and remove
	// buttons, the list heading, and the device list at a fixed width of 498.
	org.jdesktop.layout.GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
	jPanel1.setLayout(jPanel1Layout);
	jPanel1Layout.setHorizontalGroup(
		jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
		.add(jPanel1Layout.createSequentialGroup()
			.addContainerGap()
			.add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
				.add(jPanel1Layout.createSequentialGroup()
					.add(jLabel3)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(functionCombobox, 0, 320, Short.MAX_VALUE))
					.add(jPanel1Layout.createSequentialGroup()
						.add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
							.add(GroupLayout.LEADING,jPanel1Layout.createSequentialGroup()
								.add(jLabel1)
								.addPreferredGap(LayoutStyle.RELATED)
								.add(webserviceCombobox, 0, 213, Short.MAX_VALUE))
								.add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
									.add(jLabel2)
									.addPreferredGap(LayoutStyle.RELATED)
									.add(deviceCombobox, 0, 335, Short.MAX_VALUE)))
									.addPreferredGap(LayoutStyle.RELATED))
									.add(jPanel1Layout.createSequentialGroup()
										.add(parameterLabel)
										.addPreferredGap(LayoutStyle.RELATED)
										.add(parameterStringTextField,GroupLayout.DEFAULT_SIZE,290,Short.MAX_VALUE))
										.add(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
										.add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
											.add(jPanel1Layout.createSequentialGroup()
												.add(12, 12, 12)
												.add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
													.add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
														.add(addDeviceButton, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
														.addPreferredGap(LayoutStyle.RELATED)
														.add(removeDeviceButton, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE))
														.add(jLabel28)))
														.add(jPanel1Layout.createSequentialGroup()
															.addPreferredGap(LayoutStyle.RELATED)
															.add(jScrollPane8, GroupLayout.PREFERRED_SIZE, 498, GroupLayout.PREFERRED_SIZE)))
															.addContainerGap()));
	// Vertically, the measurement point and device rows run beside the buttons, with the list
	// heading on the first row's baseline. Below them, the command, parameter and information rows
	// run beside the device list, and the information box and the list share any extra height.
	jPanel1Layout.setVerticalGroup(
		jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
		.add(jPanel1Layout.createSequentialGroup()
			.addContainerGap()
			.add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
				.add(jPanel1Layout.createSequentialGroup()
					.add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
						.add(jLabel1)
						.add(webserviceCombobox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.add(jLabel28))
						.addPreferredGap(LayoutStyle.RELATED)
						.add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
							.add(jLabel2)
							.add(deviceCombobox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
							.add(jPanel1Layout.createSequentialGroup()
								.add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
									.add(removeDeviceButton)
									.add(addDeviceButton))
									.addPreferredGap(LayoutStyle.RELATED)))
									.add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
										.add(jPanel1Layout.createSequentialGroup()
											.addPreferredGap(LayoutStyle.RELATED)
											.add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
												.add(jLabel3)
												.add(functionCombobox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addPreferredGap(LayoutStyle.RELATED)
												.add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
													.add(parameterLabel)
													.add(parameterStringTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
													.addPreferredGap(LayoutStyle.RELATED)
													.add(jPanel3, GroupLayout.DEFAULT_SIZE, 109, Short.MAX_VALUE))
													.add(jPanel1Layout.createSequentialGroup()
														.add(5, 5, 5)
														.add(jScrollPane8, GroupLayout.DEFAULT_SIZE, 163, Short.MAX_VALUE)))
														.addContainerGap()));

	return jPanel1;
    }


    /**
     * Builds the Response panel: a status line, the wrapped read-only result area, and a search
     * row whose field and Highlight button stay disabled until stateChanged first runs.
     */
    private JPanel addBottomPane(){

	jPanel2 = new JPanel();
	jScrollPane2 = new JScrollPane();
	resultTextArea = new JTextArea();
	jLabel32 = new JLabel();
	statusTextField = new JTextField();
	jLabel35 = new JLabel();
	searchTextField = new JTextField();
	highlightButton = new JButton();

	jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Response"));
	// There is no horizontal scroll bar because the area wraps long lines, so its width follows
	// the viewport.
	jScrollPane2.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	resultTextArea.setColumns(10);
	resultTextArea.setEditable(false);
	resultTextArea.setLineWrap(true);
	resultTextArea.setRows(5);
	resultTextArea.setToolTipText("Response of the webserver to the given request");
	resultTextArea.setAutoscrolls(false);
	// With ALWAYS_UPDATE the caret follows every document change, even one made off the event
	// dispatch thread, so replacing the result text always moves the caret.
	DefaultCaret cursor=new DefaultCaret();
	cursor.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
	resultTextArea.setCaret(cursor);
	jScrollPane2.setViewportView(resultTextArea);
	jLabel32.setText("Status Result String:");
	statusTextField.setEditable(false);
	statusTextField.setFont(new Font("Tahoma", Font.BOLD | Font.ITALIC, 11));
	statusTextField.setForeground(new Color(0, 0, 255));
	statusTextField.setToolTipText("Displays the resultstring containing status information concerning you request");
	jLabel35.setText("Search:");
	searchTextField.setToolTipText("Enter a search string here");
	searchTextField.setEnabled(false);
	highlightButton.setText("Highlight");
	highlightButton.setToolTipText("Highlight the search string from the textfield to the left into the textarea above.");
	highlightButton.setEnabled(false);
	highlightButton.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		highlightButtonActionPerformed(evt);
	    }
	});
	org.jdesktop.layout.GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
	jPanel2.setLayout(jPanel2Layout);
	jPanel2Layout.setHorizontalGroup(
		jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
		.add(GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
			.addContainerGap()
			.add(jPanel2Layout.createParallelGroup(GroupLayout.TRAILING)
				.add(GroupLayout.LEADING, jScrollPane2, GroupLayout.DEFAULT_SIZE, 724, Short.MAX_VALUE)
				.add(jPanel2Layout.createSequentialGroup()
					.add(jLabel32)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(statusTextField, GroupLayout.DEFAULT_SIZE, 621, Short.MAX_VALUE))
					.add(GroupLayout.LEADING, jPanel2Layout.createSequentialGroup()
						.add(jLabel35)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(searchTextField,GroupLayout.DEFAULT_SIZE,604,Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(highlightButton)))
						.addContainerGap()));
	// Only the result area has an unbounded maximum height, so it takes all extra vertical space.
	jPanel2Layout.setVerticalGroup(
		jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
		.add(jPanel2Layout.createSequentialGroup()
			.add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
				.add(jLabel32)
				.add(statusTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jScrollPane2, GroupLayout.DEFAULT_SIZE,276,Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
					.add(jLabel35)
					.add(highlightButton)
					.add(searchTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));
	jPanel2.add(new JLabel("bottom"));

	return jPanel2;
    }

    /**
     * Event handler for the 'Highlight' Button.
     * @param evt
     */
    private void highlightButtonActionPerformed(ActionEvent evt) {
	// An empty field is ignored, but text made only of spaces is still passed on. Each click
	// builds a new TextHighlighter.
	String search=searchTextField.getText();
	if (search!=null && !search.equalsIgnoreCase("")){
	    TextHighlighter hl=new TextHighlighter();
	    hl.highlight(resultTextArea,search,false,false);

	}
    }



    public void stateChanged(ChangeEvent evt)
    {
	busy=false;
	if (deviceList.getSelectedIndex()>-1){
	    String result=model.getResult((String)deviceList.getSelectedValue());
	    resultTextArea.setText(result.replaceAll("@@@", "\n"));
	    String status=model.getStatus((String)deviceList.getSelectedValue());
	    statusTextField.setText(status);
	}
	else{
	    resultTextArea.setText("Please select the device in the list above of which the result has to be displayed.".replaceAll("@@@", "\n"));
	    statusTextField.setText("Please select the device in the list above of which the result has to be displayed.");
	    commandTextField.setText(model.getCommand((String)functionCombobox.getSelectedItem(),(String)(deviceCombobox.getSelectedItem())));
	}
	searchTextField.setEnabled(true);
	highlightButton.setEnabled(true);
	queriedDeviceComboboxModel1.initComboBox(this.deviceListModel.getAllElements());
	queriedDeviceComboboxModel2.initComboBox(this.deviceListModel.getAllElements());

    }

    public JComboBox getWebserviceComboBox()
    {
	return this.webserviceCombobox;
    }


    /**
     * Resets the request chain for a newly chosen measurement point: the parameter text is
     * cleared, the device choices are emptied but enabled, and the command choices are emptied and
     * disabled. It then stores doc1 in the client model and rebuilds the device choices from the
     * selected measurement point. Any exception is printed and swallowed, so if the metadata step
     * fails, the device combobox stays enabled but empty.
     */
    public void webserviceComboboxActionperformedHandler(Document doc1){
	this.parameterStringTextField.setText("");

	deviceCombobox.removeAllItems();
	deviceCombobox.setEnabled(true);
	deviceComboboxModel.removeAllElements();
	functionCombobox.removeAllItems();
	functionCombobox.setEnabled(false);
	functionComboboxModel.removeAllElements();
	System.out.println("Vul deviceCombobox en functionCombobox in");

	
	try{
	model.addMetadataForCurrentMP(doc1);
	deviceComboboxModel.initComboBox(webserviceCombobox.getSelectedItem());
	}
	catch(Exception e){e.printStackTrace();}
    }

    /**
     * Disables both downstream comboboxes and clears their selections.
     */
    public void disableComboboxes(){
		deviceCombobox.setEnabled(false);
		deviceCombobox.setSelectedItem(null);
		functionCombobox.setEnabled(false);
		functionCombobox.setSelectedItem(null);
    }
    
    /**
     * With a device selected, refills the command choices for it and enables the command combobox
     * and the Add Device button. With no selection, the command model is still initialised, with a
     * null device, and both controls are disabled. The parameter text is cleared either way.
     */
    private void deviceComboboxHandler(ActionEvent evt) {
	this.parameterStringTextField.setText("");

	if (deviceComboboxModel.getSelectedItem()!=null)
	{
	    functionComboboxModel.initComboBox(((String)deviceCombobox.getSelectedItem()));
	    functionCombobox.setEnabled(true);
	    this.addDeviceButton.setEnabled(true);
	}
	else
	{
	    functionComboboxModel.initComboBox(((String)deviceCombobox.getSelectedItem()));
	    functionCombobox.setEnabled(false);
	    this.addDeviceButton.setEnabled(false);
	}
    }
    /**
     * With a command selected, records it in the client model, enables parameter entry, and fills
     * the description, syntax and device OS command for the (command, device) pair. With none
     * selected, all three show N/A and the parameter field is cleared and disabled.
     */
    private void functionComboboxActionPerformed(ActionEvent evt) {

	if(functionCombobox.getSelectedIndex()>-1){
	    model.setSelectedCommand((String)functionCombobox.getSelectedItem());
	    this.parameterStringTextField.setEnabled(true);
	    descriptionTextField.setText(model.getDescription((String)functionCombobox.getSelectedItem(),(String)(deviceCombobox.getSelectedItem())));
	    syntaxTextField.setText(model.getSyntax((String)functionCombobox.getSelectedItem(),(String)(deviceCombobox.getSelectedItem())));
	    commandTextField.setText(model.getCommand((String)functionCombobox.getSelectedItem(),(String)(deviceCombobox.getSelectedItem())));
	}
	else{
	    this.parameterStringTextField.setEnabled(false);
	    descriptionTextField.setText("N/A");
	    syntaxTextField.setText("N/A");
	    commandTextField.setText("N/A");
	    this.parameterStringTextField.setText("");
	}

	deviceList.repaint();
    }


    /**
     * Adds the chosen device only if one is selected and it is not already listed, so duplicates
     * are ignored: adding "r1" twice leaves one "r1" entry. A successful add clears the shown
     * result and status. The remove button is enabled whenever the list is non-empty, even if this
     * click added nothing.
     */
    private void addDeviceButtonActionPerformed(ActionEvent evt) {

	if ((deviceCombobox.getSelectedIndex()>-1)&&(!deviceListModel.getAllElements().contains((String)deviceCombobox.getSelectedItem())))
	{
	    deviceListModel.addElement((String)deviceCombobox.getSelectedItem());
	    resultTextArea.setText(null);
	    statusTextField.setText(null);
	}

	if (deviceListModel.getSize()>0)
	    removeDeviceButton.setEnabled(true);
    }

    /**
     * Removes the selected entry, if any. Only when the list becomes empty is the remove button
     * disabled and the response area cleared. With entries left but none selected, a click changes
     * nothing.
     */
    private void removeDeviceButtonActionPerformed(ActionEvent evt) {
	if (deviceList.getSelectedIndex()>-1){
	    deviceListModel.remove(deviceList.getSelectedIndex());
	}
	if (deviceListModel.getSize()<=0){
	    removeDeviceButton.setEnabled(false);

	    resultTextArea.setText(null);
	    statusTextField.setText(null);
	}


    }


    /**
     * Returns true when every device in the target list has a command matching function, and also
     * when the list is empty. A command matches if function starts with its function text or
     * equals its description, so "ping host1" matches a command whose function is "ping". The
     * outer loop stops at the first device without a match, and the result is then false.
     */
    public boolean selectedCommandIsSupportedBySelectedDevices(String function)
    {
	boolean commandIsSupported = true;
	List allDioptras = this.deviceListModel.getAllElements();
	Iterator iter = allDioptras.iterator();
	this.model.getDevices();
	String dioptraName = null;
	Iterator query_iter = null;
	Command command = null;
	boolean functionFound = false;
	if (!allDioptras.isEmpty()){
	    while (iter.hasNext() && commandIsSupported){
		dioptraName = (String)iter.next();
		query_iter = this.model.getFunctions(dioptraName).iterator();
		functionFound = false;
		while (query_iter.hasNext() && !functionFound){
		    command = (Command)query_iter.next();
		    if (function.startsWith(command.getFunction()) || function.equals(command.getDescription())){
			functionFound = true;
		    }
		}
		if (!functionFound){
		    commandIsSupported = false;
		}
	    }
	}
	return commandIsSupported;
    }



    public void addChangeListener(ChangeListener l) {
	listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
	listenerList.remove(ChangeListener.class, l);
    }

    /**
     * EventListenerList stores pairs of listener class and listener, so the loop starts at the
     * last pair, steps back by two and checks each class slot. Listeners are therefore notified
     * newest first. With [ChangeListener.class, a, ChangeListener.class, b] the length is 4, i
     * starts at 2, and b is called before a.
     */
    public void fireStateChanged(){
	Object[] listeners=listenerList.getListenerList();
	for (int i=listeners.length-2; i>=0; i-=2)
	{
	    if (listeners[i]==ChangeListener.class)
	    {
		((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
	    }
	}
    }

}
