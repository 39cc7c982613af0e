package edu.raltetro.sasl_ca.certdb;

import edu.raltetro.sasl_ca.CertType;
import edu.raltetro.sasl_ca.util.Util;

import java.net.InetAddress;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Simple class for sending a persisted record to the user interface
 *
 */
public class DatabaseRecord 
{
	private byte[] certBytes = null;
	private String username;
	private InetAddress ipAddr;
	private CertType type;
	private X509Certificate cert = null;

	/**
	 * Usually used when reading from persistence layer
	 * 
	 * @param certBytes DER-encoded form of certificate
	 * @param username user who requested certificate, may be empty string
	 * @param type how username was authenticated
	 * @param ipAddr IP address of requesting user
	 * @throws CertificateException 
	 */
	public DatabaseRecord(byte[] certBytes, String username, CertType type, InetAddress ipAddr) 
		throws CertificateException 
	{
		// The caller's array is copied before decoding, so a later change to it can never change
		// the stored bytes or fall out of step with the decoded certificate.
		this.certBytes = new byte[certBytes.length];
		System.arraycopy(certBytes, 0, this.certBytes, 0, certBytes.length);
		this.cert = Util.decodeCertificate(this.certBytes);
		// A null username is stored as the empty string, so getUsername never returns null and
		// UserNameCriteria can compare it without a null check.
		this.username = username != null ? username : "";
		this.ipAddr = ipAddr;
		this.type = type;
	}

	/**
	 * Usually used when writing to persistence layer
	 * 
	 * @param cert X.509 certificate
	 * @param username user who requested certificate, may be empty string
	 * @param type how username was authenticated
	 * @param ipAddr IP address of requesting user
	 * @throws CertificateException 
	 */
	public DatabaseRecord(X509Certificate cert, String username, CertType type, InetAddress ipAddr) 
		throws CertificateException 
	{
		// The DER bytes are taken from the certificate here, so getCertBytes and getCertificate
		// always describe the same certificate in both constructors.
		this.certBytes = cert.getEncoded();
		this.cert = cert;
		this.username = username != null ? username : ""; 
		
		this.ipAddr = ipAddr;
		this.type = type;
	}
	
	public byte[] getCertBytes()
	{
		// A fresh copy is returned on each call, so callers cannot change the stored encoding.
		byte[] buf = new byte[certBytes.length];
		System.arraycopy(certBytes, 0, buf, 0, certBytes.length);
		return buf;
	}

	public String getUsername() {
		return username;
	}

	public InetAddress getInetAddress() {
		return ipAddr;
	}

	public CertType getCertType() {
		return type;
	}
	
	public X509Certificate getCertificate()
	{
	    return cert;
	}
}
