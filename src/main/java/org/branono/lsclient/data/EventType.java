package org.branono.lsclient.data;

/** An event type a query asks for (a measurement characteristic). */
public interface EventType {
}
