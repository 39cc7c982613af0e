/*
 * Checked exception for certificate-database operations, built from a message, a cause, both, or
 * neither.
 */
package edu.raltetro.sasl_ca.certdb;

public class CertDBException extends Exception 
{
	public CertDBException() 
	{
		super();
	}

	public CertDBException(String message) 
	{
		super(message);
	}

	public CertDBException(Throwable cause) 
	{
		super(cause);
	}

	public CertDBException(String message, Throwable cause) 
	{
		super(message, cause);
	}

}
