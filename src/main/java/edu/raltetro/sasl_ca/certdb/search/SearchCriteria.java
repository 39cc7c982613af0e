package edu.raltetro.sasl_ca.certdb.search;

import edu.raltetro.sasl_ca.certdb.DatabaseRecord;

/**
 * Simple interface for search criteria implementations
 * 
 *
 */
public interface SearchCriteria
{
	/**
	 * Determine whether the database record matches the search criteria
	 * 
	 * @param record
	 *            the database record of interest
	 * @return true if it matches, false if it doesn't or we can't determine
	 */
	public boolean evaluate(DatabaseRecord record);
}
