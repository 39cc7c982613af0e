package org.branono.perfsonarui.imfPlay;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

import org.branono.perfsonarui.AbstractBranonoResponse;
import org.branono.perfsonarui.AbstractMARequest;
import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpointList;
import org.branono.perfsonarui.ui.actions.BranonoRequestAction;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Sends the playground's query to the chosen service and hands the answer to the panel through
 * the user data's DOCUMENT_RESPONSE: first the answer's text, then its values. A setup data answer
 * gives "graph:clear" and then "graph:dataN;value;tstamp&lt;seconds since 1970&gt;" for each
 * datum; a real-time (measurement) answer gives "realtime:dataN;value" of its last datum. N is 1
 * for POWER, 2 for BER. The status bar tells the time taken, or the failure.
 */
public class PlaygroundRequestAction extends BranonoRequestAction {

	private static final long serialVersionUID = 1L;

	/** the tab's endpoints */
	protected MAEndpointList endpoints;

	public PlaygroundRequestAction(IBranonoRequest request, IUserData userData, MAEndpointList endpoints, String name, Icon icon,
			String group) {
		super(request, userData, name, icon, group);
		this.endpoints = endpoints;
	}

	/**
	 * @return the answer's nmwg message, or null when the request failed
	 */
	@Override
	public Object run(ActionEvent event) {
		// answer[0] is read as soon as makeRequest returns. It holds a document only if the
		// listener was called before then.
		final Document[] answer = new Document[1];
		request.makeRequest(userData, null, new AbstractBranonoResponse() {
			public void process(IBranonoRequest request, IUserData uData, Document doc) {
				answer[0] = doc;
			}
		}, false);
		// A null answer skips the status message, and done then does nothing.
		if (answer[0] != null) {
			request.fireStatusMessage(userData + " answered in " + userData.getServiceTime() + " ms.");
		}
		return answer[0];
	}

	@Override
	public void done(Object result) {
		if (result == null) {
			return;
		}
		Document doc = (Document) result;
		try {
			// A failed serialization is only logged; the values below are still handed on.
			userData.setResponse(AbstractUserData.DOCUMENT_RESPONSE, AbstractMARequest.document2string(doc));
		} catch (Exception x) {
			logger.error(x, x);
		}
		NodeList types = doc.getElementsByTagNameNS(AbstractMARequest.NMWG2, "eventType");
		// Only the first eventType decides. Without any eventType, or without POWER in it, N is 2.
		String n = types.getLength() > 0 && types.item(0).getTextContent().contains("POWER") ? "1" : "2";
		NodeList datums = doc.getElementsByTagNameNS(AbstractMARequest.NMWG2, "datum");
		// A real-time answer gives only its last datum. With no datum, the panel gets nothing
		// beyond the answer's text.
		if ("MeasurementResponse".equals(doc.getDocumentElement().getAttribute("type"))) {
			if (datums.getLength() > 0) {
				Element last = (Element) datums.item(datums.getLength() - 1);
				userData.setResponse(AbstractUserData.DOCUMENT_RESPONSE, "realtime:data" + n + ";" + last.getAttribute("value"));
			}
			return;
		}
		// Every value goes to the same DOCUMENT_RESPONSE key in turn. The clear comes before the
		// points so the old series is dropped first.
		userData.setResponse(AbstractUserData.DOCUMENT_RESPONSE, "graph:clear");
		for (int i = 0; i < datums.getLength(); i++) {
			Element datum = (Element) datums.item(i);
			userData.setResponse(AbstractUserData.DOCUMENT_RESPONSE,
					"graph:data" + n + ";" + datum.getAttribute("value") + ";tstamp" + datum.getAttribute("timeValue"));
		}
	}
}
