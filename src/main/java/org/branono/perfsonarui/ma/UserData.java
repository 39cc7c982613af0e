package org.branono.perfsonarui.ma;

import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.branono.perfsonarui.AbstractUserData;
import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.TimeRange;

/**
 * 
 * This class represents query and response data from an MA that has interface
 * data. The class extends AbstractUserData to use or override public methods
 * from AbstractUserData.
 * 
 * The query fields are specific to this plugin. They are document below, along
 * with some notes about the response.
 * 
 * parameters:
 * 
 * ipVersion "ipv4" or "ipv6"
 * 
 * startTime Date-time values in seconds since the beginning of the Java epoch
 * for January 1, 1970, UTC.
 * 
 * endTime Date-time values in seconds since the beginning of the Java epoch for
 * January 1, 1970, UTC.
 * 
 * consolidationFunction Defaults to "AVERAGE".
 * 
 * resolution Defaults to "300".
 * 
 */

public class UserData extends AbstractUserData {

	public final static String C_DIRECTION = "direction";

	/**
	 * These key strings equal entries of names: "ifDescription" is names[INDEX_IFDESCR] and
	 * "capacity" is names[INDEX_IFCAPACITY].
	 */
	public final static String C_IFDESCRIPTION = "ifDescription";

	public final static String C_CAPACITY = "capacity";

	public final static String C_TIMEVALUE = "timeValue";

	public final static String C_VALUE = "value";

	public enum DIRECTION {
		IN {
			@Override
			public String toString() {
				return "in";
			}

			@Override
			public int toIndex() {
				return 0;
			}

			@Override
			public String getType() {
				return "inbound";
			}
		},
		OUT {
			@Override
			public String toString() {
				return "out";
			}

			@Override
			public int toIndex() {
				return 1;
			}

			@Override
			public String getType() {
				return "outbound";
			}
		},
		UNKNOWN {
			@Override
			public String toString() {
				// UNKNOWN shows as NULL_DATA, the same marker used for missing utilization.
				return NULL_DATA;
			}

			@Override
			public int toIndex() {
				// -1 marks UNKNOWN, which has no slot in the per-direction arrays.
				return -1;
			}

			@Override
			public String getType() {
				return "Unknown";
			}
		};
		@Override
		public abstract String toString();

		public abstract int toIndex();

		public abstract String getType();
	}

	private static final long serialVersionUID = -8142422585873396069L;

	protected DIRECTION direction = DIRECTION.IN;

	/**
	 * Both arrays are indexed by DIRECTION.toIndex(): 0 for IN and 1 for OUT.
	 */
	protected double[] utilization = new double[2];

	/**
	 * MBits, indexed by direction
	 */
	protected double[] ifmbits = new double[2];

	protected static int DATA_COLUMNS = 3;

	protected static int DATA_ROWS = 18;

	/**
	 * IP version
	 * 
	 */
	public final static int INDEX_IPVERSION = 0;

	/**
	 * Hostname
	 * 
	 */
	public final static int INDEX_HOSTNAME = 1;

	/**
	 * Interface address
	 * 
	 */
	public final static int INDEX_IFADDRESS = 2;

	/**
	 * Interface name
	 * 
	 */
	public final static int INDEX_IFNAME = 3;

	/**
	 * Interface description
	 * 
	 */
	public final static int INDEX_IFDESCR = 4;

	/**
	 * Interface capacity
	 * 
	 */
	public final static int INDEX_IFCAPACITY = 5;

	/**
	 * Interface inbits
	 * 
	 */
	public final static int INDEX_IFBITS_IN = 6;

	/**
	 * Interface utilization (in)
	 * 
	 */
	public final static int INDEX_IFUTILIZATION_IN = 7;

	/**
	 * Interface outbits
	 * 
	 */
	public final static int INDEX_IFBITS_OUT = 8;

	/**
	 * Interface utilization (out)
	 * 
	 */
	public final static int INDEX_IFUTILIZATION_OUT = 9;

	/**
	 * Start time
	 * 
	 */
	public final static int INDEX_STARTTIME = 10;

	/**
	 * End time
	 * 
	 */
	public final static int INDEX_ENDTIME = 11;

	public final static int INDEX_EVENTTYPE = 12;

	public final static int INDEX_CLASSOFSERVICE = 13;

	/**
	 * interface consolidation function
	 * 
	 */
	public final static int INDEX_CONSOLIDATION = 14;

	/**
	 * interface resolution
	 * 
	 */
	public final static int INDEX_RESOLUTION = 15;

	/**
	 * interface domain
	 * 
	 */
	public final static int INDEX_DOMAIN = 16;

	public final static int INDEX_INERRORS = 17;

	/**
	 * The INDEX_ constants are positions in both titles and names, so 0 to 18 must stay aligned
	 * across all three.
	 */
	public final static int INDEX_OUTDISCARDS = 18;

	/**
	 * Response column titles - fill in up to DATA_ROWS in the subclass if you add
	 * more containers here
	 */
	public static String[] titles = { "IP version", "Hostname",
			"Interface IP address", "Interface name", "Interface description",
			"Interface capacity", "Octets (in)", "(in) Utilization %",
			"Octets (out)", "(out) Utilization %", "Start time", "End time",
			"event type",
			"class of service", "Consolidation function", RESOLUTION,
			"Domain", "Input errors", "Output drops" };

	/**
	 * Names - fill in up to DATA_ROWS in the subclass if you add more containers
	 * here
	 */
	public static String[] names = { "IP version",
			"hostName", "ifAddress", "ifName",
			"ifDescription",
			"capacity",

			"Octets (in)",
			"(in) Utilization %",

			"Octets (out)",
			"(out) Utilization %",

			AbstractUserData.START_TIME,
			AbstractUserData.END_TIME, "event type",

			"class of service", "Consolidation function", "Resolution",
			"Domain", "Eps", "Dps"

	};

	/**
	 * This factor converts bits to MBits as 1/1,048,576, so it is binary rather than decimal.
	 */
	static final double M1 = 1.0 / (1024 * 1024);

	public UserData() {

		// Defaults go into both the query and the response maps. Each setter notifies observers,
		// so construction fires several notifications.
		setIpVersion("ipv4");

		// Initialize query data

		setQuery(UserData.names[INDEX_CONSOLIDATION], "AVERAGE");

		setResponse(UserData.names[INDEX_CONSOLIDATION], "AVERAGE");

		setQuery(UserData.names[INDEX_RESOLUTION], "300");

		setResponse(UserData.names[INDEX_RESOLUTION], "300");

		setChanged();
		notifyObservers();
	}

	public UserData(boolean init) {

		this();

		if (init) {

			final long timeNow = (Calendar.getInstance(TimeZone.getDefault())
					.getTimeInMillis()) / 1000 - 600L;

			setQuery(names[INDEX_IPVERSION], "ipv4");

			direction = DIRECTION.IN;

			setQuery(names[INDEX_EVENTTYPE], "utilization");

			setTimeRange(new TimeRange(System.currentTimeMillis(), TimeRange
					.getDayRange()));

			setQuery(names[INDEX_CONSOLIDATION], "AVERAGE");

			setQuery(names[INDEX_RESOLUTION], "300");

			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Converts time to Date type
	 * 
	 * @param index
	 * @return
	 */
	public Date startTimeToDate(final int index) {
		try {
			long t = Long.parseLong(getQuery(names[INDEX_STARTTIME]));
			// The stored value is in seconds and Date needs milliseconds. A missing or unparsable
			// value returns null.
			return new Date(t * 1000L);
		} catch (Exception x) {
			return null;
		}
	}

	/**
	 * Converts time to Date type
	 * 
	 * @param index
	 * @return
	 */
	public Date endTimeToDate(final int index) {
		try {
			long t = Long.parseLong(getQuery(names[INDEX_ENDTIME]));
			return new Date(t * 1000L);
		} catch (Exception x) {
			return null;
		}
	}

	public void setStartTime(final long time) {
		setQuery(names[INDEX_STARTTIME], Long.toString(time));
		setChanged();
		notifyObservers();
	}

	public void setEndTime(final long time) {
		setQuery(names[INDEX_ENDTIME], Long.toString(time));
		setChanged();
		notifyObservers();
	}

	/**
	 * Clears the content of this
	 */
	@Override
	public void clear() {
		super.clear();
		setChanged();
		notifyObservers();
	}

	public void setIpVersion(final String value) {
		setQuery(names[INDEX_IPVERSION], value);
		setChanged();
		notifyObservers();
	}

	public String getIpVersion(final int index) {
		return get(index, names[INDEX_IPVERSION]).toString();
	}

	public void setifAddress(final String value) {
		setQuery(names[INDEX_IFADDRESS], value);
		setChanged();
		notifyObservers();
	}

	public String getifAddress(final int index) {
		return get(index, names[INDEX_IFADDRESS]).toString();
	}

	public String getUtilizationIn() {
		return getResponse(names[INDEX_IFUTILIZATION_IN]).toString();
	}

	public double getUtilizationInDouble() {
		return utilization[0];
	}

	public double getUtilizationOutDouble() {
		return utilization[1];
	}

	public long getMBitsInInt() {
		// This rounds half up, so 8.5 MBits gives 9.
		return Math.round(ifmbits[0]);
	}

	public long getMBitsOutInt() {
		return Math.round(ifmbits[1]);
	}

	public String getUtilizationOut() {
		return getResponse(names[INDEX_IFUTILIZATION_OUT]).toString();
	}

	public String getCapacity() {
		return getResponse(names[INDEX_IFCAPACITY]).toString();
	}

	public String getTitle(final int index) {
		return titles[index];
	}

	public String getClassOfService(final int index) {
		return get(index, names[INDEX_CLASSOFSERVICE]).toString();
	}

	public String getStartTime(final int index) {
		return get(index, names[INDEX_STARTTIME]).toString();
	}

	public String getEndTime(final int index) {
		return get(index, names[INDEX_ENDTIME]).toString();
	}

	public String getHostname(final int index) {
		return get(index, names[INDEX_HOSTNAME]).toString();
	}

	public String getIfName(final int index) {
		return get(index, names[INDEX_IFNAME]).toString();
	}

	public String getIfDescr(final int index) {
		return get(index, names[INDEX_IFDESCR]).toString();
	}

	public void setConsolidationFunc(final String value) {
		setQuery(names[INDEX_CONSOLIDATION], value);
		setChanged();
		notifyObservers();
	}

	public String getConsolidationFunc(final int index) {
		return get(index, names[INDEX_CONSOLIDATION]).toString();
	}

	@Override
	public void setResolution(final String value) {
		setQuery(names[INDEX_RESOLUTION], value);
		setChanged();
		notifyObservers();
	}

	public String getResolution(final int index) {
		return get(index, names[INDEX_RESOLUTION]).toString();
	}

	/**
	 * Copies response to query
	 */
	@Override
	public void makeQueryFromResponse() {
		// Only the interface identity and IP version are copied. Time range, consolidation and
		// resolution keep their query values.
		setQuery(names[INDEX_IFADDRESS], getResponse(names[INDEX_IFADDRESS]));
		setQuery(names[INDEX_HOSTNAME], getResponse(names[INDEX_HOSTNAME]));
		setQuery(names[INDEX_IFNAME], getResponse(names[INDEX_IFNAME]));
		setQuery(names[INDEX_IFDESCR], getResponse(names[INDEX_IFDESCR]));
		setQuery(names[INDEX_IFCAPACITY], getResponse(names[INDEX_IFCAPACITY]));
		setQuery(names[INDEX_IPVERSION], getResponse(names[INDEX_IPVERSION]));

	}

	/**
	 * Sets octets converting into bits
	 * 
	 * @param octets
	 */
	public void setOctets(final double octets) {
		// One octet is 8 bits.
		setBits(octets, 8.0);
	}

	/**
	 * Stores the bits and the utilization for the current direction
	 * 
	 * @param bits
	 * @param multiplier
	 */
	public void setBits(final double bits, final double multiplier) {
		int indexBits = INDEX_IFBITS_IN;
		int indexUtilization = INDEX_IFUTILIZATION_IN;
		switch (this.direction) {
		case IN:
			indexBits = INDEX_IFBITS_IN;
			indexUtilization = INDEX_IFUTILIZATION_IN;
			break;
		case OUT:
			indexBits = INDEX_IFBITS_OUT;
			indexUtilization = INDEX_IFUTILIZATION_OUT;
			break;
		// With an UNKNOWN direction, neither the response nor ifmbits is changed.
		default:
			System.err.println("Undefined direction " + this.direction);
			return;
		}

		// Only IN and OUT reach this point, because UNKNOWN returned at the default case.
		// UNKNOWN.toIndex() is -1 and must never be used to index ifmbits. The value is stored in
		// MBits: 1,048,576 octets with multiplier 8 give 8,388,608 bits times M1, so 8.0.
		if (this.direction != DIRECTION.UNKNOWN)
			this.ifmbits[this.direction.toIndex()] = M1 * multiplier * bits;

		// The response holds the rounded bit count, not the raw argument. For example, 1000.4
		// octets times 8 is 8003.2, stored as "8003".
		setResponse(names[indexBits], Long.toString(Math.round(bits * multiplier)));

		double c = 0.0;
		double d = -1.0;
		try {

			c = Double.parseDouble(getResponse(names[INDEX_IFCAPACITY]).toString());
			if (c > 0.0) {
				// Capacity is read back from the response, so it must already be set before
				// setBits is called. For example, 12,500,000 octets times 8 over a capacity of
				// 1,000,000,000 gives 10.0 percent. A missing or non-numeric capacity, or one that
				// is zero or below, stores NULL_DATA instead of a percentage.
				d = (100.0 * multiplier * bits) / c;
				this.utilization[this.direction.toIndex()] = d;
				setResponse(names[indexUtilization], Double.toString(d));
			} else {
				setResponse(names[indexUtilization], NULL_DATA);
			}

		} catch (Exception x) {
			setResponse(names[indexUtilization], NULL_DATA);
		}
	}

	/**
	 * 
	 * @param index
	 * @param value
	 */
	public void setResponse(final int index, final String value) {
		setResponse(names[index], value);
	}

	/**
	 * 
	 * @param index
	 * @param value
	 */
	public void setQuery(final int index, final String value) {
		setQuery(names[index], value);
	}

	/**
	 * Sets the value associated with the given key
	 */

	@Override
	public void setResponse(final String name, final String value) {

		// A response under the "direction" key also switches the direction field, and the raw
		// value is still stored. A later setBits then writes to the in or out columns accordingly.
		if (name.equals(UserData.C_DIRECTION))
			setDirection(value);

		// Every response write notifies observers, including each call made from setBits.
		super.setResponse(name, value);
		setChanged();
		notifyObservers();
	}

	/**
	 * 
	 * @return ifName string
	 */
	public String getIfName() {
		return getQuery(UserData.names[INDEX_IFNAME]);
	}

	/**
	 * Sets the ifName query value
	 */
	public void setIfName(final String value) {
		setQuery(UserData.names[INDEX_IFNAME], value);
	}

	/**
	 * Shifts start and end time by the given number of seconds
	 */
	public void next(final long seconds) {
		// This moves both ends by the same amount, so passing 86400 shifts the window one day
		// forward. A missing or non-numeric end time throws after the start has already been
		// shifted.
		long t = Long.parseLong(getQuery(UserData.names[INDEX_STARTTIME]));
		setQuery(UserData.names[INDEX_STARTTIME], Long.toString((t + seconds)));
		t = Long.parseLong(getQuery(UserData.names[INDEX_ENDTIME]));
		setQuery(UserData.names[INDEX_ENDTIME], Long.toString((t + seconds)));
		setChanged();
		notifyObservers();
	}

	public int getColumnCount() {
		return DATA_COLUMNS;
	}

	public int getRowCount() {
		return 16;
	}

	/**
	 * Checks to see if two data sets are from the same measurement. Time periods
	 * are not considered.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof UserData))
			return false;
		final UserData o = (UserData) obj;
		// Equality uses only the response hostname, address, name and description. Direction,
		// times and values are ignored.
		if (getHostname(AbstractUserData.ID_RESPONSE).equals(o.getHostname(AbstractUserData.ID_RESPONSE))
				&& getifAddress(AbstractUserData.ID_RESPONSE).equals(
						o.getifAddress(AbstractUserData.ID_RESPONSE)) && getIfName(AbstractUserData.ID_RESPONSE).equals(
				o.getIfName(AbstractUserData.ID_RESPONSE)) && getIfDescr(AbstractUserData.ID_RESPONSE).equals(
				o.getIfDescr(AbstractUserData.ID_RESPONSE)))

			return true;
		return false;
	}

	@Override
	public int compareTo(IUserData other) {
		// The keys are the same as in equals, compared in that order. A non-UserData argument
		// always gives -1.
		if (other instanceof UserData) {
			UserData o = (UserData) other;
			int r = getHostname(AbstractUserData.ID_RESPONSE).compareTo(o.getHostname(AbstractUserData.ID_RESPONSE));
			if (r == 0) {
				r = getifAddress(AbstractUserData.ID_RESPONSE).compareTo(o.getifAddress(AbstractUserData.ID_RESPONSE));
				if (r == 0) {
					r = getIfName(AbstractUserData.ID_RESPONSE).compareTo(o.getIfName(AbstractUserData.ID_RESPONSE));
					if (r == 0)
						return getIfDescr(AbstractUserData.ID_RESPONSE).compareTo(
								o.getIfDescr(AbstractUserData.ID_RESPONSE));
				}
			}
			return r;
		}
		return -1;
	}

	/**
	 * Returns a string representation of this
	 */
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();

		b.append(getDomain());
		b.append(' ');
		b.append(getifAddress(ID_RESPONSE));
		b.append(' ');
		b.append(getIfName(ID_RESPONSE));
		b.append(' ');
		b.append(getIfDescr(ID_RESPONSE));
		b.append(' ');

		long tStart = 0;
		long tEnd = 0;

		try {
			// Unparsable times stay 0 and print as the epoch start.
			tEnd = Long.parseLong(getQuery(names[INDEX_ENDTIME]));

		} catch (Exception x) {
		}

		try {
			tStart = Long.parseLong(getQuery(names[INDEX_STARTTIME]));
		} catch (Exception x) {
		}

		final long timeInterval = tEnd - tStart;
		b.append(" \n( ");

		b.append(" From ");
		b.append(new Date(tStart * 1000));
		b.append(" To ");
		b.append(new Date(tEnd * 1000));

		b.append(" )");

		return b.toString();
	}

	/**
	 * assigns parameters from from argument to this
	 * 
	 * @param userData
	 */
	public void assign(final UserData userData) {
		super.assign(userData);
	}

	/**
	 * Gets names[index]
	 */
	public String getName(final int index) {
		return names[index];
	}

	/**
	 * gets query[index]
	 */
	public String getQuery(final int index) {
		return getQuery(names[index]);
	}

	/**
	 * gets response[index]
	 */
	public String getResponse(final int index) {
		return getResponse(names[index]);
	}

	/**
	 * gets input
	 */
	public synchronized boolean isInput() {
		// UNKNOWN counts as neither input nor output.
		if (this.direction == DIRECTION.IN)
			return true;
		return false;
	}

	/**
	 * gets the type of the direction
	 */
	public synchronized String getType() {
		return direction.getType();
	}

	public synchronized void setDirection(final DIRECTION input) {
		this.direction = input;
		setChanged();
		notifyObservers();
	}

	/**
	 * Parses the direction; unknown values give DIRECTION.UNKNOWN
	 */
	public synchronized void setDirection(final String input) {
		// The value is upper-cased and matched against the constant names, so "in" and "OUT" work
		// but "inbound" does not. Null or unmatched input gives UNKNOWN.
		try {
			setDirection(DIRECTION.valueOf(input.toUpperCase()));
		} catch (Exception x) {
			setDirection(DIRECTION.UNKNOWN);
		}
	}

	/**
	 * Sets the value associated with the given key
	 */
	@Override
	public void setQuery(final String name, final String value) {
		// A "direction" query is only parsed into the field and is never stored in the query map.
		if (UserData.C_DIRECTION.equals(name))
			setDirection(value);
		else
			super.setQuery(name, value);
	}

	/**
	 * gets output
	 */
	public synchronized boolean isOutput() {
		if (this.direction == DIRECTION.OUT)
			return true;
		return false;
	}

	@Override
	public int getNum() {
		return num;
	}

	@Override
	public void setNum(final int num) {
		this.num = num;
	}

	@Override
	public URI getURI() {
		try {
			// The literal "ifAddress" is names[INDEX_IFADDRESS]. A value that does not form a
			// valid URI gives null.
			return new URI("urn:ogf:network:node=" + getQuery("ifAddress"));
		} catch (Exception x) {
			return null;

		}
	}

}
