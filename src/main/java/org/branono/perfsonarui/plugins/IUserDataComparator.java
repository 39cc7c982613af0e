package org.branono.perfsonarui.plugins;

import java.util.Comparator;

/**
 * Orders user data by a mode (the field compared), increasing or decreasing.
 */
public interface IUserDataComparator extends Comparator<IUserData> {

	int getMode();

	void setMode(int mode);

	/**
	 * True reverses the order given by the mode.
	 */
	boolean isDecreasing();

	void setDecreasing(boolean decreasing);
}
