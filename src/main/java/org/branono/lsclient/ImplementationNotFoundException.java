package org.branono.lsclient;

/**
 * Unchecked exception raised by {@link LsClientProvider} when no {@link LsClient} implementation
 * is registered on the classpath.
 */
public class ImplementationNotFoundException extends RuntimeException {

    /**
     * A fixed serialVersionUID keeps serialized instances readable while the class's fields stay
     * the same.
     */
    private static final long serialVersionUID = 1L;

    /** Create a {@link ImplementationNotFoundException} with a message */
    public ImplementationNotFoundException(final String message) {
        // Only a message is kept, never a cause.
        super(message);
    }

}
