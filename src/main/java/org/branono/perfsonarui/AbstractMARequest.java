package org.branono.perfsonarui;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPEnvelope;

import org.apache.axis.Message;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.branono.perfsonarui.plugins.IBranonoRequest;
import org.branono.perfsonarui.plugins.IBranonoResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * One request to one measurement service: the nmwg message built by the subclass is sent in a
 * SOAP 1.1 envelope to the active endpoint, and the nmwg message of the answer goes to the
 * response listener through process. Failures go to the listener's callException and, like
 * status messages, to the property change listeners.
 */
public abstract class AbstractMARequest implements IBranonoRequest, Runnable {

	/**
	 * The nmwg base namespace.
	 */
	public static final String NMWG2 = "http://ggf.org/ns/nmwg/base/2.0/";

	protected Logger logger = Logger.getLogger(getClass());
	protected IUserData query;
	/** the user data asked for together in one message, or null */
	protected MetaDataList queries;
	/** set when the answer is no longer wanted */
	protected volatile boolean interrupted;
	protected IBranonoResponse listener;
	protected MAEndpoint active_endpoint;
	protected Call call;
	/**
	 * Milliseconds passed to Call.setTimeout: 30000 is 30 seconds.
	 */
	protected int timeout = 30000;
	protected Document requestMessage;
	protected PropertyChangeSupport statusListeners = new PropertyChangeSupport(this);

	public AbstractMARequest() {
	}

	public abstract Document createRequest(IUserData userData, String messageType) throws Exception;

	public abstract Document createRequest(MAEndpoint endpoint, MetaDataList metaDataList, String messageType) throws Exception;

	public abstract void process(IUserData userData, Document doc, IBranonoResponse listener) throws Exception;

	public abstract String getMessageNamespace();

	public abstract String[] getNamespaces();

	public abstract String getRequestType();

	/**
	 * Builds the message for the active endpoint and sends it, in a new thread when async.
	 */
	public void makeRequest(IUserData userData, String messageType, IBranonoResponse listener, boolean async) {
		// Query and listener are stored first, so a failure while the message is built can still
		// be reported to them.
		this.query = userData;
		this.listener = listener;
		try {
			requestMessage = createRequest(userData, messageType);
			logger.debug(document2string(requestMessage));
			call = (Call) new Service().createCall();
			// active_endpoint must be set before this call; failure reports read it as well.
			call.setTargetEndpointAddress(active_endpoint.getEndpoint());
		} catch (Exception x) {
			fireAxisCallException(userData, x);
			// After a failure here no request is sent, run never starts and no service time is
			// recorded.
			return;
		}
		if (async) {
			// When async, makeRequest returns at once, and the listener's callbacks come from the
			// new thread.
			new Thread(this).start();
		} else {
			run();
		}
	}

	/**
	 * Sends the prepared request message and hands the answer or the failure on.
	 */
	public void run() {
		long startTime = System.currentTimeMillis();
		// Each run clears the flag; only a close() after this point keeps the outcome from the
		// listener.
		setInterrupted(false);
		try {
			call.setTimeout(new Integer(timeout));
			// The returned object is not read for the answer; fireAxisCallResult parses the call's
			// response message text.
			Object resultObject = call.invoke(new Message(prepareEnvelope(requestMessage)));
			if (!isInterrupted()) {
				fireAxisCallCompleted(query);
				fireAxisCallResult(query, resultObject);
			}
		} catch (Exception e) {
			// After close(), failures are dropped like results, but the service time below is
			// still recorded.
			if (!isInterrupted()) {
				fireAxisCallException(query, e);
			}
		}
		// Service time covers the call and, on success, the processing of the answer, since
		// fireAxisCallResult runs inside the try.
		query.setServiceTime(System.currentTimeMillis() - startTime);
	}

	protected SOAPEnvelope prepareEnvelope(Document doc) throws Exception {
		org.apache.axis.message.SOAPEnvelope envelope = new org.apache.axis.message.SOAPEnvelope();
		envelope.addBodyElement(new SOAPBodyElement(doc.getDocumentElement()));
		return envelope;
	}

	/**
	 * The first element in the answer's SOAP body becomes a namespace aware document of its own,
	 * whitespace included, for process.
	 */
	protected void fireAxisCallResult(IUserData userData, Object result) throws Exception {
		String text = call.getResponseMessage().getSOAPPartAsString();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document envelope = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
		// Body is looked up in the envelope element's own namespace, so the SOAP version of the
		// answer does not matter.
		Node body = envelope.getElementsByTagNameNS(envelope.getDocumentElement().getNamespaceURI(), "Body").item(0);
		Node message = body.getFirstChild();
		// Whitespace text and comments before the message are skipped.
		while (message != null && !(message instanceof Element)) {
			message = message.getNextSibling();
		}
		Document doc = factory.newDocumentBuilder().newDocument();
		doc.appendChild(doc.importNode(message, true));
		logger.debug(document2string(doc));
		// The status becomes "OK" before process runs; an exception from process reaches run's
		// catch and sets "Error".
		active_endpoint.setStatus("OK");
		active_endpoint.setStatusExplanation("");
		process(userData, doc, listener);
		// processingCompleted is called only when process returns normally.
		listener.processingCompleted(this);
	}

	/**
	 * Tells the listener that the answer has arrived.
	 */
	protected void fireAxisCallCompleted(IUserData userData) {
		listener.callCompleted(this);
	}

	/**
	 * Tells the failure of a message that asked for all the user data of the list.
	 */
	protected void fireAxisCallException(MetaDataList queries, Exception x) {
		// No user data is passed, so the event names only the endpoint and the failure.
		fireAxisCallException((IUserData) null, x);
	}

	protected void fireAxisCallException(IUserData userData, Exception x) {
		logger.error("request to " + active_endpoint + " failed", x);
		// The endpoint's status is updated before the listener is called, so the listener already
		// sees "Error".
		active_endpoint.setStatus("Error");
		active_endpoint.setStatusExplanation(x.toString());
		BranonoResponseEvent event = new BranonoResponseEvent(this, "Error from " + active_endpoint + ": " + x.getMessage(), x);
		listener.callException(event);
		// Status listeners get the same event object as the response listener.
		statusListeners.firePropertyChange(event);
	}

	public void fireStatusMessage(String message) {
		// A status message carries no exception.
		statusListeners.firePropertyChange(new BranonoResponseEvent(this, message, null));
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		statusListeners.addPropertyChangeListener(l);
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}

	/**
	 * Drops the call; an answer still on its way is not handed on.
	 */
	public void close() {
		setInterrupted(true);
		call = null;
	}

	public MAEndpoint getActive_endpoint() {
		return active_endpoint;
	}

	public void setActive_endpoint(MAEndpoint active_endpoint) {
		this.active_endpoint = active_endpoint;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * The document as indented XML text (2 spaces, long attribute lists wrapped), with an XML
	 * declaration.
	 */
	public static String document2string(Document doc) throws Exception {
		StringWriter w = new StringWriter();
		OutputFormat f = new OutputFormat(doc);
		f.setIndenting(true);
		f.setIndent(2);
		new XMLSerializer(w, f).serialize(doc);
		return w.toString();
	}
}
