package edu.raltetro.sasl_ca.certdb.search;

import edu.raltetro.sasl_ca.certdb.DatabaseRecord;

/**
 * Retrieves all certificates issued to the given name.
 * 
 *
 */
public class UserNameCriteria implements SearchCriteria
{
	private String username;

	/**
	 * Search for certificates issued to this username
	 * 
	 * @param username
	 * @throws IllegalArgumentException
	 */
	public UserNameCriteria(String username)
			throws IllegalArgumentException
	{
		if (username == null)
			throw new IllegalArgumentException("Must specify a username");
		// An empty username is allowed, and it matches records stored with no authenticated
		// identity.
		this.username = username;
	}
	
	/**
	 * Used to determine which certificates to display
	 * 
	 * @return the name to query for
	 */
	public String getName()
	{
		return username;
	}

	/**
	 * Determine whether the database record matches the search name
	 * 
	 * @param record
	 *            the database record of interest
	 * @return true if it matches, false if it doesn't or we can't determine
	 */
	public boolean evaluate(DatabaseRecord record)
	{
		if (record == null)
			return false;

		// The comparison is case-sensitive and exact; stored usernames are never null, so there is
		// no null case.
		return username.equals(record.getUsername());
	}
}
