/*
 * Base class for criteria that match a record date lying strictly between min and max. Subclasses
 * choose which certificate date to test and pass it to evaluate(Date).
 */
package edu.raltetro.sasl_ca.certdb.search;

import java.util.Comparator;
import java.util.Date;

public abstract class DateRangeSearchCriteria implements RangeCriteria<Date>
{
	private Date min;
	private Date max;

	public DateRangeSearchCriteria(Date min, Date max)
			throws IllegalArgumentException
	{
		if (min == null)
			throw new IllegalArgumentException("Must specify a lower limit");
		if (max == null)
			throw new IllegalArgumentException("Must specify an upper limit");
		
		// Equal dates are rejected too, so the range always spans some time.
		if(!min.before(max))
			throw new IllegalArgumentException("Max is not after min");
		
		this.min = min;
		this.max = max;
	}

	public Date getMin()
	{
		return min;
	}

	public Date getMax()
	{
		return max;
	}

	protected boolean evaluate(Date d)
	{
		if (d == null)
			return false;
		
		// Both bounds are exclusive; a date exactly equal to min or max does not match.
		return (min.before(d) && max.after(d));
	}
	
	/**
	 * No custom comparator is provided.
	 */
	public Comparator<Date> getComparator()
	{
		return null;
	}
}
