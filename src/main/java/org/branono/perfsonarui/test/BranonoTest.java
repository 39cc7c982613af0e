package org.branono.perfsonarui.test;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.w3c.dom.Document;

/**
 * Base of the client's TestCases.
 */
public abstract class BranonoTest extends TestCase {

	/**
	 * @param resource the path of an XML file on the class path
	 * @return the file as a namespace aware document
	 */
	protected Document docFromFile(String resource) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace aware, so parsed nodes carry namespace URIs and local names; otherwise
		// getNamespaceURI returns null.
		factory.setNamespaceAware(true);
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
			// getResourceAsStream returns null for a missing resource instead of throwing; this
			// error names the path.
			if (in == null) {
				throw new Exception("no resource " + resource);
			}
			return factory.newDocumentBuilder().parse(in);
		}
	}
}
