package edu.raltetro.sasl_ca.certdb.search;

import edu.raltetro.sasl_ca.certdb.DatabaseRecord;

import java.security.PublicKey;

/**
 * Retrieves all certificates issued to the specified public key.
 *
 *
 */
public class PublicKeySearchCriteria implements SearchCriteria
{
	private PublicKey pubkey = null;

	/**
	 * Search for a certificate with the given public key.
	 * 
	 * @param pubkey
	 * @throws IllegalArgumentException
	 */
	public PublicKeySearchCriteria(PublicKey pubkey)
			throws IllegalArgumentException
	{
		if (pubkey == null)
			throw new IllegalArgumentException("Must specify a public key");
		this.pubkey = pubkey;
	}
	
	/**
	 * Used to determine which certificates to display
	 * 
	 * @return the public key to query for
	 */
	public PublicKey getPublicKey()
	{
		return pubkey;
	}

	/**
	 * Determine whether the database record matches the search public key
	 * 
	 * @param record
	 *            the database record of interest
	 * @return true if it matches, false if it doesn't or we can't determine
	 */
	public boolean evaluate(DatabaseRecord record)
	{
		if (record == null)
			return false;

		// Matching relies on the provider's PublicKey equals, so two keys with the same value but
		// different classes may not match.
		return pubkey.equals(record.getCertificate().getPublicKey());
	}
}
