package edu.raltetro.sasl_ca.certdb.search;

import edu.raltetro.sasl_ca.certdb.DatabaseRecord;

import java.net.InetAddress;

/**
 * Only one IP address can be specified. You must still evaluate this criteria using
 * boolean AND logic with other criteria, e.g. it cannot specify a subnet address for
 * use with the boolean OR operator
 *
 *
 */
public class InetAddressCriteria implements SearchCriteria
{
	private InetAddress addr;
	
	public InetAddressCriteria(InetAddress addr)
	throws IllegalArgumentException
	{
		if(addr == null)
			throw new IllegalArgumentException("Must specify an internet address");
		this.addr = addr;
	}
	
	public InetAddress getInetAddress()
	{
		return this.addr;
	}
	
	public boolean evaluate(DatabaseRecord record)
	{
		if(record == null)
			return false;
		// Uses InetAddress equality, so only the exact address matches; a record with a null
		// address never matches.
		return this.addr.equals(record.getInetAddress());
	}
}
