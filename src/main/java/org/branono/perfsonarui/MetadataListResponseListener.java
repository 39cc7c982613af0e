package org.branono.perfsonarui;

import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.w3c.dom.Document;

/**
 * Collects the user data that answers bring into a list: each user data handed to process is
 * added once.
 */
public class MetadataListResponseListener extends AbstractBranonoResponse {

	protected MetaDataList dataList;

	public MetadataListResponseListener(MetaDataList dataList) {
		this.dataList = dataList;
	}

	public MetaDataList getDataList() {
		return dataList;
	}

	public void process(IBranonoRequest request, IUserData uData, Document doc) throws Exception {
		// Null user data is skipped. The contains check relies on the user data's equals, so an
		// equal entry already listed is not added again.
		if (uData != null && !dataList.getList().contains(uData)) {
			dataList.add(uData);
		}
	}
}
