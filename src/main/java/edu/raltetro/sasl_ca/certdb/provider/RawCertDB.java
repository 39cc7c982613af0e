/*
 * Stores the DER encoding of each issued certificate as its own file, named by the certificate's
 * decimal serial number, in a directory set through initialize. initialize must succeed before log
 * is called, because log builds its paths from loggingPath. It provides no searching:
 * getCertificates always returns an empty array.
 */
package edu.raltetro.sasl_ca.certdb.provider;

import edu.raltetro.sasl_ca.CertType;
import edu.raltetro.sasl_ca.certdb.CertDB;
import edu.raltetro.sasl_ca.certdb.CertDBException;
import edu.raltetro.sasl_ca.certdb.DatabaseRecord;
import edu.raltetro.sasl_ca.certdb.search.SearchCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Simply writes the raw X.509 certificate to a place on the file system with
 * no indexing functionality. It does not support searching.
 */
public class RawCertDB implements CertDB
{
	private String loggingPath;
	private static final Logger logger = Logger.getLogger(BerkeleyCertDB.class);
	private static final String PROPS_PREFIX = "RawCertDB";

	private static final String LOGGING_PATH_PROP_NAME = "LoggingPath";

	public String getPrefix()
	{
		return PROPS_PREFIX;
	}

	public void dispose()
	{
	}

	public void initialize(String prefix, Map<String, String> props) throws CertDBException
	{
		if (prefix == null)
			throw new CertDBException("Must specify a prefix");

		if (props == null)
			throw new CertDBException("Must specify configuration properties");

		// The key is the caller's prefix plus "LoggingPath", not PROPS_PREFIX; prefix "RawCertDB"
		// looks up "RawCertDBLoggingPath".
		String path = props.get(prefix + LOGGING_PATH_PROP_NAME);
		if (path == null || path.trim().length() == 0)
			throw new CertDBException("Must specify the logging path for " + PROPS_PREFIX);

		path = path.trim();
		File f = new File(path);
		// File.canWrite returns false for a path that does not exist, so the directory must
		// already exist.
		if (!f.canWrite())
			throw new CertDBException("Can't write to " + path);

		this.loggingPath = path;

	}

	public void log(X509Certificate cert, String username, InetAddress addr,
			CertType type) throws CertDBException
	{
		// A null certificate is ignored without error.
		if (cert == null)
			return;
		logger.info("Logging record of certificate number " + cert.getSerialNumber());
		// BigInteger.toString is decimal; serial 4660 with path /var/certs gives /var/certs/4660.
		// A second certificate with the same serial overwrites the earlier file.
		String path = loggingPath + File.separatorChar + cert.getSerialNumber();
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(path);
			fos.write(cert.getEncoded());
			logger.debug("wrote " + cert.getEncoded().length + " bytes to " + path);
		} catch (Exception ex)
		{
			logger.error("Error writing certificate to " + path);
			throw new CertDBException("Error writing certificate to " + path, ex);
		} finally
		{
			if (fos != null)
			{
				try
				{
					// Errors while closing are ignored, so a successful write is not turned into a
					// failure.
					fos.close();
				}
				catch (Exception ex)
				{
				}
			}
		}

	}

	public DatabaseRecord[] getCertificates(SearchCriteria[] searchCriteria) throws CertDBException
	{
		DatabaseRecord[] emptyRecords = new DatabaseRecord[0];
		return emptyRecords;
	}
}
