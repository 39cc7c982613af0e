package org.branono.lsclient.data;

/** The measurement metadata a service has registered at a Lookupservice. */
public interface ServiceMeasurementMetadata {
}
