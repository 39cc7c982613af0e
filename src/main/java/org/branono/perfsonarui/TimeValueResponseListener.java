package org.branono.perfsonarui;

import java.util.Date;

import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.ITimeValueResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.ui.panels.BranonoTimeSeries;
import org.branono.perfsonarui.ui.panels.BranonoTimeSeriesDataset;
import org.jfree.data.time.Second;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Takes the time/value pairs of a setup data answer: every datum of the answer's data has its time
 * in seconds since 1970 in timeValue, and each of its other attributes that holds a number is one
 * value, named by the attribute (units from valueUnits). A ResponseData gets them as rows, with
 * the user data; a BranonoTimeSeriesDataset adds them to its series of the same name.
 */
public class TimeValueResponseListener extends AbstractBranonoResponse {

	protected ITimeValueResponse timeValues;

	public TimeValueResponseListener(ITimeValueResponse timeValues) {
		this.timeValues = timeValues;
	}

	public void process(IBranonoRequest request, IUserData uData, Document doc) throws Exception {
		// The user data is set before any row is added, so observers notified by ResponseData.add
		// can already read it.
		if (timeValues instanceof ResponseData) {
			((ResponseData) timeValues).setUserdata(uData);
		}
		// Only data elements in the NMWG2 namespace count; datum elements match in any namespace.
		NodeList datas = doc.getElementsByTagNameNS(AbstractMARequest.NMWG2, "data");
		for (int i = 0; i < datas.getLength(); i++) {
			Element data = (Element) datas.item(i);
			NodeList datums = data.getElementsByTagNameNS("*", "datum");
			for (int j = 0; j < datums.getLength(); j++) {
				Element datum = (Element) datums.item(j);
				// timeValue holds whole seconds, for example 1200000000 becomes 1200000000000 ms.
				// A missing or non-numeric timeValue makes parseLong throw out of process.
				Date time = new Date(Long.parseLong(datum.getAttribute("timeValue").trim()) * 1000L);
				NamedNodeMap attributes = datum.getAttributes();
				for (int k = 0; k < attributes.getLength(); k++) {
					Attr a = (Attr) attributes.item(k);
					Double value;
					// Attributes that do not parse as a number are skipped.
					try {
						value = Double.valueOf(a.getValue());
					} catch (NumberFormatException x) {
						continue;
					}
					// timeValue parses as a number too, so it is excluded by name.
					if (!a.getName().equals("timeValue")) {
						add(data.getAttribute("metadataIdRef"), time, value, datum.getAttribute("valueUnits"), a.getName());
					}
				}
			}
		}
	}

	protected void add(String id, Date time, Double value, String units, String type) {
		if (timeValues instanceof ResponseData) {
			((ResponseData) timeValues).add(id, time, value, units, type);
		} else if (timeValues instanceof BranonoTimeSeriesDataset) {
			// A value whose type has no series of that name is dropped. Other ITimeValueResponse
			// kinds receive nothing.
			BranonoTimeSeries series = (BranonoTimeSeries) ((BranonoTimeSeriesDataset) timeValues).getDatasets().get(type);
			if (series != null) {
				series.addOrUpdate(new Second(time), value);
			}
		}
	}
}
