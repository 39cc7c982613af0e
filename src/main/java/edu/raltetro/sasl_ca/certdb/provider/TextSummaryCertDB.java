/*
 * Records each issued certificate as a single log4j info line on the logger
 * "TextSummaryCertDBLogger", so where it ends up depends on log4j configuration. It needs no
 * properties and offers no search.
 */
package edu.raltetro.sasl_ca.certdb.provider;

import edu.raltetro.sasl_ca.CertType;
import edu.raltetro.sasl_ca.certdb.CertDB;
import edu.raltetro.sasl_ca.certdb.DatabaseRecord;
import edu.raltetro.sasl_ca.certdb.search.SearchCriteria;
import edu.raltetro.sasl_ca.util.Util;

import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.log4j.Logger;

public class TextSummaryCertDB implements CertDB
{
	private static final String LoggerName = "TextSummaryCertDBLogger";
	private static final Logger logger = Logger.getLogger(LoggerName);

	public String getPrefix()
	{
		return null; // this instance shouldn't need configuration
	}

	public void initialize(String prefix, Map<String, String> props) 
	{
		// this instance shouldn't need configuration
	}

	public void dispose()
	{
		// nothing to release
	}

	public DatabaseRecord[] getCertificates(SearchCriteria[] searchCriteria)
	{
		// no search capabilities are provided by this search engine
		return new DatabaseRecord[0];
	}

	public void log(X509Certificate cert, String username, InetAddress addr, CertType type) 
	{
		String dateString = cert.getNotBefore().toString();
		String typeString = type.name();
		// A null address becomes an empty field, while a null username prints as "null" through
		// string concatenation.
		String addrString = addr == null ? "" : addr.toString();
		// The serial is hex-encoded from its two's-complement bytes, matching the format of
		// DBDumper's output.
		String snString = Util.byteArrayToHexString(cert.getSerialNumber().toByteArray());
		String dnString = cert.getSubjectDN().getName();

		logger.info(dateString + " - " + username + " - " + typeString + 
				" - " + dnString + " - " + snString + " - " + addrString);
	}

}
