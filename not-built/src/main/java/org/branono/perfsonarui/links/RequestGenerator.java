/*
 * Builds the XML request messages sent to a measurement archive, as plain strings. The constructor
 * reads the schema identifier once and picks the eventType text for the utilization and select
 * elements; both request methods then splice those values into their templates. metaDataKeyRequest
 * asks for the list of known interfaces. utilizationRequest asks for time-series data for chosen
 * interfaces.
 */
package org.branono.perfsonarui.links;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.branono.perfsonarui.IBranonoSchema;

/*
 * 	Class that generates the XML UI requests required
 */
public class RequestGenerator {
	private IBranonoSchema schema;
	private String utilization;
	private String select;
	public RequestGenerator(IBranonoSchema ischema){
		schema = ischema;
		// An unknown identifier does not stop construction.
		if (schema.getSchema().equals("http://schemas.branono.net/2.0")){
			utilization = "http://ggf.org/ns/nmwg/characteristic/utilization/2.0";
			select = "http://ggf.org/ns/nmwg/ops/select/2.0";
		} else if (schema.getSchema().equals("NMWG2v2_netutil")){
			utilization = "utilization";
			utilization = "http://ggf.org/ns/nmwg/characteristic/utilization/2.0";
			select = "select";
		} else {
			// Any other schema puts the literal text schema.unrecognized into the eventType
			// elements of every request built later.
			utilization = "schema.unrecognized";
			select = "schema.unrecognized";
		}
	}
	// NOTE NOTE NOTE Check what file format is being used and deal with those files accordingly
	public String metaDataKeyRequest(){
		// Builds a fixed message with one metadata block, whose subject is an empty interface
		// element, and one data element that points back to meta1 by metadataIdRef.
		return new StringBuilder("<nmwg:message id=\"1182343364\" type=\"MetadataKeyRequest\" xmlns:netutil=\"http://ggf.org/ns/nmwg/characteristic/utilization/2.0/\" xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\" xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\" xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\">")
		.append("\n").append("  <nmwg:metadata id=\"meta1\">").append("\n").append("    <netutil:subject id=\"iusub1\">").append("\n")
		.append("      <nmwgt:interface/>").append("\n").append("    </netutil:subject>").append("\n").append("    <nmwg:eventType>")
		.append(utilization).append("</nmwg:eventType>").append("\n").append("  </nmwg:metadata>").append("\n")
		.append("  <nmwg:data id=\"data_1\" metadataIdRef=\"meta1\"/>").append("\n").append("</nmwg:message>").toString();
	}
	/**
	 * Emits three elements for each interface map. meta_N holds the interface properties, meta2_N
	 * selects from meta_N using the time parameters, and data_N refers to meta2_N. For two maps
	 * the order is meta_1, meta2_1, data_1, meta_2, meta2_2, data_2. An empty list gives only the
	 * opening and closing message tags.
	 */
	public String utilizationRequest(ArrayList<Map<String, String>> interfaces, String startTime, String endTime, String consolidationFunction, String resolution){
		StringBuffer ret = new StringBuffer();
		ret.append("<nmwg:message id=\"message1182345734\" type=\"SetupDataRequest\"\n" +
				"     xmlns:netutil=\"http://ggf.org/ns/nmwg/characteristic/utilization/2.0/\"\n" +
				"     xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\"\n" +
				"     xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\"\n" +
				"     xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\">\n");
		// The counter starts at 1 and goes up once per interface, so the ids and their
		// metadataIdRef links stay distinct within one message.
		int id = 1;
		Iterator<Map<String, String>> iterInterfaces = interfaces.iterator();
		while(iterInterfaces.hasNext()){
			Map<String, String> propMap = iterInterfaces.next();
			ret.append("  <nmwg:metadata id=\"meta_" + id + "\" xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\">\n" +
					"    <netutil:subject id=\"subject_" + id + "\" xmlns:netutil=\"http://ggf.org/ns/nmwg/characteristic/utilization/2.0/\">\n" + 
					"      <nmwgt:interface xmlns:nmwgt=\"http://ggf.org/ns/nmwg/topology/2.0/\">\n");
			Iterator<Map.Entry<String, String>> iterPropMap = propMap.entrySet().iterator();
			while(iterPropMap.hasNext()){
				Map.Entry<String, String> prop = iterPropMap.next();
				// Each map entry becomes a child element named by its key, in the map's iteration
				// order, so the key direction with value in gives
				// <nmwgt:direction>in</nmwgt:direction>.
				ret.append("        <nmwgt:" + prop.getKey() + ">" + prop.getValue() + "</nmwgt:" + prop.getKey() + ">\n");
			}
			ret.append("      </nmwgt:interface>\n    </netutil:subject>\n    <nmwg:eventType>" + utilization + "</nmwg:eventType>\n" +
					"  </nmwg:metadata>\n");
			
			// The select subject points to meta_N, so the time window, consolidation function and
			// resolution apply to that interface alone.
			ret.append("  <nmwg:metadata id=\"meta2_" + id + "\" xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\">\n" +
					"    <select:subject id=\"subject1_" + id + "\" metadataIdRef=\"meta_" + id + "\" xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\"/>\n" +
					"    <nmwg:eventType>" + select + "</nmwg:eventType>\n" +
					"    <select:parameters id=\"param_" + id + "\" xmlns:select=\"http://ggf.org/ns/nmwg/ops/select/2.0/\">\n" +
					"      <nmwg:parameter name=\"startTime\">" + startTime + "</nmwg:parameter>\n" +
					"      <nmwg:parameter name=\"endTime\">" + endTime + "</nmwg:parameter>\n" +
					"      <nmwg:parameter name=\"consolidationFunction\">" + consolidationFunction + "</nmwg:parameter>\n" +
					"      <nmwg:parameter name=\"resolution\">" + resolution + "</nmwg:parameter>\n" +
					"    </select:parameters>\n" +
					"  </nmwg:metadata>\n");
			ret.append("  <nmwg:data id=\"data_" + id + "\" metadataIdRef=\"meta2_" + id + "\" xmlns:nmwg=\"http://ggf.org/ns/nmwg/base/2.0/\"/>\n");
			id++;
		}
		ret.append("</nmwg:message>\n");
		return ret.toString();
	}
}
