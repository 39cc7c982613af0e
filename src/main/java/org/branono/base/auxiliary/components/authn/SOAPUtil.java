package org.branono.base.auxiliary.components.authn;

import java.io.ByteArrayOutputStream;

import javax.xml.soap.SOAPMessage;

import org.apache.axis.Message;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;

/**
 * Turns SOAP envelopes held as DOM documents into Axis messages.
 */
public class SOAPUtil {

	/**
	 * @param doc a SOAP envelope, e.g. one that WSS4J has signed
	 * @return the envelope as an Axis message (an org.apache.axis.Message), written out in
	 *         canonical form so that signatures over its parts stay valid
	 */
	public static SOAPMessage toSOAPMessage(Document doc) {
		// The whole envelope is held in memory as bytes before Axis builds the message from them.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLUtils.outputDOM(doc, out);
		return new Message(out.toByteArray());
	}
}
