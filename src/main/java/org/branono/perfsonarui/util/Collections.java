package org.branono.perfsonarui.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
* Utility functions similar to Collections.
*/
public class Collections {
    private Collections() {
    }

    /**
    * Returns an unmodifiable copy of the set, backed by a thread safe set.
    */
    public static <Type> Set<Type> umodifiableCopy(Set<Type> set) {
        // The snapshot is taken now, so later changes to the argument do not show, and iterating
        // it never throws ConcurrentModificationException.
        return java.util.Collections.unmodifiableSet(new CopyOnWriteArraySet<Type>(set));
    }
}
