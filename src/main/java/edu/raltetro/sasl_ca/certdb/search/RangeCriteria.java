package edu.raltetro.sasl_ca.certdb.search;

import java.util.Comparator;

/**
 * A search criterion with a lower and an upper bound; the implementing class decides whether the
 * bounds are inclusive.
 */
public interface RangeCriteria<T> extends SearchCriteria
{

	/**
	 * @return lower bound of search criteria
	 */
	public abstract T getMin();

	/**
	 * @return upper bound of search criteria
	 */
	public abstract T getMax();
	
	/**
	 * Get a custom comparator if one has been created
	 * 
	 * @return comparator, or null if one has not been created
	 */
	public abstract Comparator<T> getComparator();
}
