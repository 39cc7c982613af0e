package org.branono.lsclient;

/**
 * Checked exception raised when a raw Lookupservice query or discovery request fails.
 */
public class LsQueryException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Create a {@link LsQueryException} with a message and a cause */
    public LsQueryException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /** Create a {@link LsQueryException} with a message */
    public LsQueryException(final String message) {
        super(message);
    }

    /** Create a {@link LsQueryException} with a a cause */
    public LsQueryException(final Throwable cause) {
        super(cause);
    }

}
