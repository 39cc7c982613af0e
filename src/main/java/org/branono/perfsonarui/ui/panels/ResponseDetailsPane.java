/*
 * Details pane for measurement responses, built on UserDataDetailsPane. The short constructors
 * supply a default nine-row column set and turn off both the query and column-enable flags. The
 * longer constructors pass caller-supplied columns and flags straight through, with or without a
 * MetaDataList.
 */
package org.branono.perfsonarui.ui.panels;

import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.MetaDataList;

public class ResponseDetailsPane extends UserDataDetailsPane  {
	private static final long serialVersionUID = 2519662574576795662L;

	public ResponseDetailsPane(
			String title, 
			IUserData userData,
			Object[][] columns,
			boolean query,
			boolean enableColumn) {
		super(title, userData, columns, query, enableColumn);
	}
	
	public ResponseDetailsPane(String title, IUserData userData) {
		// The query and column-enable flags are both false when the default columns are used.
		super(title, userData, getDefaultColumns(), false, false);
		this.setBackground(this.getBackground());
	}
	
	public ResponseDetailsPane(String title, IUserData userData, MetaDataList dataList) {
		super(title, userData, dataList, getDefaultColumns(), false, false);
		this.setBackground(this.getBackground());
	}
	
	public ResponseDetailsPane(
			String title, 
			IUserData userData,
			MetaDataList dataList, 
			Object[][] columns,
			boolean query,
			boolean enableColumn) {
		super(title, userData, dataList, columns, query, enableColumn);
		this.setBackground(this.getBackground());
	}

	/**
	 * Builds a new array on every call, so a caller can change its copy without affecting others.
	 * Each row holds a short field name followed by a descriptive label.
	 */
	public static Object[][] getDefaultColumns() {
		return new String[][] {
				{"src", "Sender"},
				{"dst", "Receiver"},
				{"sender_ip", "Sender IP address"},
				{"receiver_ip", "Receiver IP address"},
				{"mid", "Measurement identifier"},
                {"packetsize", "Packet size"},
                {"groupsize", "Group size"},
                {"interval", "Sending interval"},
                {"precedence", "Precedence"}
		};
	}
	
	
}
