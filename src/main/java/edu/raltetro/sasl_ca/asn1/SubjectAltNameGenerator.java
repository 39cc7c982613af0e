package edu.raltetro.sasl_ca.asn1;

import codec.asn1.ASN1Sequence;
import codec.x509.X509Extension;

import java.net.InetAddress;
import java.util.Map;

import org.apache.log4j.Logger;

public class SubjectAltNameGenerator extends AltNameGenerator {
	private static final Logger logger = Logger.getLogger(SubjectAltNameGenerator.class);
	
	/**
	 * @param fetchRfc822Name should we put the rfc822 name into the subject alt name
	 * @param fetchURI should we put the subject resource identifier into the subjectAltName
	 * @param rfc822NameValue rfc822Name format component, null for no check
	 * @param uriValue uri string component, null for no check
	 * @throws IllegalArgumentException if the given arguments are inconsistent
	 */
	public SubjectAltNameGenerator(boolean fetchRfc822Name, boolean fetchURI, String rfc822NameValue, String uriValue) throws IllegalArgumentException {
		// Consistency of the flags and values is checked by the parent constructor, which is where
		// an IllegalArgumentException comes from.
		super(fetchRfc822Name,fetchURI,rfc822NameValue,uriValue);
	}
	
	/**
	 * produces a non-critical subjectAltName extension with the fetched data replacing the given DN string
	 * 
	 * @param DNstring the raw DN string, contains our subjectName 
	 * @param resolvedAttributes may be null, will fetch DN/rfc822Name/URI
	 * @param ipAddresses may be null or empty
	 * @param dnsNames may be null or empty
	 * @return subjectAltName extension
	 * @throws AltNameException
	 */
	public X509Extension getSubjectAltName(String DNstring, Map<String,String[]> resolvedAttributes, InetAddress[] ipAddresses, String[] dnsNames) throws AltNameException {
		// The single-argument-shorter overload always marks the extension non-critical.
		return getSubjectAltName(DNstring,resolvedAttributes,ipAddresses,dnsNames,false);
	}
	
	/**
	 * produces a subjectAltName extension with the fetched data replacing the given DN string
	 * 
	 * @param DNstring the raw DN string, contains our subjectName
	 * @param resolvedAttributes may be null, will fetch DN/rfc822Name/URI
	 * @param ipAddresses may be null or empty
	 * @param dnsNames may be null or empty
	 * @param critical if extension should be marked as critical
	 * @return subjectAltName extension
	 * @throws AltNameException
	 */
	public X509Extension getSubjectAltName(String DNstring, Map<String,String[]> resolvedAttributes, InetAddress[] ipAddresses, String[] dnsNames, boolean critical) throws AltNameException {
		// Name building runs outside the try, so its AltNameException reaches the caller
		// unwrapped; only extension encoding failures are wrapped below.
		ASN1Sequence altNames = super.buildAltNames(DNstring,resolvedAttributes,ipAddresses,dnsNames);
		try {
			logger.debug("Adding SubjectAltName: "+altNames);
			X509Extension subjectAltName = new X509Extension(OIDs.SubjectAltNameOID,critical,altNames);
			return subjectAltName;
		} catch (Exception ex) {
			// Any failure building the extension is logged and rethrown as AltNameException so
			// callers handle one checked type.
			logger.error("Unable to build SubjectAltName extension: ", ex);
			throw new AltNameException("Error building subjectAltName", ex);
		}
	}
}
