package org.branono.perfsonarui.flowsa;

/**
 * The flow records of a raw query: column names and one row of values per record. The data is
 * null when there are no records.
 */
public class FlowData {

	private final String[] header;
	private final String[][] data;

	public FlowData(String[] header, String[][] data) {
		this.header = header;
		this.data = data;
	}

	public String[] getHeader() {
		return header;
	}

	/**
	 * Callers must check for null before reading rows. The array is the one passed in.
	 */
	public String[][] getData() {
		return data;
	}
}
