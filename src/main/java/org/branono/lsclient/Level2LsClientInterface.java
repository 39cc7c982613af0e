package org.branono.lsclient;

import java.util.Set;

import org.branono.lsclient.data.EventType;
import org.branono.lsclient.data.Service;
import org.branono.lsclient.data.ServiceMeasurementMetadata;
import org.branono.lsclient.data.ServiceType;
import org.branono.lsclient.data.TopologyElement;

/** Level2LsClientInterface allow to directly query a Lookupservice. */
public interface Level2LsClientInterface {
    /** Query a Lookupservice to return the addresses of the Services which match the query. */
    Set<Service> getLocation(Set<TopologyElement> elements, Set<EventType> eventTypes, Set<ServiceType> serviceTypes);
    /** Query a Lookupservice to return the content of the Lookupservice matching the question. */
    Set<ServiceMeasurementMetadata> getContent(Set<TopologyElement> elements, Set<EventType> eventTypes, Set<ServiceType> serviceTypes);
}
