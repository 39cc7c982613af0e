/*
 * Checked exception that ClientProtocolHandler throws for protocol, SASL, connection and
 * request-building failures, usually wrapping the underlying cause.
 */
package edu.raltetro.sasl_ca;

/**
 * A protocol error occured during the authentication process.
 */
public class ClientProtocolHandlerException extends Exception
{

    public ClientProtocolHandlerException()
    {
        super();
    }

    public ClientProtocolHandlerException(String msg)
    {
        super(msg);
    }

    public ClientProtocolHandlerException(Throwable t)
    {
        super(t);
    }

    public ClientProtocolHandlerException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
