/*
 * Builds and drives a Swing query playground: a query editor, a dropdown of preset measurement
 * queries, start/stop date-time pickers, a service address field, two live value fields, two
 * charts and a read-only response area. Picking a preset writes a SOAP/XML message into the query
 * editor, and time edits rewrite the startTime/endTime parameters inside it. Every edit of the
 * editor is copied to the model's user data through the document listener. When the user data is
 * Observable, update() receives its notifications: responses starting with "graph:" feed the
 * charts, "realtime:" ones fill the value fields, and any other response is shown as text.
 * createComponents() must run before any other method here, because it creates every widget and
 * the active endpoint that the other methods use.
 */
package org.branono.perfsonarui.imfPlay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.jdesktop.swingx.JXDatePicker;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.plugins.IBranonoTab;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.ui.PluginMainContainer;
import org.branono.perfsonarui.ui.panels.TextPanel;

public class IMFPlaygroundPanel extends PluginMainContainer 
                      implements Observer, DocumentListener, FocusListener, ActionListener, PropertyChangeListener, ChangeListener {
	/**
	 * Editable XML query area; its document is observed so each change reaches the user data.
	 */
	protected TextPanel query;

	protected TextPanel response;

	/**
	 * Read-only fields showing the latest "realtime:" power and BER values.
	 */
	protected JTextField powerText;

	protected JTextField berText;

	protected JComboBox querySelection;

	protected JLabel queryStatus;
	
	/**
	 * Row labels for the start and end time panels, shown only for non-realtime presets.
	 */
	protected JLabel jlabel;
	protected JLabel jlabel2;

	protected JFormattedTextField urlField;

	/**
	 * Endpoint whose address is edited through urlField; focusLost writes edits into it, so it
	 * must be non-null before the field can lose focus.
	 */
	protected MAEndpoint active_endpoint;
	
	protected IMFGraphPanel1 graph;
	protected IMFGraphPanel2 graph2;
	/**
	 * Set by the first chart data point after a clear; firstTime then holds that point's raw time,
	 * and later points are plotted relative to it.
	 */
	private boolean isStartGraph=false;
	private long firstTime=0;
	
	protected JRadioButton protocolTCP;
	protected JRadioButton protocolUDP;
	protected ButtonGroup protocol;
	protected JLabel protocolLabel;
	
	private TimeOptionsPanel2 startTimePanel;
	private TimeOptionsPanel2 stopTimePanel;
	
	/**
	 * Last combined date and time of day from each time panel; the non-realtime query embeds them
	 * as seconds since the epoch.
	 */
	private Date startTime;
	private Date endTime;
	
	private boolean isTimeSet=false;

	public MAEndpoint getActive_endpoint() {
		return active_endpoint;
	}

	/**
	 * Needs urlField, so it is only usable after createComponents(); a null endpoint clears the
	 * field instead of failing.
	 */
	public void setActive_endpoint(MAEndpoint active_endpoint) {
		if ( active_endpoint != null ) {
			this.urlField.setText(active_endpoint.getEndpoint());
		} else {
			this.urlField.setText("");
		}
		this.active_endpoint = active_endpoint;
	}

        private static final long serialVersionUID = -759029999085475520L;

	/**
	 * @param parentFrame
	 *            the main frame of the MDI App
	 * @param psModel
	 *            the root of the branono model
	 */
	public IMFPlaygroundPanel(Component parentFrame, IBranonoTab psModel) {
		super(parentFrame, psModel);
	}

	/**
	 * Builds three components, in this order: the query panel (selector, time rows, address,
	 * editor), the graph panel (value fields and two charts) and the response panel; the anonymous
	 * toString overrides give them the names "Query", "Graph" and "Response".
	 */
	@Override
	public Collection<JComponent> createComponents() {
		query = new TextPanel<>(getModel(), "Query");
		query.setBorder(null);
		// Registered before any text is set, so every later setText on the editor, including
		// preset selection and time rewrites, reaches updateData().
		query.getTextArea().getDocument().addDocumentListener(this);
		query.getTextArea().setToolTipText("XML message to be sent as a query");
		query.setMinimumSize(new Dimension(150, 150));
		query.getTextArea().setEditable(true);
		
		String myString = "";
		query.getTextArea().setText(myString);

		response = new TextPanel(getModel(), "Response",
				"action_filesave_help") {
			@Override
			public String toString() {
				return "Response";
			}
		};
		response.getTextArea().setEditable(false);
		response.getTextArea().setToolTipText("XML response");
		response.setMinimumSize(new Dimension(150, 150));
		response.setPreferredSize(new Dimension(150, 150));
		response.setBackground(new Color(0xEE, 0xEE, 0xEE));

		IUserData data = model.getUserData();
		// Without an Observable user data this panel is never registered, and update() is never
		// called.
		if ( data instanceof Observable ) {
			((Observable)data).addObserver(this);
		}
		
		// Build the dropdown menu options
		JPanel t = new JPanel(new GridBagLayout());
		// Index 0 is only a prompt. The other entries are parsed by actionPerformed: "REALTIME"
		// picks the realtime request, "BER" picks the measurement type, "INFINERA" picks the
		// device, and the text after "Port " is read one character at a time, so each port field
		// must be a single digit.
		final String[] options= {"Select a query type","INFINERA, POWER, Port 1:4:9","POLATIS, POWER, Port 1","POLATIS, POWER, Port 2","POLATIS, POWER, Port 4","INFINERA, BER, Port 1:4:4","INFINERA REALTIME, POWER, Port 1:4:8","INFINERA REALTIME, BER, Port 1:4:4"};
		querySelection = new JComboBox(options);
		querySelection.addActionListener(this);
		//setup gridbag constraints
		GridBagConstraints cst = new GridBagConstraints(); 
		
		cst.gridwidth = 3;
		cst.weightx=1.0;
		cst.weighty=0.0;
		cst.anchor=GridBagConstraints.WEST;
		cst.fill= GridBagConstraints.HORIZONTAL;
		cst.insets = new Insets(5,5,5,5);
		// Row 0: the selector spans three columns and stretches horizontally.
		t.add(querySelection,cst);
		
		startTimePanel = new TimeOptionsPanel2("START");
		startTimePanel.picker.addActionListener(this);
		startTimePanel.spinner.addChangeListener(this);
		stopTimePanel = new TimeOptionsPanel2("STOP");
		stopTimePanel.picker.addActionListener(this);
		stopTimePanel.spinner.addChangeListener(this);
		jlabel = new JLabel("Start Time");
		jlabel2 = new JLabel("End Time");
		// The time rows start hidden; a non-realtime selection shows them and a realtime one hides
		// them again.
		jlabel.setVisible(false);
		jlabel2.setVisible(false);
		jlabel.setPreferredSize(new Dimension(100,20));
		jlabel2.setPreferredSize(new Dimension(100,20));
		
		cst.gridx = 0;
		cst.gridy = 1;
		cst.gridwidth = 1;
		cst.weightx = 0.0;
		cst.weighty = 0.0;
		cst.fill = GridBagConstraints.NONE;
		t.add(jlabel, cst);
		cst.gridx = 0;
		cst.gridy = 2;
		t.add(jlabel2, cst);
		
		cst.gridx = 1;
		cst.gridy = 1;
		cst.gridwidth=2;
		cst.weightx=1.0;
		cst.weighty=0.0;
		
		startTimePanel.setVisible(false);
		stopTimePanel.setVisible(false);
	
		cst.fill=GridBagConstraints.HORIZONTAL;
		t.add(startTimePanel, cst);
		cst.gridy=2;
		t.add(stopTimePanel, cst);
		
		cst.gridx = 0;
		cst.gridy = 3;
		cst.gridwidth=1;
		cst.weightx=0.0;
		cst.weighty=0.0;
		cst.fill= GridBagConstraints.NONE;
		
		JLabel sa = new JLabel("Service address");
		sa.setPreferredSize(new Dimension(200, 40));
		t.add(sa, cst);
		

		// Allow editing of the end point
		this.urlField = new JFormattedTextField();

		// Row 3: the address field takes columns 1 and 2 and stretches, next to its fixed-width
		// label in column 0.
		cst.gridx = 1;
		cst.gridy = 3;
		cst.gridwidth=2;
		cst.weightx=1.0;
	
		cst.fill=GridBagConstraints.HORIZONTAL;
		this.urlField.setText("http://imf-service.example:9989/branoNo_PS/services/IMFRealTime");
		this.urlField.addFocusListener(this);
		// Set directly rather than through setActive_endpoint, so the field keeps the default
		// address set above instead of this endpoint's address; it requires the user data to hold
		// at least one endpoint.
		this.active_endpoint = data.getEndpoints().get(0);
		t.add(this.urlField,cst);
		

		JPanel toppanel = new JPanel(new BorderLayout()) {
			@Override
			public String toString() {
				return "Query";
			}
		};
		toppanel.add(t, BorderLayout.NORTH);
		toppanel.add(query, BorderLayout.CENTER);
		
		
		toppanel.setPreferredSize(new Dimension(250,250));
		
		
		// Both charts receive this panel; update() later feeds them through setChartValue and
		// clearChart.
		graph = new IMFGraphPanel1(this);
		graph2 = new IMFGraphPanel2(this);
		JPanel tp = new JPanel(new GridBagLayout()
		){
	            private static final long serialVersionUID = 1L;
	            @Override
		    public String toString() {
		        return "Graph";
		    }
		};
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(5,2,5,2);
		
		JLabel realTimeLabel1 = new JLabel("RealTime POWER");
		JLabel realTimeLabel2 = new JLabel("RealTime BER:");
		
		powerText = new JTextField("N/A");
		berText = new JTextField("N/A");
		powerText.setEditable(false);
		berText.setEditable(false);
		JPanel tempPanel = new JPanel(new GridBagLayout());
		GridBagConstraints cs = new GridBagConstraints();
		tempPanel.setPreferredSize(new Dimension(250,60));
		cs.gridx = 0;
		cs.gridy = 0;
		cs.insets = new Insets(5,5,5,5);
		cs.anchor = GridBagConstraints.NORTHWEST;
		tempPanel.add(realTimeLabel1, cs);
		cs.weightx = 1.0;
		cs.fill = GridBagConstraints.HORIZONTAL;
		cs.gridx = 1;
		cs.anchor = GridBagConstraints.NORTHEAST;
		tempPanel.add(powerText, cs);
		cs.gridy = 1;
		cs.gridx = 0;
		cs.weightx = 0.0;
		cs.fill = GridBagConstraints.NONE;
		cs.anchor = GridBagConstraints.SOUTHWEST;
		tempPanel.add(realTimeLabel2, cs);
		cs.gridx = 1;
		cs.gridy = 1;
		cs.anchor = GridBagConstraints.SOUTHEAST;
		cs.weightx = 1.0;
		cs.fill = GridBagConstraints.HORIZONTAL;
		tempPanel.add(berText, cs);
		tempPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		
		// The value box sits top-left with wide outer insets; the two charts stack in column 5,
		// rows 0 and 1, and stretch in both directions.
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets = new Insets(40,40,5,5);
		tp.add(tempPanel, constraints);
		
		constraints.insets = new Insets(5,5,5,5);
		constraints.gridx = 5;
		constraints.gridy = 0;
		constraints.gridwidth = 4;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		tp.add(graph, constraints);
		
		constraints.gridx = 5;
		constraints.gridy = 1;
		constraints.gridwidth = 4;
		tp.add(graph2, constraints);
		

		return Arrays.asList(new JComponent[]{toppanel, tp,response});

	}

	@Override
	public String toString() {
		return "IMFPlay";
	}

	/**
	 * Routes user-data notifications by the key passed as the argument: the query key reloads the
	 * editor, the response key is parsed as a chart command, a realtime value or plain text, and
	 * any other argument is treated as a change of endpoints.
	 */
	@Override
	public void update(Observable observable, Object o) {
		if (observable instanceof IUserData) {
			IUserData data = (IUserData) observable;
			if (AbstractUserData.DOCUMENT_QUERY.equals(o)) {
				query.getTextArea().setText(
						data.getQuery(AbstractUserData.DOCUMENT_QUERY));
			} else if (AbstractUserData.DOCUMENT_RESPONSE.equals(o)) {
				// Responses prefixed with "graph:" or "realtime:" are commands for the charts and text fields
				if(data.getResponse(AbstractUserData.DOCUMENT_RESPONSE).startsWith("graph:")){
					// Drops the six-character "graph:" prefix, leaving commands such as "clear" or
					// "data..." in cmd.
					String cmd = data.getResponse(AbstractUserData.DOCUMENT_RESPONSE).substring(6);
					// Clearing also resets the time baseline, so the next data point becomes time
					// zero.
					if(cmd.equals("clear")){
						graph.clearChart();
						graph2.clearChart();
						isStartGraph=false;
						firstTime=0;
					}
					else if(cmd.startsWith("data")){
						// The character right after "data" chooses the chart: '1' goes to the
						// power graph and anything else to graph2.
						boolean isPOWER=false;
						if(cmd.charAt(4)=='1'){
							isPOWER=true;
						}
						// Skips "data", the selector character and one separator character; the
						// value runs up to the first ';'.
						String tempValue=cmd.substring(6);
						int ind=tempValue.indexOf(";");
						String dataValue=tempValue.substring(0,ind);
						// The time is read from seven characters past the ';', which skips the
						// semicolon and the next six characters; both parts must parse as numbers
						// or the parse calls throw.
						String timeValue=tempValue.substring(ind+7);
						if(!isStartGraph){
							isStartGraph=true;
							firstTime=Long.parseLong(timeValue);
						}
						// x is the time since the first point after a clear; for example, a first
						// point at 1000 and a later one at 1250 give x = 0 and x = 250.
						long offsetTime=Long.parseLong(timeValue)-firstTime;
						String offset=String.valueOf(offsetTime);
						if(isPOWER){
							graph.setChartValue(Double.parseDouble(offset), Double.parseDouble(dataValue));
						}else{
							graph2.setChartValue(Double.parseDouble(offset), Double.parseDouble(dataValue));
						}
					}
				}else if(data.getResponse(AbstractUserData.DOCUMENT_RESPONSE).startsWith("realtime:")){
					// Drops the nine-character "realtime:" prefix; the same "data" plus selector
					// layout as graph commands is used, but the rest of the text is shown as is,
					// not parsed.
					String cmd = data.getResponse(AbstractUserData.DOCUMENT_RESPONSE).substring(9);
					if(cmd.startsWith("data")){
						boolean isPOWER=false;
						if(cmd.charAt(4)=='1'){
							isPOWER=true;
						}
						String tempValue=cmd.substring(6);
						if(isPOWER){
							System.out.println("tempValue POWER: "+tempValue);
							// Only the power value gets a "dB" suffix; BER is shown exactly as
							// received.
							powerText.setText(tempValue+"dB");
						}else{
							System.out.println("tempValue BER: "+tempValue);
							berText.setText(tempValue);
						}
					}
				}else{
					// Any response without a command prefix is shown verbatim in the response
					// area.
					response.getTextArea().setText(data.getResponse(AbstractUserData.DOCUMENT_RESPONSE));
				}
			} else {
				// Only the first endpoint is taken, and it also refreshes urlField; with no
				// endpoints the active one stays unchanged.
				Iterator iter = data.getEndpoints().iterator();
				if ( iter.hasNext() ) {
					MAEndpoint e = (MAEndpoint)iter.next();
					setActive_endpoint(e);
				}
			}
		}
	}

	public void insertUpdate(DocumentEvent e) {
		updateData(e);
	}

	public void removeUpdate(DocumentEvent e) {
		updateData(e);
	}

	public void changedUpdate(DocumentEvent e) {
		// Plain text components do not fire these events
		updateData(e);
	}

	/**
	 * Copies the whole document text, not just the changed range, into the user data's query slot,
	 * so each keystroke stores the full query.
	 */
	public synchronized void updateData(DocumentEvent e) {
		Document text = e.getDocument();
		// The root element's document is the document that fired the event.
		Document doc = text.getDefaultRootElement().getDocument();
		try {
			// The write happens between disabling and re-enabling notification on the user data;
			// an exception from getText or setQuery is only logged.
			this.model.getUserData().setNotificationEnabled(false);
			this.model.getUserData().setQuery(
					AbstractUserData.DOCUMENT_QUERY,
					doc.getText(0, doc.getLength()));
			this.model.getUserData().setNotificationEnabled(true);
		} catch (Exception x) {
			logger.error(x);
		}
	}

	@Override
    public void focusGained(FocusEvent e) {
        System.out.println("Focus gained on an instance of: " + e.getSource());
    }

	/**
	 * Only urlField is handled: its text is committed when focus leaves, first into the endpoint
	 * object and then into the user data.
	 */
	@Override
    public void focusLost(FocusEvent e) {
		// Edits to the service address are written back to the active endpoint only when the field
		// loses focus.
		if ( (e.getSource() == urlField) ) {
			this.active_endpoint.setEndpoint(urlField.getText());
			this.model.getUserData().setEndpoint(this.active_endpoint);
		} else {
			boolean fromSpinner = (e.getSource() instanceof JSpinner);
		}
    }

	/**
	 * Date pickers go to changeTimeInQuery; any other source is treated as the query selector,
	 * which is the only other component registered here.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() instanceof JXDatePicker){
			if(e.getSource()==startTimePanel.picker){
				changeTimeInQuery(startTimePanel.name);
				
			}else if(e.getSource()==stopTimePanel.picker){
				changeTimeInQuery(stopTimePanel.name);
			}else{
				System.out.println("No Match at ActionPerformed");
			}
			return;
		}
		
			// Clearing first fires a removal event, so the stored query is emptied before the new
			// preset is written.
			JComboBox active = (JComboBox) e.getSource();
			query.getTextArea().setText("");
			
			String contents = (String) active.getSelectedItem();
			String monType = "";
			String interfaceType = "";
			String myVar = ""; //Filler to fill out the query..
			// Realtime presets build a MeasurementRequest with fixed host and port values and no
			// time parameters, so later time edits leave them unchanged.
			if(contents.contains("REALTIME")){
				jlabel.setVisible(false);
				jlabel2.setVisible(false);
				startTimePanel.setVisible(false);
				stopTimePanel.setVisible(false);
				String myHeader = "<SOAP-ENV:Envelope xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"\n" +
						 					" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
						 					" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" +
						 					" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"> \n" +
						 					"<SOAP-ENV:Header/> \n" +
						 					"<SOAP-ENV:Body> \n" +
						 					"<nmwg:message xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\" \n" +
						 					"xmlns:ber=\"http://ggf.org/ns/nmwg/characteristic/BER/2.0\" \n" +
						 					"xmlns:power=\"http://ggf.org/ns/nmwg/characteristic/POWER/2.0\" \n" +
						 					"xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\" \n" +
						 					"xmlns:layer0=\"http://ggf.org/ns/nmwg/topology/layer0/2.0/\" \n" +
						 					"xmlns:unis=\"http://ogf.org/schema/network/topology/unis/20100528/\" \n" +
						 					"type=\"MeasurementRequest\" \n" +
						 					"id=\"MeasurementRequestMessage1\"> \n" +
						 					"<nmwg:metadata id=\"m-1\" xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\" > \n" +
						 					"<power:subject> \n" +
						 					"<nmwgt:interface xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\"> \n" +
						 					"<nmwgt:node> \n" +
						 					"<nmwgt:device>INFINERA</nmwgt:device>\n";
				
				String interm = "";
				String ports = "";
				// The port used depends only on BER versus power: optical channel 4 for BER and 8
				// for power, both on chassis 1, slot 4, matching the "1:4:4" and "1:4:8" labels.
				if(contents.contains("BER")){
					monType = "PREFEC-BER";
					interm = "<nmwgt:montype>PREFEC-BER</nmwgt:montype>\n";
					ports = "<nmwgt:hostName>dtn-1.example</nmwgt:hostName>\n"+
							"<nmwgt:hostPort>9090</nmwgt:hostPort>\n" +
							"<layer0:port>\n" +
							"<layer0:chassis>1</layer0:chassis>\n" +
							"<layer0:DLMslot>4</layer0:DLMslot>\n" +
							"<layer0:opticalChannel>4</layer0:opticalChannel>\n" +
							"</layer0:port>\n";		
				}else{
					monType = "POWER";
					interm = "<nmwgt:montype>POWER</nmwgt:montype>\n";
					ports = "<nmwgt:hostName>dtn-1.example</nmwgt:hostName>\n"+
							"<nmwgt:hostPort>9090</nmwgt:hostPort>\n" +
							"<layer0:port>\n" +
							"<layer0:chassis>1</layer0:chassis>\n" +
							"<layer0:DLMslot>4</layer0:DLMslot>\n" +
							"<layer0:opticalChannel>8</layer0:opticalChannel>\n"+
							"</layer0:port>\n";
				}
				
				// monType becomes part of the eventType URI, giving for example
				// .../characteristic/PREFEC-BER/2.0.
				String myTail = "</nmwgt:node>\n" +
								"</nmwgt:interface>\n" +
								"</power:subject>\n" +
								"<nmwg:eventType>http://ggf.org/ns/nmwg/characteristic/"+monType+"/2.0</nmwg:eventType>\n" +
								"</nmwg:metadata>\n" +
								"<!--\n"+
								"<nmwg:data id=\"data1\" metadataIdRef=\"metadata1\" xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\" />\n"+
								"-->\n"+
								"<nmwg:data xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\" id=\"d-1\" metadataIdRef=\"m-1\"/>\n" +
								"</nmwg:message>\n"+
								"</SOAP-ENV:Body>\n" +
								"</SOAP-ENV:Envelope>\n";
						
						
				String myString = myHeader+interm+ports+myTail;
				query.getTextArea().setText(myString);
				urlField.setText("http://imf-service.example:9989/branoNo_PS/services/IMFRealTime");
				
				return;
				
			}
			// Non-realtime presets show the time rows and read both panels now, so the query
			// carries the current picker values even if they were never touched.
			jlabel.setVisible(true);
			jlabel2.setVisible(true);
			
			startTimePanel.setVisible(true);
			stopTimePanel.setVisible(true);
			// Combine the picked date with the time of day from the spinner
			Date d1 = (Date)startTimePanel.spinner.getValue();
			// The picker supplies the day and the spinner supplies the hour, minute and second;
			// the deprecated Date setters apply them in the local time zone.
			Date d2 = startTimePanel.getDate();
			
			d2.setHours(d1.getHours());
			d2.setMinutes(d1.getMinutes());
			d2.setSeconds(d1.getSeconds());
			this.startTime=d2;
			
			d1 = (Date)stopTimePanel.spinner.getValue();
			d2 = stopTimePanel.getDate();
			d2.setHours(d1.getHours());
			d2.setMinutes(d1.getMinutes());
			d2.setSeconds(d1.getSeconds());
			this.endTime=d2;
			
			// For INFINERA, "Port 1:4:9" gives interfaceType "1:4:9", so characters 0, 2 and 4
			// give chassis 1, slot 4 and optical channel 9.
			if(contents.contains("INFINERA")){
				if(contents.contains("BER")){
					monType="PREFEC-BER";
				}else{
					monType="POWER";
				}
				
				int portIndex = contents.indexOf("Port");

				interfaceType = contents.substring(portIndex+5);
				myVar="<nmwgt:device>INFINERA</nmwgt:device>\n" +
						 "<nmwgt:montype>"+monType+"</nmwgt:montype>\n" +
						 "<nmwgt:hostName>dtn-1.example</nmwgt:hostName>\n"+
						 "<nmwgt:hostPort>9090</nmwgt:hostPort>\n" +
						 "<layer0:port>\n" +
						 "<layer0:chassis>"+interfaceType.charAt(0)+"</layer0:chassis>\n" +
						 "<layer0:DLMslot>"+interfaceType.charAt(2)+"</layer0:DLMslot>\n" +
						 "<layer0:opticalChannel>"+interfaceType.charAt(4)+"</layer0:opticalChannel>\n" +
						 "</layer0:port>";
			}else{
				// POLATIS uses montype "BER" instead of "PREFEC-BER", and only the first digit
				// after "Port " becomes the optical port, for example "Port 2" gives 2.
				if(contents.contains("BER")){
					monType="BER";
				}else{
					monType="POWER";
				}
				int portIndex = contents.indexOf("Port");

				interfaceType = contents.substring(portIndex+5);
				System.out.println("POL interface: "+interfaceType);
				myVar="<nmwgt:device>POLATIS</nmwgt:device>\n" +
							 "<nmwgt:montype>"+monType+"</nmwgt:montype>\n" +
							 "<nmwgt:hostName>optical-switch.example</nmwgt:hostName>\n"+
							 "<nmwgt:hostPort>3082</nmwgt:hostPort>\n" +
							 "<layer0:port>\n" +
							 "<layer0:opticalPort>"+interfaceType.charAt(0)+"</layer0:opticalPort>\n" +
							 "</layer0:port>";
			}
			
			// A SetupDataRequest: metadata m-0 names the interface, and m-0c selects m-0's data
			// between startTime and endTime.
			String myHeader = "<SOAP-ENV:Envelope xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"\n" +
						"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
						"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
						"xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
						"<SOAP-ENV:Header/>\n" +
						"<SOAP-ENV:Body>\n" +
						"<nmwg:message xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\"\n" +
						"xmlns:ber=\"http://ggf.org/ns/nmwg/characteristic/BER/2.0\"\n" +
						"xmlns:power=\"http://ggf.org/ns/nmwg/characteristic/POWER/2.0\"\n" +
						"xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\"\n" +
						"xmlns:unis=\"http://ogf.org/schema/network/topology/unis/20100528/\"\n" +
						"xmlns:layer0=\"http://ggf.org/ns/nmwg/topology/layer0/2.0/\"\n" +
						"type=\"SetupDataRequest\"\n" +
						"id=\"setupDataRequest1\" >\n" +
						"<nmwg:metadata id=\"m-0\" xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\">\n" +
						"<nmwg:subject id=\"sub1\">\n" +
						"<nmwgt:interface xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\">\n" +
						"<nmwgt:node>\n";
						
						
			
			// Dividing by 1000 turns milliseconds into whole seconds and drops the remainder;
			// changeTimeInQuery later finds these two parameters by name.
			String myTail="</nmwgt:node>\n" +
						  "</nmwgt:interface>\n" +
						  "</nmwg:subject>\n" +
						  "<nmwg:eventType>http://ggf.org/ns/nmwg/characteristic/"+monType+"/2.0</nmwg:eventType>\n" +
						  "</nmwg:metadata>\n" +
						  "<nmwg:metadata id=\"m-0c\" xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\">\n" +
						  "<select:subject id=\"sub1c\" metadataIdRef=\"m-0\" xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\"/>\n" +
						  "<select:parameters id=\"param2c\" xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\">\n" +
						  "<nmwg:parameter name=\"startTime\">"+this.startTime.getTime()/1000+"</nmwg:parameter>\n" +
						  "<nmwg:parameter name=\"endTime\">"+this.endTime.getTime()/1000+"</nmwg:parameter>\n"+
						  "</select:parameters>\n"+
							"<nmwg:eventType>http://ggf.org/ns/nmwg/ops/select/2.0</nmwg:eventType>\n"+
						  "</nmwg:metadata>" +
						  "<nmwg:data id=\"d-0\" metadataIdRef=\"m-0c\" xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\"/>\n"+
						  "</nmwg:message>"+
						  "</SOAP-ENV:Body>\n" +
							"</SOAP-ENV:Envelope>";
			
			
			String myString = myHeader+myVar+myTail;
			query.getTextArea().setText(myString);
			urlField.setText("http://imf-service.example:9989/branoNo_PS/services/IMFRealTime");
			
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		System.out.println("PROPERTY: "+evt.getPropertyName());
		
	}

	/**
	 * Spinner changes are routed like picker actions, so changing either part of a time rewrites
	 * the matching parameter.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		if(e.getSource()==startTimePanel.spinner){
			changeTimeInQuery(startTimePanel.name);
		}else if(e.getSource()==stopTimePanel.spinner){
			changeTimeInQuery(stopTimePanel.name);
		}else{
			System.out.println("No Match!");
		}
		
		
	}
	/**
	 * Rewrites the number after the first "startTime" or "endTime" in the editor text with the
	 * panel's current date and time in seconds; any panel name other than "START" is treated as
	 * the stop panel.
	 */
	public void changeTimeInQuery(String panelName){
		boolean isStart=false;
		if(panelName.equals("START")){
			isStart=true;
		}
		String temp = query.getTextArea().getText();
		int startIndex=-1;
		int stringLength=0;
		int finishIndex=0;
		
		if(isStart){
			startIndex=temp.indexOf("startTime");
			stringLength=("startTime").length();
		}else{
			startIndex=temp.indexOf("endTime");
			stringLength=("endTime").length();
		}
		// Queries without the parameter, such as realtime ones, are left unchanged.
		if(startIndex==-1){
			return;
		}
		// Skip past the parameter name and the closing quote and '>'
		startIndex=startIndex+stringLength+2;
		// Adding 2 skips the closing quote and '>'; for name="endTime">500</..., the index moves
		// from 'e' to '5', and the text up to the next '<' ("500") is replaced.
		String startSub = temp.substring(0,startIndex);
		finishIndex=temp.indexOf("<",startIndex);
		String endSub = temp.substring(finishIndex);
		// Each branch also updates the stored time, and setText fires document events, so the
		// rewritten query is copied to the user data as well.
		if(isStart){
			Date d1 = (Date)startTimePanel.spinner.getValue();
			Date d2 = startTimePanel.getDate();
			
			d2.setHours(d1.getHours());
			d2.setMinutes(d1.getMinutes());
			d2.setSeconds(d1.getSeconds());
			
			this.startTime = d2;
			long timeInSec = d2.getTime()/1000;
			
			String myString = startSub+timeInSec+endSub;
			query.getTextArea().setText(myString);
		}else{
			Date d1 = (Date)stopTimePanel.spinner.getValue();
			Date d2 = stopTimePanel.getDate();
			
			d2.setHours(d1.getHours());
			d2.setMinutes(d1.getMinutes());
			d2.setSeconds(d1.getSeconds());
			
			long timeInSec = d2.getTime()/1000;
			this.endTime = d2;
			
			
			String myString = startSub+timeInSec+endSub;
			query.getTextArea().setText(myString);
		}
		
	}

}
