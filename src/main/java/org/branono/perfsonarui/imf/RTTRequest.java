/*
 * Builds measurement-archive requests for one-way delay between the source and destination names
 * taken from the IMF main panel, and turns the replies into an estimated round-trip time. Two
 * requests are expected in turn. While the shared RTTDelays singleton holds no delays,
 * createRequest asks for source-to-destination data; after that it asks for the reverse direction.
 * process handles each reply: it stores the last median delay of each data element in RTTDelays,
 * writes text to the panel's info labels according to how many delays are stored, and sets the
 * panel's RTT value once both directions are non-zero.
 */
package org.branono.perfsonarui.imf;

import java.text.DecimalFormat;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.branono.perfsonarui.AbstractMARequest;
import org.branono.perfsonarui.plugins.IBranonoResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;


public class RTTRequest extends AbstractMARequest{
	/**
	 * The type of Branono Request
	 */
	public static final String REQUEST_TYPE = "ippm";
	
	protected IBranonoResponse response;
	protected int timeout = 10000;
	/**
	 * Panel that supplies the endpoint names and receives the result text and RTT value; the
	 * constructor reads from it at once, so it must not be null.
	 */
	private IMFMainComponent mainComponent;
	
    public RTTRequest(IMFMainComponent pane) {  	
        super();
        mainComponent= pane;
        // The endpoint names are copied from the panel only here, so later edits in the panel do
        // not reach this request's query.
        query = new RTTUserData(mainComponent.getSourceName(),mainComponent.getDestinationName());
    }
    
	@Override
	public Document createRequest(MAEndpoint endpoint, MetaDataList metadata, String messageType) throws Exception {
		// This overload never builds a document, so requests must go through the IUserData
		// overload.
		throw new Exception("Unknown message type! " + messageType);
	}

	@Override
	public Document createRequest(IUserData uData, String messageType) throws Exception {
		if(messageType == null) {
			throw new Exception("Unspecified message type!");
		} else if (messageType.equals("SetupDataRequest")) {
			// the first request asks for source to destination, the second for the reverse direction
			if(RTTDelays.getInstance().getRecievedDelays()==0){
				// The uData argument is not read; both names come from the query built in the
				// constructor.
				return createIPPMDataRequest(((RTTUserData)query).getSourceName(),((RTTUserData)query).getDestinationName());
			} else {
				// Any stored-delay count other than zero takes this branch, for example after one
				// stored delay the source and destination swap places.
				return createIPPMDataRequest(((RTTUserData)query).getDestinationName(),((RTTUserData)query).getSourceName());
			}
		} else {
			throw new Exception("Unknown message type! " + messageType);
		} 
	}
	
	
	private Document createIPPMDataRequest(String source, String destination) throws Exception {
		String id;
		// Labels are cleared before each request so that text from an earlier run does not stay on
		// screen.
		mainComponent.clearInfoLabels();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    
		factory.setNamespaceAware( true );
		  DocumentBuilder builder = factory.newDocumentBuilder();
		  DOMImplementation dom = builder.getDOMImplementation();
		  Document document = dom.createDocument("http://ggf.org/ns/nmwg/base/2.0/", "message", null);
		  Element message = document.getDocumentElement(); // get message element
		  
		  
		  message.setAttribute("type","SetupDataRequest"); 
		  message.setAttribute("id","datarq2-1"); 
		  // The namespace declarations are written as ordinary attributes, and the default
		  // namespace is given the same URI as the branono prefix.
		  message.setAttribute("xmlns","http://ggf.org/ns/nmwg/tools/org/branono/1.0/"); 
		  message.setAttribute("xmlns:branono","http://ggf.org/ns/nmwg/tools/org/branono/1.0/"); 
		  message.setAttribute("xmlns:nmwg","http://ggf.org/ns/nmwg/base/2.0/"); 
		  message.setAttribute("xmlns:nmtm","http://ggf.org/ns/nmwg/time/2.0/" ); 
		  message.setAttribute("xmlns:nmwgt","http://ggf.org/ns/nmwg/topology/2.0/"); 
		  
		  message.setPrefix("nmwg");
		  
		  
		  // The first metadata block names the endpoint pair, with src carrying the source
		  // argument and dst the destination, both of type "IFname"; swapping the arguments swaps
		  // the measured direction.
		  Element metadata1 = document.createElementNS("http://ggf.org/ns/nmwg/base/2.0/","metadata");
		  id="meta1";
		  metadata1.setAttribute("id", id);
		  Element subject1 = document.createElementNS("http://ggf.org/ns/nmwg/tools/hades","subject");
		  subject1.setAttribute("id","subject1");
		  Element endPointPair = document.createElementNS("http://ggf.org/ns/nmwg/topology/2.0/","endPointPair");
		  Element src = document.createElementNS("http://ggf.org/ns/nmwg/topology/2.0/","src");
		  src.setAttribute("type", "IFname");
		  src.setAttribute("value",source);
		  Element dst = document.createElementNS("http://ggf.org/ns/nmwg/topology/2.0/","dst");
		  dst.setAttribute("type", "IFname");
		  dst.setAttribute("value",destination);
		  endPointPair.appendChild(src);
		  endPointPair.appendChild(dst);
		  subject1.appendChild(endPointPair);
		  Element parameters1 = document.createElementNS("http://ggf.org/ns/nmwg/base/2.0/","parameters");
		  parameters1.setAttribute("id", "param1");
		  Element eventType = document.createElementNS("http://ggf.org/ns/nmwg/base/2.0/","eventType");
		  eventType.setTextContent("http://ggf.org/ns/nmwg/tools/hades");
		  
		  metadata1.appendChild(subject1);
		  metadata1.appendChild(parameters1);
		  metadata1.appendChild(eventType);
		  
		 
		  // The second metadata block refers back to meta1 through metadataIdRef and adds a select
		  // with a time window; the data element below refers to meta2, forming the chain data,
		  // meta2, meta1.
		  Element metadata2 = document.createElementNS("http://ggf.org/ns/nmwg/base/2.0/","metadata");
		  id="meta2";
		  metadata2.setAttribute("id", id);
		  
		  Element subject2 = document.createElementNS("http://ggf.org/ns/nmwg/tools/hades","subject");
		  subject2.setAttribute("id","subject2");
		  subject2.setAttribute("metadataIdRef", "meta1");
		  Element eventType2 = document.createElementNS("http://ggf.org/ns/nmwg/base/2.0/","eventType");
		  eventType2.setTextContent("select");
		  Element parameters2 = document.createElementNS("http://ggf.org/ns/nmwg/base/2.0/","parameters");
		  parameters2.setAttribute("id", "param2");
		  
		  // query the last hour, in seconds
		  Long currentTime = new Long(Calendar.getInstance().getTimeInMillis()/1000);
		  Element param3= document.createElementNS("http://ggf.org/ns/nmwg/base/2.0/","parameter");
		  param3.setAttribute("name", "startTime");
		  // With currentTime 10000 the window runs from 6400 to 10000.
		  param3.setTextContent( new Long(currentTime.longValue()-3600).toString());
		  Element param4= document.createElementNS("http://ggf.org/ns/nmwg/base/2.0/","parameter");
		  param4.setAttribute("name", "endTime");
		  param4.setTextContent( currentTime.toString());
		  parameters2.appendChild(param3);
		  parameters2.appendChild(param4);
		  
		  metadata2.appendChild(subject2);
		  metadata2.appendChild(eventType2);
		  metadata2.appendChild(parameters2);
		  
		  Element data=document.createElementNS("http://ggf.org/ns/nmwg/base/2.0/", "data");
		  data.setAttribute("id", "1");
		  data.setAttribute("metadataIdRef", "meta2");
		  
		  message.appendChild(metadata1);
		  message.appendChild(metadata2);
		  message.appendChild(data);	 
		
		  
			return document;
	}
	
	@Override
	public String getMessageNamespace() {
	
		return null;
	}
	@Override
	public String[] getNamespaces() {
	
		return null;
	}
	@Override
	public String getRequestType() {
		return REQUEST_TYPE;
	}
	

	@Override
	public void process(IUserData uData, Document response,
			IBranonoResponse listener) {
		// Elements are matched by the literal tag name nmwg:data, so a reply that uses another
		// prefix for that namespace matches nothing and stores no delay.
		NodeList datas=response.getElementsByTagName("nmwg:data");
		for(int i=0; i<datas.getLength(); i++){
			Element data=(Element)datas.item(i);
			NodeList datums=data.getElementsByTagName("datum");
			Double last_med_delay=0.0;
			// A data element without datum children ends the whole loop, so no delay is stored for
			// it or for any later data element.
			if(datums.getLength()==0)
				break;
			Element datum=(Element)datums.item(datums.getLength()-1);
			
			final String mes = datum.getAttribute("med_delay");	
			// getAttribute returns an empty string when med_delay is absent, so the delay stays
			// 0.0 and is later reported as unavailable.
			if(!mes.equals("")){
				last_med_delay = Double.parseDouble(mes);
				// For example, a med_delay of 0.0123 becomes 12.3.
				last_med_delay=last_med_delay*1000; 
			}
			
			// Each processed data element adds one delay, so the count checked below depends on
			// how many data elements the replies carried.
			RTTDelays.getInstance().addDelay(last_med_delay);
		}
		
		DecimalFormat fourDigits=new DecimalFormat("0.0000");
		// A count of one means only the first direction has arrived; a delay of exactly zero is
		// treated as no measurement.
		if(RTTDelays.getInstance().getRecievedDelays()==1){
			Double rtt= RTTDelays.getInstance().getSrc2Dst();
			if(rtt==0){
				mainComponent.infoLabelLine1.setText("No Src to Dst measurement available");
		
			}else{
				mainComponent.infoLabelLine1.setText("Src to Dst delay ("+fourDigits.format(rtt)+")");
			}
			
		}else if(RTTDelays.getInstance().getRecievedDelays()==2){
			Double rtt1= RTTDelays.getInstance().getSrc2Dst();
			Double rtt2= RTTDelays.getInstance().getDst2Src();
			if(rtt1==0)
				mainComponent.infoLabelLine1.setText("No Src to Dst measurement available");
			if(rtt2==0)
				mainComponent.infoLabelLine2.setText("No Dst to Src measurement available");
			// The sum is shown and stored only when both directions are non-zero: for example,
			// 12.3 and 11.7 give "Total estimated RTT (24.0000)" and set userRTT to 24.0.
			if(rtt1!=0 && rtt2!=0){
				mainComponent.infoLabelLine1.setText("Src to Dst delay ("+fourDigits.format(rtt1)+"); Dst to Src delay ("+fourDigits.format(rtt2)+")");
				mainComponent.infoLabelLine2.setText("Total estimated RTT ("+fourDigits.format(rtt1+rtt2)+")");

				mainComponent.userRTT.setValue(rtt1+rtt2);
			}
		}
		
	}
	

	
	
}
