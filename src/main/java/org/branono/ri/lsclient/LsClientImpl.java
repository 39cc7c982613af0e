package org.branono.ri.lsclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.branono.lsclient.DiscoveryProcess;
import org.branono.lsclient.DiscoveryStep;
import org.branono.lsclient.LsClient;
import org.branono.lsclient.LsQueryException;
import org.branono.lsclient.data.AuthorativeLookupservice;
import org.branono.lsclient.data.EventType;
import org.branono.lsclient.data.LookupService;
import org.branono.lsclient.data.Service;
import org.branono.lsclient.data.ServiceMeasurementMetadata;
import org.branono.lsclient.data.ServiceType;
import org.branono.lsclient.data.TopologyElement;
import org.branono.ri.lsclient.level1.TopologyElements;
import org.branono.ri.lsclient.level1.jaxb.Datum;
import org.branono.ri.lsclient.level1.jaxb.JaxbTools;
import org.branono.ri.lsclient.level1.jaxb.ServiceImpl;
import org.branono.ri.lsclient.level1.jaxb.ServiceMeasurementMetadataImpl;

/**
 * The reference {@link LsClient}, registered in META-INF/services/org.branono.lsclient.LsClient.
 * Requests are nmwg messages of type LSQueryRequest, POSTed in a SOAP 1.1 envelope; their one
 * metadata has a subject of the topology elements (as TopologyElements writes them), the event
 * types (nmwg:eventType) and the service types (psservice:serviceType) asked for, and the
 * eventType of the request: {@link #DISCOVERY} (answered with the authoritative lookup services'
 * addresses in psservice:datum elements) or {@link #QUERY} (answered with the matching services'
 * measurement metadata, each an nmwg:metadata whose subject holds the psservice:service). Event
 * and service types are sent as their toString. A lookup service to ask is any
 * {@link LookupService}, e.g. <code>new ServiceImpl(URI)</code>.
 */
public class LsClientImpl implements LsClient {

	/** The eventType of a discovery request and of its answer. */
	public static final String DISCOVERY = "http://ogf.org/ns/nmwg/tools/org/branono/service/lookup/discovery/summary/2.0";
	/** The eventType of a query request. */
	public static final String QUERY = "http://ogf.org/ns/nmwg/tools/org/branono/service/lookup/query/2.0";

	private static final String NMWG = "http://ggf.org/ns/nmwg/base/2.0/";
	private static final String PS = "http://ggf.org/ns/nmwg/tools/org/branono/service/1.0/";
	private static final Logger log = Logger.getLogger(LsClientImpl.class);

	private final JAXBContext context;
	private Set<LookupService> knownLookupServices = Collections.emptySet();

	public LsClientImpl() {
		try {
			// One context serves all three classes read from answers. JAXBContext is thread-safe,
			// so the discovery threads share it.
			context = JAXBContext.newInstance(Datum.class, ServiceImpl.class, ServiceMeasurementMetadataImpl.class);
		} catch (JAXBException e) {
			// The constructor declares no checked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * POSTs the request, an nmwg message without XML declaration, in a SOAP 1.1 envelope.
	 * 
	 * @return the answer as it comes (a SOAP envelope)
	 */
	public InputStream getRawQueryResult(LookupService ls, String requestString) throws LsQueryException {
		try {
			HttpURLConnection connection = (HttpURLConnection) ls.getEndPoint().toURL().openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// SOAP 1.1 requires a SOAPAction header. The empty quoted value leaves the intent to
			// the request URI.
			connection.setRequestProperty("SOAPAction", "\"\"");
			OutputStream out = connection.getOutputStream();
			try {
				// The request is inlined into the envelope body, so it must carry no XML
				// declaration. Its bytes are UTF-8, matching the charset in the Content-Type.
				out.write(("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
						+ "<SOAP-ENV:Body>" + requestString + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes("UTF-8"));
			} finally {
				// The body must be complete and closed before getInputStream sends the request and
				// waits for the answer.
				out.close();
			}
			// An HTTP error status makes this throw an IOException, reported below as an
			// LsQueryException. The caller owns the returned stream; read closes it.
			return connection.getInputStream();
		} catch (IOException e) {
			throw new LsQueryException("request to " + ls.getEndPoint() + " failed: " + e, e);
		}
	}

	/** The same as {@link #getRawQueryResult(LookupService, String)}. */
	public InputStream getRawDiscoveryResponse(LookupService ls, String requestString) throws LsQueryException {
		return getRawQueryResult(ls, requestString);
	}

	public void setKnownLookupServices(Set<LookupService> services) {
		// The copy keeps the caller's order and ignores the caller's later changes. Until this is
		// called, the set is empty and discovery yields no steps.
		knownLookupServices = new LinkedHashSet<LookupService>(services);
	}

	/**
	 * Asks every known lookup service; those that fail are logged and left out.
	 */
	public Set<AuthorativeLookupservice> discover(Set<TopologyElement> elements, Set<EventType> eventTypes,
			Set<ServiceType> serviceTypes) {
		Set<AuthorativeLookupservice> found = new LinkedHashSet<AuthorativeLookupservice>();
		for (DiscoveryStep step : startDiscovery(elements, eventTypes, serviceTypes)) {
			if (step.hasFailed())
				log.warn("discovery step failed: " + step.getException());
			else
				found.addAll(step.getServices());
		}
		return found;
	}

	/**
	 * Asks each known lookup service in a thread of its own; the process yields one step per
	 * lookup service, in the order they were set, each when its answer is in.
	 */
	public DiscoveryProcess startDiscovery(Set<TopologyElement> elements, Set<EventType> eventTypes,
			Set<ServiceType> serviceTypes) {
		final String request = request(DISCOVERY, elements, eventTypes, serviceTypes);
		final List<FutureTask<Set<AuthorativeLookupservice>>> tasks = new ArrayList<FutureTask<Set<AuthorativeLookupservice>>>();
		// This loop works on the set current at this call. setKnownLookupServices replaces the set
		// rather than changing it, so the loop is not affected.
		for (final LookupService ls : knownLookupServices) {
			FutureTask<Set<AuthorativeLookupservice>> task = new FutureTask<Set<AuthorativeLookupservice>>(
					new Callable<Set<AuthorativeLookupservice>>() {
						public Set<AuthorativeLookupservice> call() throws Exception {
							Set<AuthorativeLookupservice> found = new LinkedHashSet<AuthorativeLookupservice>();
							for (Datum datum : read(getRawDiscoveryResponse(ls, request), Datum.class))
								found.add(new ServiceImpl(URI.create(datum.getValue().trim())));
							log.debug(ls.getEndPoint() + " names " + found);
							return found;
						}
					});
			tasks.add(task);
			Thread thread = new Thread(task, "discovery at " + ls.getEndPoint());
			// A daemon thread, so a lookup service that never answers does not keep the JVM from
			// exiting.
			thread.setDaemon(true);
			thread.start();
		}
		// All threads are already running. Iterating blocks on each task in list order, so a slow
		// first lookup service delays later steps even when their answers are in. Each task runs
		// only once, so iterating twice sends no second request.
		return new DiscoveryProcess() {
			public Iterator<DiscoveryStep> iterator() {
				final Iterator<FutureTask<Set<AuthorativeLookupservice>>> i = tasks.iterator();
				return new Iterator<DiscoveryStep>() {
					public boolean hasNext() {
						return i.hasNext();
					}

					public DiscoveryStep next() {
						try {
							return new Step(i.next().get(), null);
						} catch (ExecutionException e) {
							// The cause is unwrapped so the step holds the LsQueryException or
							// runtime exception thrown by call.
							return new Step(Collections.<AuthorativeLookupservice> emptySet(), e.getCause());
						} catch (InterruptedException e) {
							// The interrupt flag is restored so the caller still sees it, and the
							// step is reported as failed.
							Thread.currentThread().interrupt();
							return new Step(Collections.<AuthorativeLookupservice> emptySet(), e);
						}
					}

					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	/**
	 * @throws IllegalStateException with the LsQueryException as its cause when the query fails
	 */
	public Set<Service> getLSQueryLocation(AuthorativeLookupservice service, Set<TopologyElement> elements,
			Set<EventType> eventTypes, Set<ServiceType> serviceTypes) {
		Set<Service> services = new LinkedHashSet<Service>();
		for (ServiceImpl s : query(service, elements, eventTypes, serviceTypes, ServiceImpl.class)) {
			// Each service records the authoritative lookup service that named it.
			s.setAuthorativeLookupservice(service);
			services.add(s);
		}
		return services;
	}

	/**
	 * @throws IllegalStateException with the LsQueryException as its cause when the query fails
	 */
	public Set<ServiceMeasurementMetadata> getLSQueryContent(AuthorativeLookupservice service,
			Set<TopologyElement> elements, Set<EventType> eventTypes, Set<ServiceType> serviceTypes) {
		return new LinkedHashSet<ServiceMeasurementMetadata>(query(service, elements, eventTypes, serviceTypes,
				ServiceMeasurementMetadataImpl.class));
	}

	/**
	 * Discovery through the known lookup services, then the query of each authoritative one; one
	 * that fails is logged and left out.
	 */
	public Set<Service> getLocation(Set<TopologyElement> elements, Set<EventType> eventTypes,
			Set<ServiceType> serviceTypes) {
		Set<Service> services = new LinkedHashSet<Service>();
		for (AuthorativeLookupservice ls : discover(elements, eventTypes, serviceTypes)) {
			try {
				services.addAll(getLSQueryLocation(ls, elements, eventTypes, serviceTypes));
			} catch (IllegalStateException e) {
				log.warn(e.getMessage());
			}
		}
		return services;
	}

	/**
	 * Discovery through the known lookup services, then the query of each authoritative one; one
	 * that fails is logged and left out.
	 */
	public Set<ServiceMeasurementMetadata> getContent(Set<TopologyElement> elements, Set<EventType> eventTypes,
			Set<ServiceType> serviceTypes) {
		Set<ServiceMeasurementMetadata> content = new LinkedHashSet<ServiceMeasurementMetadata>();
		for (AuthorativeLookupservice ls : discover(elements, eventTypes, serviceTypes)) {
			try {
				content.addAll(getLSQueryContent(ls, elements, eventTypes, serviceTypes));
			} catch (IllegalStateException e) {
				log.warn(e.getMessage());
			}
		}
		return content;
	}

	private <Type> Collection<Type> query(AuthorativeLookupservice service, Set<TopologyElement> elements,
			Set<EventType> eventTypes, Set<ServiceType> serviceTypes, Class<Type> clazz) {
		try {
			// This is turned unchecked because the public methods using it declare no
			// LsQueryException.
			return read(getRawQueryResult(service, request(QUERY, elements, eventTypes, serviceTypes)), clazz);
		} catch (LsQueryException e) {
			throw new IllegalStateException("query of " + service.getEndPoint() + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads the instances of the class from the answer, which must be of success (or of no
	 * results), and closes it.
	 */
	private <Type> Collection<Type> read(InputStream answer, Class<Type> clazz) throws LsQueryException {
		try {
			return JaxbTools.unMarshallBranonoMessage(context, answer, clazz);
		} catch (LsQueryException e) {
			// Rethrown as is so the message from JaxbTools is not wrapped twice.
			throw e;
		} catch (Exception e) {
			throw new LsQueryException("unreadable answer: " + e, e);
		} finally {
			// The answer is closed on success and failure alike. A failing close is only logged,
			// so it cannot replace the result or the original exception.
			try {
				answer.close();
			} catch (IOException e) {
				log.debug("closing the answer", e);
			}
		}
	}

	/**
	 * @return the LSQueryRequest of the eventType for the elements, event types and service types
	 */
	private static String request(String eventType, Set<TopologyElement> elements, Set<EventType> eventTypes,
			Set<ServiceType> serviceTypes) {
		// The ids are fixed. The nmwg:data refers to the metadata through metadataIdRef="meta1".
		StringBuilder request = new StringBuilder("<nmwg:message xmlns:nmwg=\"" + NMWG + "\" xmlns:psservice=\"" + PS
				+ "\" id=\"request1\" type=\"LSQueryRequest\"><nmwg:metadata id=\"meta1\"><nmwg:subject id=\"subject1\">");
		for (TopologyElement element : elements)
			request.append(TopologyElements.toSummerisedXml(element));
		for (EventType type : eventTypes)
			request.append("<nmwg:eventType>").append(escape(type)).append("</nmwg:eventType>");
		for (ServiceType type : serviceTypes)
			request.append("<psservice:serviceType>").append(escape(type)).append("</psservice:serviceType>");
		// The eventType goes in unescaped; only DISCOVERY or QUERY are passed here.
		return request.append("</nmwg:subject><nmwg:eventType>").append(eventType).append(
				"</nmwg:eventType></nmwg:metadata><nmwg:data id=\"data1\" metadataIdRef=\"meta1\"/></nmwg:message>")
				.toString();
	}

	private static String escape(Object text) {
		// & is replaced first so the & of &lt; is not escaped again. Element text needs nothing
		// more. A null becomes the text "null".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;");
	}

	/** A discovery step: the lookup services one lookup service named, or why it failed. */
	private static class Step implements DiscoveryStep {
		/**
		 * On failure this is an empty set, never null.
		 */
		private final Set<AuthorativeLookupservice> services;
		private final Throwable exception;

		Step(Set<AuthorativeLookupservice> services, Throwable exception) {
			this.services = services;
			this.exception = exception;
		}

		public Set<AuthorativeLookupservice> getServices() {
			return services;
		}

		public boolean hasFailed() {
			return exception != null;
		}

		public Throwable getException() {
			return exception;
		}
	}
}
