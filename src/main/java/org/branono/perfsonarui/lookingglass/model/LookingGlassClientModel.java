package org.branono.perfsonarui.lookingglass.model;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.branono.perfsonarui.lookingglass.MPDevicePair;
import org.w3c.dom.Document;

/**
 * This class builds up a Lookingglass specific model to communicate with the
 * GUIs compoents in the LookingGlassTab.
 *
 */
public class LookingGlassClientModel {
	protected EventListenerList listenerList = new EventListenerList();

	protected final ChangeEvent changeEvent = new ChangeEvent("LookingGlassClientModel");

	private List metadata = null;

	private List devices = null;

	private List functions = null;

	private List urls = null;

	private List<MPDevicePair> selectedEndpoints = null;

	private Map<MPDevicePair,String> results = null;

	private Map<MPDevicePair,String> stati = null;

	private String selectedCommand = null;

	public static final String NAMESPACES_FEATURE_ID="http://xml.org/sax/features/namespaces";

	public static final String NAMESPACE_PREFIXES_FEATURE_ID="http://xml.org/sax/features/namespace-prefixes";

	public static final String DEFAULT_PARSER_NAME="org.apache.xerces.parsers.SAXParser";

	public static final boolean DEFAULT_NAMESPACES=true;

	public static final boolean DEFAULT_NAMESPACE_PREFIXES=true;

	public LookingGlassClientModel(){
		metadata = new ArrayList();
		devices = new ArrayList();
		functions = new ArrayList();
		urls = new ArrayList();
		selectedEndpoints = new ArrayList<MPDevicePair>();
		results = new HashMap<MPDevicePair,String>();
		stati = new HashMap<MPDevicePair,String>();
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class,l);
	}
	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class,l);
	}
	public void fireStateChanged() {
		Object[] listeners = listenerList.getListenerList();
		// Listeners are stored as class/instance pairs, so the loop steps by two from the end and
		// notifies the most recently added listener first.
		for(int i=listeners.length-2;i>=0;i-=2) {
			if(listeners[i]==ChangeListener.class) {
				((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
			}
		}
	}

	/**
	 * This method clears the whole set of meta data concerning functions, metadata and
	 * hosts.
	 */
	public void clearMetadata(){
		metadata.clear();
		functions.clear();
		devices.clear();
		urls.clear();
	}

	public void clearResults(){
		results.clear();
		stati.clear();
		fireStateChanged();
	}

	/**
	 * This method reads the metadata (devices, urls and functions) received
	 * from the current MP into this model. Errors are shown in a dialog.
	 * @param response response document of the MP.
	 */
	public void addMetadataForCurrentMP(Document response) throws Exception{
		// Functions and urls are not cleared here, only devices and metadata; use clearMetadata
		// for a full reset.
		devices.clear();
	    metadata.clear();
	    try{
	    	//Parse Document and get a JDOM Document
	    	DOMBuilder dom = new DOMBuilder();
	    	org.jdom.Document resp = dom.build(response);
	    	Element root = resp.getRootElement();
		List children = root.getChildren();
		Iterator it = children.iterator();
		while(it.hasNext()){
			Element next = (Element)it.next();
			//iterate over metadata
			if (next.getName().equalsIgnoreCase("metadata")){
				String metadataId = next.getAttributeValue("id");
				// Metadata whose id contains "resultCode" is skipped entirely, so it gets neither
				// a device nor a function list.
				if(!metadataId.contains("resultCode")){
					metadata.add(metadataId);
				    List metadataChild = next.getChildren();
					Iterator it2 = metadataChild.iterator();
					while (it2.hasNext()){
				    	//Put all available devices and urls in data structure
						Element device = (Element)it2.next();
					    	if (device.getName().equalsIgnoreCase("subject")){
							// The device is inserted at the position of its metadata id, so
							// devices and functions stay aligned by index; getFunctions(device)
							// relies on that alignment.
							devices.add(metadata.indexOf(metadataId),device.getValue());
						} else {
							Iterator iterurl = device.getChildren().iterator();
							while (iterurl.hasNext()){
								Element ur = (Element)iterurl.next();
								urls.add(ur.getAttributeValue("value"));
							}
						}
					}
					// One empty Vector per kept metadata element, in the same order as metadata,
					// so a later data element can find its function list by metadata index.
					functions.add(new Vector());
				}
			} else {
				//iterate over data
				if (next.getName().equalsIgnoreCase("data")){
					String metadataId = next.getAttributeValue("metadataIdRef");
					List dataChild = next.getChildren();
					Iterator it2 = dataChild.iterator();
					while (it2.hasNext()){
						//get available functions (functionality) and all necessary attibutes
						Element datum = (Element)it2.next();
						Iterator it3 = datum.getChildren().iterator();
						//attributes of a function
						String function = null;
						String command = null;
						String syntax = null;
						String description = null;
						while (it3.hasNext()){
							Element element = (Element)it3.next();
							if (element.getName().equalsIgnoreCase("eventType")){
								function = element.getText();
							} else if (element.getName().equalsIgnoreCase("parameters")){
								Iterator it4 = element.getChildren().iterator();
								while (it4.hasNext()){
									Element element2 = (Element)it4.next();
									if (element2.getAttributeValue("name").equalsIgnoreCase("command")){
										command = element2.getAttributeValue("value");
		            } else if (element2.getAttributeValue("name").equalsIgnoreCase("description")) {
			    	description = element2.getAttributeValue("value");
									} else if (element2.getAttributeValue("name").equalsIgnoreCase("syntax")){
										syntax = element2.getAttributeValue("value");
									}
								}
							}
						}
						// Only datum entries with an eventType become commands; syntax,
						// description and command may stay null.
						if (function != null){
							//put available functions in data structure
							Vector v = (Vector)functions.get(metadata.indexOf(metadataId));
							v.add(new Command(function,syntax,description,command));
						}
					}
				}
			}
		}
	 } catch (Exception e){
			JOptionPane.showMessageDialog(null,"An error occured while contacting the remote service!","Communication Error",
					JOptionPane.ERROR_MESSAGE);
		   e.printStackTrace();
	  }
	}

	/**
	 * This methods stores the results in an instance variable
	 * @param mp MP that delivered the response
	 * @param response retrieved results
	 * @throws Exception
	 */
	public void setQueryResult(LGEndpoint mp, Document response) throws Exception{
		try{
			StringWriter sw = new StringWriter();
			XMLSerializer ser = new XMLSerializer(sw,new OutputFormat(response));
			ser.serialize(response.getDocumentElement());
			DOMBuilder dom = new DOMBuilder();
			org.jdom.Document result = dom.build(response);
			Element root = result.getRootElement();
			List children = root.getChildren();
			Iterator it = children.iterator();
			// Both arrays are sized by the number of children, since the index i below advances for
			// every child, data elements included.
			String[] device = new String[children.size()];
			String[] ids = new String[children.size()];
			{
			    	int i=0;
		                while(it.hasNext()){
					Element message = (Element)it.next();
					if (message.getName().contains("meta") && !message.getAttributeValue("id").contains("resultCode")){
						ids[i]=message.getAttributeValue("id");
						Iterator itmeta = message.getChildren().iterator();
						while (itmeta.hasNext()){
						  Element subject = (Element)itmeta.next();
						  if (subject.getName().contains("subject")){
							Iterator itsubject = subject.getChildren().iterator();
							while (itsubject.hasNext()){
							  Element hostname = (Element)itsubject.next();
							  if (hostname.getName().contains("endPoint")){
								  device[i]=hostname.getValue();
							  }
							}
						  }
						}
					}
					// i counts every child element, not just metadata, so ids and device are
					// indexed by position among all children.
					i++;
				}
			}
			{
			    	int i=0;
			    	it=children.iterator();
			    	while(it.hasNext()){
					Element message = (Element)it.next();
					if (message.getName().contains("meta") && message.getAttributeValue("id").contains("resultCode")){
						ids[i]=message.getAttributeValue("id");
						Iterator itmeta = message.getChildren().iterator();
						while (itmeta.hasNext()){
						  Element subject = (Element)itmeta.next();
						  if (subject.getName().contains("subject")){
							  String metadataIdRef = subject.getAttributeValue("metadataIdRef");
							  for (int j=0; j<ids.length; j++){
								  if (ids[j]!=null && ids[j].startsWith(metadataIdRef)){
									  device[i]=device[j];
								  }
							  }
						  }
						}
					}
					i++;
				}
			}
			// Data elements are matched to metadata by exact id; those without a match are
			// ignored.
			it=children.iterator();
			while (it.hasNext()){
			Element message = (Element)it.next();
			if (!message.getName().contains("meta")){
				String name = message.getAttributeValue("id");
				name.substring(name.length()-1);
				String metadataIdRef = message.getAttributeValue("metadataIdRef");
				int place = -1;
				for (int j=0; j<ids.length; j++){
					if (metadataIdRef.equals(ids[j])){
						place = j;
						break;
					}
				}
				if (place!=-1){
				  if (message.getAttributeValue("id").contains("resultCode")){
				  	Iterator it2 = message.getChildren().iterator();
				  	Element datum = (Element)it2.next();
				  	// An unset device slot is null here and throws; an empty device name skips the
				  	// entry.
				  	if (!device[place].equals("")){
					  MPDevicePair pair = new MPDevicePair(mp,device[place]);
					  // The first value stored for a pair wins; later responses for the same MP
					  // and device do not overwrite it until clearResults.
					  if (!stati.containsKey(pair)){
				  	  stati.put(pair,datum.getValue());
					  }
				  	}
				  }else{
				  	try{
					  Iterator it2 = message.getChildren().iterator();
					  // A data element without children makes next() throw, which stores an empty
					  // result instead of failing the whole response.
					  Element datum = (Element)it2.next();
					  if (!device[place].equals("")){
						  MPDevicePair pair = new MPDevicePair(mp,device[place]);
						  if (!results.containsKey(pair)){
						    results.put(pair,datum.getValue());
					  	  }
					  }
			    	        }catch (Exception e){
					    if (!device[place].equals("")){
					    	MPDevicePair pair = new MPDevicePair(mp,device[place]);
					    	if (!results.containsKey(pair)){
				  	          results.put(pair,"");
					    	}
					    }
			    	        }
				  }
				}
			}
		    }
		    fireStateChanged();
		}
		catch (Exception ex){
			JOptionPane.showMessageDialog(null,"An error occured while executing your task!","Sending Error",
							  JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
			fireStateChanged();
			throw ex;
		}
	}

	public String getResult(MPDevicePair device){
		return results.get(device);
	}

	public String getStatus(MPDevicePair device){
		return stati.get(device);
	}

	/**
	 * This method gives back all available devices.
	 * @return available devices.
	 */
	public List getDevices(){
			return devices;
	}

	/**
	 * This method gives back all available functions for all available devices.
	 * @return available functions.
	 */
	public List getFunctions(){
			return functions;
	}

	/**
	 * This method gives back all available functions for a specified device.
	 * @param device host (metadata) for which available functions should be listed.
	 * @return available functions.
	 */
	public Vector getFunctions(String device){
			// An unknown device gives index -1 and get throws, unlike getCommand, which checks for
			// it.
			int index = devices.indexOf(device);
				return (Vector)functions.get(index);
	}

	/**
	 * This method gives back all available descriptions for a specified host.
	 * @param device
	 * @return available functions.
	 */
	public Vector getDescriptions(String device){
		int index = devices.indexOf(device);
		return (Vector)functions.get(index);
	}

        /**
         * This method gives back the appropriate description for the given function
         * and a given device.
         * @param function function for which the description should be found.
         * @param device host to which the function shall be appropriate.
         * @return description for given function and host-device.
         */
	public String getDescription(String function, String device){
		try{
			int index = devices.indexOf(device);
			Vector v = (Vector)functions.get(index);
			Iterator it = v.iterator();
			while (it.hasNext()){
				Command command = (Command)it.next();
				// A command matches when the requested function starts with its event type, or
				// when the description equals it ignoring case; the first match in list order
				// wins.
				if (function.startsWith(command.getFunction()) || (command.getDescription()!=null &&
				    command.getDescription().equalsIgnoreCase(function))){
                                    // The empty check runs before the null check, so a null
                                    // description throws and is turned into "N/A" by the catch.
                                    if (command.getDescription().equalsIgnoreCase("") || command.getDescription()==null){
                                    return "N/A";
                                    }
				    else{return command.getDescription();}
				}
			}
			return "N/A";
		} catch (Exception e){
			return "N/A";
		}
	}

        /**
         * This method gives back the appropriate syntax for the given function
         * and a given device.
         * @param function function for which the syntax should be found.
         * @param device host to which the function shall be appropriate.
         * @return syntax for given function and host-device.
         */
	public String getSyntax(String function, String device){
		try{
			int index = devices.indexOf(device);
			Vector v = (Vector)functions.get(index);
			Iterator it = v.iterator();
			while (it.hasNext()){
				Command command = (Command)it.next();
				if (function.startsWith(command.getFunction()) || (command.getDescription()!=null &&
				    command.getDescription().equalsIgnoreCase(function))){
                                    // A null syntax throws here and ends up as "N/A" through the
                                    // catch.
                                    if (command.getSyntax().equalsIgnoreCase("") || command.getSyntax()==null){
                                    return "N/A";
                                    }
				    else{return command.getSyntax();}
				}
			}
			return "N/A";
		} catch (Exception e){
			return "N/A";
		}
	}

        /**
         * This method gives back the appropriate command for the given function
         * and a given device.
         * @param function function for which the command should be found.
         * @param device host to which the function shall be appropriate.
         * @return command for given function and host-device.
         */
	public String getCommand(String function, String device){
		try{
			int index = devices.indexOf(device);
			if (index > -1){
				Vector v = (Vector)functions.get(index);
				Iterator it = v.iterator();
				while (it.hasNext()){
					Command command = (Command)it.next();
					if (function.startsWith(command.getFunction()) || (command.getDescription()!=null &&
					    command.getDescription().equalsIgnoreCase(function))){
                                            if (command.getCommand().equalsIgnoreCase("") || command.getCommand()==null){
                                            return "N/A";
                                            }
                                            else{return command.getCommand() +
                                                        (command.getSyntax()!=null && !command.getSyntax().equals("") ? " "+command.getSyntax() : "");}
                                        }
				}
				return "N/A";
			} else {
				return "N/A";
			}
		} catch (Exception e){
			e.printStackTrace();
			return "N/A";
		}
	}

	public void setSelectedCommand(String selectedCommand) {
		this.selectedCommand = selectedCommand;
	}

	public void addSelectedEndpoint(MPDevicePair endpoint) {
		selectedEndpoints.add(endpoint);
	}

	public void addSelectedEndpoints(List endpoints) {
		selectedEndpoints.addAll(endpoints);
	}

	public boolean removeSelectedEndpoint(MPDevicePair endpoint) {
		return selectedEndpoints.remove(endpoint);
	}

	/**
	 * Negative indexes are not rejected and make remove throw.
	 */
	public boolean removeSelectedEndpoint(int index) {
		if(index < selectedEndpoints.size()) {
			selectedEndpoints.remove(index);
			return true;
		}
		return false;
	}

	public void clearSelectedEndpoints() {
		selectedEndpoints.clear();
	}

	public List<MPDevicePair> getSelectedEndpoints() {
		return selectedEndpoints;
	}

	public List<String> getAllDevicesForMp(LGEndpoint mp) {
		List<String> result = new ArrayList<String>();
		Iterator<MPDevicePair> it = selectedEndpoints.iterator();
		while(it.hasNext()) {
			MPDevicePair pair = it.next();
			// Endpoints are compared by identity, so only pairs holding this very LGEndpoint
			// instance match.
			if(pair.getMp() == mp) {
				result.add(pair.getDevice());
			}
		}
		return result;
	}
}
