package edu.raltetro.sasl_ca.certdb;

import edu.raltetro.sasl_ca.CertType;
import edu.raltetro.sasl_ca.PluggableComponent;
import edu.raltetro.sasl_ca.certdb.search.SearchCriteria;

import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * This is the service provider interface for classes that want to be developed
 * so they can be used in the search engine.
 *
 *
 */
public interface CertDB extends PluggableComponent 
{
	/**
	 * Perform any initialization required by this class
	 * 
	 * @param prefix
	 *            the prefix for this specific CertDB instance, so a class may
	 *            be deployed multiple times in parallel if needed
	 * @param props
	 *            The properties from which this component should be
	 *            configured. The implementor is responsible for knowing which
	 *            elements in the properties are needed, the caller should not
	 *            modify the properties.
	 * @throws CertDBException 
	 */
	public void initialize(String prefix, Map<String,String> props) throws CertDBException;
	
	/**
	 * Log a certificate that has been issued.
	 * 
	 * @param cert
	 * @param username null or empty string means no authenticated identity was provided
	 * @param addr IPv4 or IPv6 address of requestor
	 * @param type the type of authentication used
	 * @throws CertDBException 
	 */
	public void log(X509Certificate cert, String username, InetAddress addr, CertType type) throws CertDBException;
	
	/**
	 * Search the database using the provided search criteria. If more than one
	 * criteria is specified, they are to be evaluated using boolean AND logic.
	 * 
	 * @param searchCriteria various search criteria for the search tool
	 * @return always returns a non-null value, but the array may have zero length
	 * @throws CertDBException 
	 */
	public DatabaseRecord[] getCertificates(SearchCriteria[] searchCriteria) throws CertDBException;
}
