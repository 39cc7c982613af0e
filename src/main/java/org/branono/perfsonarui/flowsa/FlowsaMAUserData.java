/*
 * Holds the query settings for the flow tab as string values under fixed keys, and keeps a
 * back-and-forward history of executed Query objects. setDefaults fills every key and is called by
 * the constructor; the tab calls it again when cleared. The history uses two stacks: the top of
 * the previous stack is the current query, and the next stack holds queries stepped back from.
 * Every history change notifies observers with QUERY_CACHE_CHANGED.
 */
package org.branono.perfsonarui.flowsa;

import java.util.Calendar;
import java.util.Stack;

import org.branono.perfsonarui.AbstractUserData;

public class FlowsaMAUserData extends AbstractUserData {

    private static final long serialVersionUID = 1L;
	
	/**
	 * These key strings are passed to setQuery and also listed in the tab's settings pane.
	 */
	public static final String QUERYTYPE = "Query";
	public static final String ROUTERS = "Routers";
	public static final String STARTMOMENT = "Start Moment";
	public static final String ENDMOMENT = "End Moment";
	public static final String RAWFILTER = "Raw Filter rule";
	public static final String RAWAGGREGATION = "Raw Aggregation rule";
	public static final String RAWFIELDS = "Raw fields";
	public static final String TOPELEMENTS = "Top fields";
	public static final String TOPORDERBY = "Top Order by";
	public static final String TOPNUMBER = "Top Numbers";
	public static final String TOPTRANSGROUP = "Top Group Transport ports";
	public static final String TOPFILTER = "Top Filter rule";
	public static final String TOPAGGREGATION = "Top Aggregation rule";
	
	/**
	 * The argument sent to observers whenever the query history changes.
	 */
	public static final String QUERY_CACHE_CHANGED = "queryCacheChanged";
	
	public enum QueryType {
		RAW ("Raw"),
		STATISTICAL ("Statistical"),
		TOP ("Top");
		
		private String stringValue;

		QueryType(String value) {
			this.stringValue = value;
		}

		@Override
		public String toString() {
			return stringValue;
		}
		
		/**
		 * Matches the display string exactly and is case-sensitive. "Top" gives TOP, while "top",
		 * unknown text or null gives null.
		 */
		public static QueryType get(String value) {
			for (QueryType manner : values()) {
				if (manner.stringValue.equals(value))
					return manner;
			}
			return null;
		}
	};
	
	public static final String[] FIELDS = {
		"Address family", "Timer first seen", "Msec first seen", "Time last seen", "Msec last seen", "Protocol", 
		"Source address", "Source port", "Destination address", "Destination port", "Source AS", "Destination AS", 
		"Input interface", "Output interface", "TCP flags", "Tos", "Packets", "Bytes"
	};
	
	public FlowsaMAUserData() {
		//set the default parameters:
		setDefaults();
	}
	
	public void setDefaults() {
		//defaults:
        setQuery(ROUTERS, NULL_DATA);
        setQuery(RAWFILTER, NULL_DATA);
        setQuery(RAWAGGREGATION, NULL_DATA);
        // Field names are separated by single spaces.
        setQuery(RAWFIELDS, "TimeFirstSeen TimeLastSeen Protocol SrcAddress SrcPort DstAddress DstPort Packets Bytes");
        
        setQuery(TOPELEMENTS, "Record");
        setQuery(TOPORDERBY, "Flows");
        setQuery(TOPNUMBER, "10");
        setQuery(TOPTRANSGROUP, "no");
        setQuery(TOPFILTER, NULL_DATA);
        setQuery(TOPAGGREGATION, NULL_DATA);
        
        // New data starts as a raw query over the last minute.
        setQuery(QUERYTYPE, QueryType.RAW.toString());
        Calendar calendar = Calendar.getInstance();
        // The end moment is the current time in whole epoch seconds, e.g. 1000060000 ms becomes
        // "1000060". The start moment is 60 seconds earlier, "1000000".
        setQuery(ENDMOMENT, String.valueOf(calendar.getTime().getTime() / 1000l));
        calendar.add(Calendar.MINUTE, -1);
        setQuery(STARTMOMENT, String.valueOf(calendar.getTime().getTime() / 1000l));
    }

	/* #######################################################################
	 * Cache implementation
	 * #####################################################################*/
	
	private Stack<Query> previousCachedQueries = new Stack<Query>();
	/**
	 * Queries undone with shiftToPreviousQuery wait here until shiftToNextQuery restores them.
	 */
	private Stack<Query> nextCachedQueries = new Stack<Query>();
		
	/**
	 * push a new query to the cache. This also removes all 'next' queries from the cache.
	 * @param query the query to push
	 */
	public void pushQuery(Query query) {
		// A new query discards any forward history.
		nextCachedQueries.clear();
		previousCachedQueries.push(query);
		// keep at most 10 queries, dropping the oldest
		while (previousCachedQueries.size() > 10) {
			// Stack index 0 is the bottom, so this drops the oldest entry. An 11th push trims the
			// history back to 10.
			previousCachedQueries.remove(previousCachedQueries.firstElement());
		}
		setChanged();
		notifyObservers(QUERY_CACHE_CHANGED);
	}
	
	public Query getCurrentQuery() {
		// Throws EmptyStackException if no query has been pushed yet.
		return previousCachedQueries.peek();
	}
	
	/**
	 * move the cache up one position and return that query
	 */
	public Query shiftToPreviousQuery() {
		// Requires hasPreviousQuery(). With only one entry, the pop succeeds but peek then throws
		// EmptyStackException.
		nextCachedQueries.push(previousCachedQueries.pop());
		setChanged();
		notifyObservers(QUERY_CACHE_CHANGED);
		return previousCachedQueries.peek();
	}
	
	public Query shiftToNextQuery() {
		// Requires hasNextQuery(); otherwise pop throws EmptyStackException before anything
		// changes.
		previousCachedQueries.push(nextCachedQueries.pop());
		setChanged();
		notifyObservers(QUERY_CACHE_CHANGED);
		return previousCachedQueries.peek();
	}
	
	public boolean hasNextQuery() {
		return !nextCachedQueries.isEmpty();
	}
	
	public boolean hasPreviousQuery() {
		// More than one entry is needed because the bottom entry is the current query and cannot
		// be stepped back past.
		if (previousCachedQueries.size() > 1) 
			return true;
		return false;
	}
	
	
}
