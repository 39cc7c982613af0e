package org.branono.perfsonarui.ma;

import org.branono.perfsonarui.AbstractBranonoResponse;
import org.branono.perfsonarui.AbstractMARequest;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Takes the errors of a setup data answer about several interfaces into the list's entries: each
 * data of the answer belongs to the interface of its metadata (following select metadata to the
 * one they refer to); the entry whose query has that interface's address, name and direction gets
 * the mean of the data's values, the errors per second, as its "Eps" response.
 */
public class TimeValueListResponseListener extends AbstractBranonoResponse {

	protected MetaDataList list;

	public TimeValueListResponseListener(MetaDataList list) {
		this.list = list;
	}

	public void process(IBranonoRequest request, IUserData uData, Document doc) throws Exception {
		NodeList datas = doc.getElementsByTagNameNS(AbstractMARequest.NMWG2, "data");
		for (int i = 0; i < datas.getLength(); i++) {
			Element data = (Element) datas.item(i);
			Element iface = MARequest_Errors.findInterface(doc, data.getAttribute("metadataIdRef"));
			NodeList datums = data.getElementsByTagNameNS("*", "datum");
			if (iface == null || datums.getLength() == 0) {
				continue;
			}
			double sum = 0;
			for (int j = 0; j < datums.getLength(); j++) {
				sum += Double.parseDouble(((Element) datums.item(j)).getAttribute(UserData.C_VALUE));
			}
			String address = MARequest_Errors.childText(iface, "ifAddress");
			String name = MARequest_Errors.childText(iface, "ifName");
			String direction = MARequest_Errors.childText(iface, "direction");
			for (IUserData entry : list.getList()) {
				if (entry.getQuery("ifAddress").equals(address) && entry.getQuery("ifName").equals(name)
						&& MARequest_Errors.direction(entry).equals(direction)) {
					entry.setResponse("Eps", Double.toString(sum / datums.getLength()));
				}
			}
		}
	}
}
