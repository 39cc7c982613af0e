package org.branono.perfsonarui.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.Message;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.w3c.dom.Document;

/**
 * Sends the nmwg message of a file to a measurement service in a SOAP envelope and writes the
 * answer's SOAP message into a file.
 */
public class TestClient3 {

	public TestClient3() {
	}

	/**
	 * @param args the service's URL, the request file and the response file (its folder is made
	 *            when missing)
	 */
	public void makeRequest(String[] args) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// args[1] is read first; with only two arguments, args[2] fails only after the request has
		// been sent.
		Document request = factory.newDocumentBuilder().parse(new File(args[1]));
		SOAPEnvelope envelope = new SOAPEnvelope();
		// The request's document element itself becomes the body entry, with no wrapper around the
		// message.
		envelope.addBodyElement(new SOAPBodyElement(request.getDocumentElement()));
		Call call = (Call) new Service().createCall();
		call.setTargetEndpointAddress(args[0]);
		call.invoke(new Message(envelope));
		File response = new File(args[2]);
		// getParentFile is null for a bare file name; the file then goes to the working folder and
		// no folder is made.
		if (response.getParentFile() != null) {
			response.getParentFile().mkdirs();
		}
		// Written as UTF-8 whatever the platform's default charset.
		Files.write(response.toPath(), call.getResponseMessage().getSOAPPartAsString().getBytes(StandardCharsets.UTF_8));
	}
}
