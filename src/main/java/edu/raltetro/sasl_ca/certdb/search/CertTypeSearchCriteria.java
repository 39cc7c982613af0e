package edu.raltetro.sasl_ca.certdb.search;

import edu.raltetro.sasl_ca.certdb.DatabaseRecord;

/**
 * Matches records by comparing a string to the record's CertType toString value.
 */
public class CertTypeSearchCriteria implements SearchCriteria
{
	private String certType = null;

	/**
	 * Search for certificates of this type
	 * 
	 * @param certType
	 * @throws IllegalArgumentException
	 */
	public CertTypeSearchCriteria(String certType)
			throws IllegalArgumentException
	{
		if (certType == null)
			throw new IllegalArgumentException("Must specify a certificate type");
		this.certType = certType;
	}
	
	/**
	 * Used to determine which certificates to display
	 * 
	 * @return the certificate type to query for
	 */
	public String getCertType()
	{
		return certType;
	}

	/**
	 * Determine whether the database record matches the search type
	 * 
	 * @param record
	 *            the database record of interest
	 * @return true if it matches, false if it doesn't or we can't determine
	 */
	public boolean evaluate(DatabaseRecord record)
	{
		if (record == null)
			return false;

		// The match is exact and case-sensitive, and it throws if a record has no cert type.
		return certType.equals(record.getCertType().toString());
	}
}
