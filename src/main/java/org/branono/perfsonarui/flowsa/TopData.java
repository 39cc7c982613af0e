package org.branono.perfsonarui.flowsa;

/**
 * The answer of a top query: column names and one row per element, best first. The data is
 * null when there are no elements.
 */
public class TopData {

	private final String[] header;
	private final String[][] data;

	/**
	 * The arrays are kept as passed, not copied; data is null when there are no elements.
	 */
	public TopData(String[] header, String[][] data) {
		this.header = header;
		this.data = data;
	}

	public String[] getHeader() {
		return header;
	}

	public String[][] getData() {
		return data;
	}
}
