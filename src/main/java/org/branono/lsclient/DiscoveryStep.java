package org.branono.lsclient;

import java.util.Set;

import org.branono.lsclient.data.AuthorativeLookupservice;

/**
 * One stage of a discovery. When hasFailed returns true, getException holds the cause.
 */
public interface DiscoveryStep {
    /**
     * @return the services found in this step.
     */
    Set<AuthorativeLookupservice> getServices();
    /**
     * @return return true if this step failed.
     */
    boolean hasFailed();
    /**
     * @return the Exception if this step failed.
     */
    Throwable getException();
}
