package org.branono.ri.lsclient.level1.jaxb;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Stack;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.branono.lsclient.LsQueryException;

/**
 * Helper class to filter unmarschall the suitable objects from the service response
 * 
 */
public class JaxbTools {

	/**
	 * Passes every event from the start tag of the class's XmlRootElement (local name and
	 * namespace) through its matching end tag. Everything else is dropped. The class must carry
	 * XmlRootElement, otherwise getAnnotation returns null and accept throws. The filter keeps
	 * state, so each reader needs its own instance.
	 */
	public static class ClassBasedfilter implements EventFilter {
		private final Class<?> clazz;
		private boolean interrested = false;

		public ClassBasedfilter(Class<?> clazz) {
			this.clazz = clazz;

		}

		public boolean accept(XMLEvent event) {
			if (event.isStartElement()
					&& event.asStartElement().getName().getLocalPart().equals(
							clazz.getAnnotation(XmlRootElement.class).name())
					&& event.asStartElement().getName().getNamespaceURI().equals(
							clazz.getAnnotation(XmlRootElement.class).namespace())) {
				interrested = true;
			}
			if (event.isEndElement()
					&& event.asEndElement().getName().getLocalPart().equals(
							clazz.getAnnotation(XmlRootElement.class).name())
					&& event.asEndElement().getName().getNamespaceURI().equals(
							clazz.getAnnotation(XmlRootElement.class).namespace())) {
				// The end tag itself must be passed on so JAXB sees a complete element, which is
				// why it returns true even after the flag is cleared.
				interrested = false;
				return true;
			}
			return interrested;
		}
	}

	/**
	 * Creates an input factory that neither processes DTDs nor resolves external entities
	 */
	private static XMLInputFactory createInputFactory() {
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return xmlInputFactory;
	}

	/**
	 * Read (unmarshall) all instances of the type from the response. This method will
	 * look if the response contains an error message.

	 * @param jaxbContext the context
	 * @param reader the response
	 * @param clazz the type of the element you want to have back
	 * @return the collection of all instances read
	 * @throws XMLStreamException if the document is malformed
	 * @throws JAXBException if we had trouble while unmarshalling the objects
	 * @throws LsQueryException if the response contains an error message
	 */
	public static <Type> Collection<Type> unMarshallBranonoMessage(
			JAXBContext jaxbContext, Reader reader, Class<Type> clazz)
			throws XMLStreamException, JAXBException, LsQueryException {
		XMLInputFactory xmlInputFactory = createInputFactory();

		XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(reader);
		// This must run before the filter is wrapped around the reader. It consumes the metadata
		// part and stops with the data start element still unread, so the filter only sees the
		// data part.
		readMetadatas(xmlEventReader);
		XMLEventReader filteredReader = xmlInputFactory.createFilteredReader(
				xmlEventReader, new ClassBasedfilter(clazz));
		return unmarshall(jaxbContext.createUnmarshaller(), filteredReader, clazz);
	}
	/**
	 * Read (unmarshall) all instances of the type from the response. This method will
	 * look if the response contains an error message.

	 * @param jaxbContext the context
	 * @param stream the response
	 * @param clazz the type of the element you want to have back
	 * @return the collection of all instances read
	 * @throws XMLStreamException if the document is malformed
	 * @throws JAXBException if we had trouble while unmarshalling the objects
	 * @throws LsQueryException if the response contains an error message
	 */
	public static <Type> Collection<Type> unMarshallBranonoMessage(
			JAXBContext jaxbContext, InputStream stream, Class<Type> clazz)
			throws XMLStreamException, JAXBException, LsQueryException {
		XMLInputFactory xmlInputFactory = createInputFactory();

		XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(stream);
		readMetadatas(xmlEventReader);
		XMLEventReader filteredReader = xmlInputFactory.createFilteredReader(
				xmlEventReader, new ClassBasedfilter(clazz));
		return unmarshall(jaxbContext.createUnmarshaller(), filteredReader, clazz);

	}
	/**
	 * Read (unmarshall) all instances of the type from the response. This method will
	 * not check if the response contains an error message.

	 * @param jaxbContext the context
	 * @param reader the response
	 * @param clazz the type of the element you want to have back
	 * @return the collection of all instances read
	 * @throws XMLStreamException if the document is malformed
	 * @throws JAXBException if we had trouble while unmarshalling the objects
	 */
	public static <Type> Collection<Type> unMarshall(JAXBContext jaxbContext,
			Reader reader, Class<Type> clazz) throws XMLStreamException, JAXBException {
		XMLInputFactory xmlInputFactory = createInputFactory();

		XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(reader);
		XMLEventReader filteredReader = xmlInputFactory.createFilteredReader(
				xmlEventReader, new ClassBasedfilter(clazz));
		return unmarshall(jaxbContext.createUnmarshaller(), filteredReader, clazz);
	}
	/**
	 * Read (unmarshall) all instances of the type from the response. This method will
	 * not check if the response contains an error message.

	 * @param jaxbContext the context
	 * @param stream the reponse
	 * @param clazz the type of the element you want to have back
	 * @return the collection of all instances read
	 * @throws XMLStreamException if the document is malformed
	 * @throws JAXBException if we had trouble while unmarshalling the objects
	 */
	public static <Type> Collection<Type> unMarshall(JAXBContext jaxbContext,
			InputStream stream, Class<Type> clazz) throws XMLStreamException,
			JAXBException {
		XMLInputFactory xmlInputFactory = createInputFactory();

		XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(stream);
		XMLEventReader filteredReader = xmlInputFactory.createFilteredReader(
				xmlEventReader, new ClassBasedfilter(clazz));
		return unmarshall(jaxbContext.createUnmarshaller(), filteredReader, clazz);

	}
	/**
	 * Check if the metadata contains only a success (or no result) message
	 * @param xmlEventReader the event reader
	 * @throws XMLStreamException
	 * @throws LsQueryException if the metadata does not contain a simple success (or no result) message
	 */
	private static void readMetadatas(XMLEventReader xmlEventReader)
			throws XMLStreamException, LsQueryException {
		Stack<QName> stack = new Stack<QName>();
		// Peeks instead of reading, so returning at the data element leaves that element for the
		// caller.
		while (xmlEventReader.peek() != null) {
			XMLEvent event = xmlEventReader.peek();
			if (event.isStartElement()) {
				StartElement element = event.asStartElement();
				// Names in this method are compared without regard to case, unlike the filter,
				// which matches exactly.
				if (element.getName().getLocalPart().equalsIgnoreCase("data")
						&& element.getName().getNamespaceURI().equalsIgnoreCase(
								"http://ggf.org/ns/nmwg/base/2.0/")) {
					return;
				}
				// Only direct children of a metadata element are inspected: eventType is validated
				// and every other child is skipped whole.
				if (!stack.isEmpty()
						&& stack.peek().getLocalPart().equalsIgnoreCase("metadata")) {
					if (!(element.getName().getLocalPart().equalsIgnoreCase("eventtype"))) {
						// ignoreTag has already consumed up to and including the end tag, so
						// continue skips both the push and the nextEvent below.
						ignoreTag(xmlEventReader, element);
						continue;
					} else {
						checkEventType(xmlEventReader, element);
						// it has consumed the end tag too, like ignoreTag
						continue;
					}
				}
				stack.push(element.getName());
			}
			if (event.isEndElement()) {
				stack.pop();
			}
			if (!xmlEventReader.hasNext())
				break;
			xmlEventReader.nextEvent();
		}

	}
	/**
	 * Check the content of the eventType
	 * @param xmlEventReader
	 * @param startElement the element to check (the next characters will be the event type)
	 * @throws XMLStreamException if the document is malformed
	 * @throws LsQueryException if the response does not contain the right event type (e.g. the response contains an error message)
	 */
	private static void checkEventType(XMLEventReader xmlEventReader,
			StartElement startElement) throws XMLStreamException, LsQueryException {

		QName name = startElement.getName();
		// Each text event inside the element is checked separately, and the loop stops after the
		// matching end tag has been consumed.
		while (xmlEventReader.hasNext()) {
			XMLEvent event = xmlEventReader.nextEvent();
			if (event.isCharacters()) {
				checkEventType(event.asCharacters().getData());
			}

			if (event.isEndElement() && event.asEndElement().getName().equals(name))
				return;
		}

	}

    
	private static void ignoreTag(XMLEventReader xmlEventReader,
			StartElement startElement) throws XMLStreamException {

		QName name = startElement.getName();
		// Consumes events through the first end tag with the same name. At the end of input it
		// returns without error.
		while (xmlEventReader.hasNext()) {
			XMLEvent event = xmlEventReader.nextEvent();

			if (event.isEndElement() && event.asEndElement().getName().equals(name))
				return;
		}

	}

	private static <Type> Collection<Type> unmarshall(Unmarshaller unmarshaller,
			XMLEventReader xmlEventReader, Class<Type> clazz) throws XMLStreamException,
			JAXBException {
		Collection<Type> hosts = new ArrayList<Type>();
		// Each unmarshal call consumes one complete element from the filtered stream. A response
		// without a matching element yields an empty collection.
		while (xmlEventReader.peek() != null) {
			hosts.add(unmarshaller.unmarshal(xmlEventReader, clazz).getValue());
		}
		return hosts;
	}
	
	private static void checkEventType(String data) throws LsQueryException  {
        // Only these three values, trimmed and compared without regard to case, count as success.
        // Null and any other text throw LsQueryException with the text in the message.
        if (!(data!=null&&(data.trim().equalsIgnoreCase("error.ls.query.empty_results") ||
                data.trim().equalsIgnoreCase("success.ls.query")||
                data.trim().equalsIgnoreCase("http://ogf.org/ns/nmwg/tools/org/branono/service/lookup/discovery/summary/2.0")))) {
            throw new LsQueryException("no success ("+data+")");
        }
	}
}
