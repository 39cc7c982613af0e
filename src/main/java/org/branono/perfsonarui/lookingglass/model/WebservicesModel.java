package org.branono.perfsonarui.lookingglass.model;

import java.util.HashMap;
import java.util.Vector;

import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MAEndpointList;

/**
 * This class builds up a LookingGlass specific model for the ComboBox
 * which contains the webservices you can access.
 *
 */
public class WebservicesModel {

	/**
	 * Static and filled once, so every model instance and table shares the same map; index order
	 * follows HashMap iteration and may change when entries are added or removed.
	 */
	private static HashMap<String, LGEndpoint> webservicesMap = null;
	private static boolean first = true;
	private MAEndpointList endpoints = null;

	public WebservicesModel(MAEndpointList endpoints) {
		this.endpoints = endpoints;
	}

	public void initWebservicesModel() {
  	if (first) {
  		System.out.println("First pass --> initialise and fill HashMap");
  		webservicesMap = new HashMap<String, LGEndpoint>();
  		MAEndpoint mae = null;
  		for(int i = 0; i < endpoints.size(); i++) {
  			mae = endpoints.get(i);
  			// Only enabled endpoints whose first event is "lg" are taken.
  			if(mae.getEvent(0).equals("lg") && mae.isEnabled()) {
  				webservicesMap.put(mae.getTitle(), new LGEndpoint(mae));
  				System.out.println("Endpoint added to HashMap: " + mae.getTitle() + " -- " + mae.getEndpoint());
  			}
  		}
  		first = false;
	  }
	}

	public static LGEndpoint getEndpoint(int index) {
		// Positional access copies the key set each call; indexes are valid only while the map is
		// unchanged.
		return webservicesMap.get(webservicesMap.keySet().toArray()[index]);
	}

	public static String getName(int index) {
		Object key = webservicesMap.keySet().toArray()[index];
		return (String)key;
	}

	public static String getURL(String name) {
		LGEndpoint endpoint = webservicesMap.get(name);
		return endpoint.getEndpoint();
	}

	public static int getNumberOfMPs() {
		if(webservicesMap != null) {
			return webservicesMap.size();
		} else {
			return 0;
		}
	}

    /**
     * Returns the position within the Object Array of the given Object
     * @param name to be found in the Object Array
     * @return index of Object in Object Array
     */
    public static int getIndexOf(Object name){
      //HashMap keys treated as an array
      String keys[] = webservicesMap.keySet().toArray(new String[0]);

      int index = 0;
      //Iterate through the Object Array and test every element until the searched object is found
      while (!(((String)name).equals(keys[index]))){
      	index++;
      }
      return index;
    }

    public static boolean isFirst() {
    	return first;
    }

    /**
     * This method adds a MeasurementPoint
     * @param data consists the name on position 0 and the endpoint on position 1
     */
    public void addMP(Object[] data) {
        if(!webservicesMap.containsKey(data[0])){
    		System.out.println("adding row: " + data[0] + ", " + data[1]);
    		endpoints.add(new MAEndpoint(data[0] + "," + data[1] + ",lg,\"\",lg,lg"));
        } else {
        	System.out.println("updating row: " + data[0] + ", " + data[1]);
    		for(int i = 0; i < endpoints.size(); i++) {
    			if(data[0].equals(endpoints.get(i).getTitle())) {
    				endpoints.remove(i);
    				break;
    			}
    		}
    		endpoints.add(new MAEndpoint(data[0] + "," + data[1] + ",lg,\"\",lg,lg"));
        }
		webservicesMap.put((String)data[0], new LGEndpoint(data[0] + "," + data[1] + ",lg,\"\",lg,lg"));
    }

    /**
     * This method adds a MeasurementPoint
     * @param data consists the name on position 0 and the endpoint on position 1
     */
    public void addMP(Vector data){
        if(!webservicesMap.containsKey(data.get(0))){
    		System.out.println("adding row: " + data.get(0) + ", " + data.get(1));
        endpoints.add(new MAEndpoint(data.get(0) + "," + data.get(1) + ",lg,\"\",lg,lg"));
        }
    	webservicesMap.put((String)data.get(0), new LGEndpoint(data.get(0) + "," + data.get(1) + ",lg,\"\",lg,lg"));
    }

    public void removeMP(int row) {
    	System.out.println("removing row: " + row);
		String key = (String)webservicesMap.keySet().toArray()[row];
		webservicesMap.remove(key);
		int index = 0;
		// Only the first endpoint with this title is removed; a missing title runs past the list
		// end.
		while(!key.equals(endpoints.get(index).getTitle())) {
			index++;
		}
		endpoints.remove(index);
    }

}
