package org.branono.perfsonarui.ippm;

import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.IUserDataComparator;

/**
 * Orders measurements by the source, the destination and the measurement id (mid) of their
 * response, increasing unless decreasing is set. The mode is kept for the callers; there is one
 * order.
 */
public class IPPMPairComparator implements IUserDataComparator {

	protected static final String[] KEYS = { "src", "dst", "mid" };

	protected int mode;
	protected boolean decreasing;

	public IPPMPairComparator() {
	}

	public int compare(IUserData o1, IUserData o2) {
		int r = 0;
		// The first key that differs decides. The values compare as strings, so mid "10" sorts
		// before "9".
		for (int i = 0; r == 0 && i < KEYS.length; i++) {
			r = o1.getResponse(KEYS[i]).compareTo(o2.getResponse(KEYS[i]));
		}
		// Negating the whole result reverses all three keys together.
		return decreasing ? -r : r;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isDecreasing() {
		return decreasing;
	}

	public void setDecreasing(boolean decreasing) {
		this.decreasing = decreasing;
	}
}
