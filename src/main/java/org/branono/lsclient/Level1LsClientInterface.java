package org.branono.lsclient;

import java.util.Set;

import org.branono.lsclient.data.AuthorativeLookupservice;
import org.branono.lsclient.data.EventType;
import org.branono.lsclient.data.LookupService;
import org.branono.lsclient.data.Service;
import org.branono.lsclient.data.ServiceMeasurementMetadata;
import org.branono.lsclient.data.ServiceType;
import org.branono.lsclient.data.TopologyElement;

/** Level-1 LS interface allow the caller to discover authorative Lookupservices for the query. And it allows the caller to query only the authorative Lookupservices. */
public interface Level1LsClientInterface {
    /**
     * This function can be used to set which Lookupservices this client should use.
     * This function is equal to adding those services as bootstrap Lookupservices
     * except that this does not try to reach the Lookupservice. 
     *
     * @param services the set of {@link LookupService}s this client will contact.
     * The {@link LookupService#getType()} does not matter as this client will try both.
     */
    void setKnownLookupServices(Set<LookupService> services);
    
    /**
     * Try to discover the authorative services for the question.
     *
     */
    Set<AuthorativeLookupservice> discover(final Set<TopologyElement> elements, final Set<EventType> eventTypes, final Set<ServiceType> serviceTypes);
    /**
     * Start a asyncron discover request to find authorative services. This function returns a function which allows the caller to get the results stepwise.
     *
     */
    DiscoveryProcess startDiscovery(final Set<TopologyElement> elements, final Set<EventType> eventTypes, final Set<ServiceType> serviceTypes);
    /**
     * Query the authorative service to return the addresses of the Services which match the query.
     *
     */
    Set<Service> getLSQueryLocation(final AuthorativeLookupservice service, final Set<TopologyElement> elements, final Set<EventType> eventTypes, final Set<ServiceType> serviceTypes);
    
    /**
     * Query the authorative service to return the content of the Lookupservice.
     *
     */
    Set<ServiceMeasurementMetadata> getLSQueryContent(final AuthorativeLookupservice service, final Set<TopologyElement> elements, final Set<EventType> eventTypes, final Set<ServiceType> serviceTypes);
}
