package org.branono.perfsonarui.plugins;

import java.util.Date;

/**
 * A period from a start to an end date.
 */
public class TimeRange {

	/**
	 * 60 * 60 * 1000 milliseconds.
	 */
	private static final long HOUR = 3600000L;

	/**
	 * The periods offered to choose from, in milliseconds, with their titles.
	 */
	public static long[] timeIntervals = { HOUR, 3 * HOUR, 6 * HOUR, 12 * HOUR, 24 * HOUR, 7 * 24 * HOUR };
	/**
	 * Each title is at the same index as its interval.
	 */
	public static String[] timeIntervalsTitle = { "1 hour", "3 hours", "6 hours", "12 hours", "1 day", "1 week" };

	protected Date start;
	protected Date end;

	public TimeRange(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * @param duration the length of the period in milliseconds
	 */
	public TimeRange(Date start, long duration) {
		// No check is made: a negative duration gives an end before the start.
		this(start, new Date(start.getTime() + duration));
	}

	/**
	 * @param start the start in milliseconds since 1970
	 * @param duration the length of the period in milliseconds
	 */
	public TimeRange(long start, long duration) {
		this(new Date(start), duration);
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	/**
	 * @return the length of a day in milliseconds
	 */
	public static long getDayRange() {
		// 86,400,000 milliseconds.
		return 24 * HOUR;
	}
}
