package org.branono.perfsonarui.imf;

import java.util.ArrayList;
import java.util.List;

/**
 * The one-way delays (ms) received for the RTT estimate, in the order of the requests: first
 * source to destination, then destination to source.
 */
public class RTTDelays {

	private static RTTDelays instance;

	protected List<Double> delays = new ArrayList<Double>();

	/**
	 * Created on first use and shared afterwards; the lock on the class makes concurrent first
	 * calls get the same object.
	 */
	public static synchronized RTTDelays getInstance() {
		if (instance == null) {
			instance = new RTTDelays();
		}
		return instance;
	}

	public synchronized int getRecievedDelays() {
		return delays.size();
	}

	public synchronized void addDelay(Double delay) {
		delays.add(delay);
	}

	/**
	 * Throws IndexOutOfBoundsException until one delay has been added; getDst2Src needs two.
	 */
	public synchronized Double getSrc2Dst() {
		return delays.get(0);
	}

	public synchronized Double getDst2Src() {
		return delays.get(1);
	}

	/**
	 * Drops the delays, for a new estimate.
	 */
	public synchronized void clear() {
		delays.clear();
	}
}
