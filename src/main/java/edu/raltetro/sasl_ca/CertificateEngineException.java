/*
 * Checked exception for certificate-engine failures; each of the four constructors passes its
 * message and cause straight to Exception.
 */
package edu.raltetro.sasl_ca;

public class CertificateEngineException extends Exception
{

    public CertificateEngineException()
    {
        super();
    }

    public CertificateEngineException(String msg)
    {
        super(msg);
    }

    public CertificateEngineException(String msg, Throwable t)
    {
        super(msg, t);
    }

    public CertificateEngineException(Throwable t)
    {
        super(t);
    }
}
