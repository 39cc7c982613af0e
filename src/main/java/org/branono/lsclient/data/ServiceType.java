package org.branono.lsclient.data;

/** A type of service a query asks for. */
public interface ServiceType {
}
