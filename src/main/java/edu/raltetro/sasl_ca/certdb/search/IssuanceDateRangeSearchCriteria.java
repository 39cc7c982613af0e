package edu.raltetro.sasl_ca.certdb.search;

import edu.raltetro.sasl_ca.certdb.DatabaseRecord;

import java.util.Date;

public class IssuanceDateRangeSearchCriteria extends DateRangeSearchCriteria
{
	public IssuanceDateRangeSearchCriteria(Date min, Date max)
			throws IllegalArgumentException
	{
		super(min, max);
	}

	/**
	 * Used to search the database for certificates in a given issuance date
	 * range as defined in the parent class
	 */
	public boolean evaluate(DatabaseRecord record)
	{
		if(record == null)
			return false;
		
		// Filters on the certificate's notBefore date, within the exclusive range.
		return super.evaluate(record.getCertificate().getNotBefore());
	}
}
