package org.branono.perfsonarui.test;

import java.io.StringWriter;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.branono.perfsonarui.AbstractMARequest;
import org.branono.perfsonarui.MetadataListResponseListener;
import org.branono.perfsonarui.TimeValueResponseListener;
import org.branono.perfsonarui.plugins.ITimeValueResponse;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MetaDataList;
import org.w3c.dom.Document;

/**
 * The tests every kind of request passes: the MetadataKeyRequest and the SetupDataRequest it
 * builds from example user data are the example texts, and it reads example answers into a
 * metadata list (metadatalist) and into time/value pairs (timeValuePairs, made by
 * createTimeValueObject unless a test has set it).
 */
public abstract class AbstractRequestTest<T extends AbstractMARequest> extends BranonoTest {

	protected MetaDataList metadatalist;
	protected ITimeValueResponse timeValuePairs;

	/**
	 * Called anew by each test, so no test works on a request another test has used.
	 */
	protected abstract T createRequest() throws Exception;

	protected abstract Document getExampleMetadataResponse() throws Exception;

	protected abstract Document getExampleSetupdataResponse() throws Exception;

	protected abstract MetaDataList createMetadataList() throws Exception;

	protected abstract ITimeValueResponse createTimeValueObject() throws Exception;

	protected abstract IUserData getData4MetadataRequest();

	protected abstract String getExampleMetadataRequest();

	protected abstract IUserData getData4SetupdataRequest();

	protected abstract String getExampleSetupdataRequest();

	public void testCreateMetadataRequest() throws Exception {
		// The built request must match the example text exactly, indentation and namespace
		// declarations included, because toText output is compared with assertEquals.
		assertEquals(getExampleMetadataRequest(), toText(createRequest().createRequest(getData4MetadataRequest(), "MetadataKeyRequest")));
	}

	public void testCreateSetupdataRequest() throws Exception {
		assertEquals(getExampleSetupdataRequest(), toText(createRequest().createRequest(getData4SetupdataRequest(), "SetupDataRequest")));
	}

	public void testParseMetadataResponse() throws Exception {
		// A new list on every run; the listener fills it, and it stays in metadatalist after the
		// test.
		metadatalist = createMetadataList();
		createRequest().process(getData4MetadataRequest(), getExampleMetadataResponse(), new MetadataListResponseListener(metadatalist));
	}

	public void testParseSetupdataResponse() throws Exception {
		// A holder set before the test is kept, so a test can supply its own object to receive the
		// parsed pairs.
		if (timeValuePairs == null) {
			timeValuePairs = createTimeValueObject();
		}
		createRequest().process(getData4SetupdataRequest(), getExampleSetupdataResponse(), new TimeValueResponseListener(timeValuePairs));
	}

	/**
	 * The document as indented XML text, with each namespace declared where it is first used.
	 */
	protected static String toText(Document doc) throws Exception {
		StringWriter w = new StringWriter();
		OutputFormat f = new OutputFormat(doc);
		// Two-space indenting; the example request texts must use the same layout to compare
		// equal.
		f.setIndenting(true);
		f.setIndent(2);
		XMLSerializer serializer = new XMLSerializer(w, f);
		serializer.setNamespaces(true);
		serializer.serialize(doc);
		return w.toString();
	}
}
