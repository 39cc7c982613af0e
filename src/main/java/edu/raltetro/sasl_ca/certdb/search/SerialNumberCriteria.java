package edu.raltetro.sasl_ca.certdb.search;

import edu.raltetro.sasl_ca.certdb.DatabaseRecord;

import java.math.BigInteger;

/**
 * Searches for a certificate with the given serial number.
 * 
 *
 */
public class SerialNumberCriteria implements SearchCriteria
{
	private BigInteger serialNumber;
	
	/**
	 * 
	 * @param serialNumber the serial number of interest
	 * @throws IllegalArgumentException if serialNumber is null
	 */
	public SerialNumberCriteria(BigInteger serialNumber)
		throws IllegalArgumentException
	{
		if(serialNumber == null)
			throw new IllegalArgumentException("Must specify a serial number");
		this.serialNumber = serialNumber;
	}
	
	/**
	 * Get the serial number of interest
	 * 
	 * @return serial number of interest
	 */
	public BigInteger getSerialNumber()
	{
		return this.serialNumber;
	}
	
	/**
	 * Determine whether the database record matches the serial number
	 * 
	 * @param record
	 *            the database record of interest
	 * @return true if it matches, false if it doesn't or we can't determine
	 */
	public boolean evaluate(DatabaseRecord record)
	{
		if(record == null)
			return false;
		
		// BigInteger equals compares by value, so this is an exact serial number match.
		return this.serialNumber.equals(record.getCertificate().getSerialNumber());
	}
}
