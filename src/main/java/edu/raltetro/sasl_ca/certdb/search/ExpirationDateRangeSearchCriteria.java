package edu.raltetro.sasl_ca.certdb.search;

import edu.raltetro.sasl_ca.certdb.DatabaseRecord;

import java.util.Date;

public class ExpirationDateRangeSearchCriteria extends DateRangeSearchCriteria
{
	public ExpirationDateRangeSearchCriteria(Date min, Date max)
			throws IllegalArgumentException
	{
		super(min, max);
	}

	/**
	 * Used to search the database for certificates in a given expiration date
	 * range as defined in the parent class
	 */
	public boolean evaluate(DatabaseRecord record)
	{
		if(record == null)
			return false;
		
		// Filters on the certificate's notAfter date, within the exclusive range.
		return super.evaluate(record.getCertificate().getNotAfter());
	}
}
