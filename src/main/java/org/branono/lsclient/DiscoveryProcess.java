package org.branono.lsclient;

import java.util.Iterator;

/**
 * Iterating yields discovery steps one at a time, so results can be read stepwise.
 */
public interface DiscoveryProcess extends Iterable<DiscoveryStep> {
    /**
     * @return an {@link Iterator} over {@link DiscoveryStep}'s.
     */
    Iterator<DiscoveryStep> iterator();
}
