package org.branono.perfsonarui.ma;

import org.branono.perfsonarui.plugins.IUserData;
import org.branono.perfsonarui.plugins.IUserDataComparator;

/**
 * Implementation of IUserDataComparator
 * Provides ability to sort UserData 
 */
public class UserDataComparator implements IUserDataComparator {

	protected int mode = UserData.INDEX_IFADDRESS;

	/**
	 * With decreasing true, results are returned as computed, so numeric columns put the largest
	 * value first. Setting it to false reverses every comparison, including ties broken by num.
	 */
	protected boolean decreasing = true;

	public UserDataComparator() {
	}

	/**
	 * Creates UserDataComparator object and sets its sort mode
	 * @param mode
	 */
	public UserDataComparator(final int mode) {
		this.mode = mode;
	}

	/**
	 * Compares by order
	 * @param o1
	 * @param o2
	 * @return
	 */
	private int compareByOrder(final IUserData o1, final IUserData o2) {
		return ((UserData) o1).getNum() - ((UserData) o2).getNum();
	}

	/*
	 * Compares two IUserData objects by the mode
	 * (non-Javadoc)
	 * 
	 * @see org.branono.perfsonarui.plugins.IUserDataComparator#compare(org.branono.perfsonarui.plugins.IUserData,
	 *      org.branono.perfsonarui.plugins.IUserData)
	 */
	@Override
	public int compare(final IUserData o1, final IUserData o2) {
		if (o1 instanceof UserData && o2 instanceof UserData) {
			int r = 0;
			switch (mode) {

			/* Native order */
			case -1:
				// Mode -1 sorts by num and reduces the difference to -1, 0 or 1.
				final int d = ((UserData) o1).getNum() - ((UserData) o2).getNum();
				if (d > 0)
					r = 1;
				else if (d == 0)
					r = 0;
				else
					r = -1;
				break;
			
			case UserData.INDEX_IFCAPACITY:
				r = compareNumericFields((UserData) o1, (UserData) o2, UserData.INDEX_IFCAPACITY);
				break;
			
			case UserData.INDEX_IFBITS_IN:
				r = compareNumericFields((UserData) o1, (UserData) o2, UserData.INDEX_IFBITS_IN);
				break;
			
			case UserData.INDEX_IFBITS_OUT:
				r = compareNumericFields((UserData) o1, (UserData) o2, UserData.INDEX_IFBITS_OUT);
				break;
			
			case UserData.INDEX_IFUTILIZATION_IN:
				r = compareNumericFields((UserData) o1, (UserData) o2, UserData.INDEX_IFUTILIZATION_IN);
				break;
			
			case UserData.INDEX_IFUTILIZATION_OUT:
				r = compareNumericFields((UserData) o1, (UserData) o2, UserData.INDEX_IFUTILIZATION_OUT);
				break;
			
			case UserData.INDEX_DOMAIN:
				r = ((UserData) o1).getDomain().compareTo(((UserData) o2).getDomain());
				break;
			
			case UserData.INDEX_INERRORS:
				r = compareNumericFields((UserData) o1, (UserData) o2, UserData.INDEX_INERRORS);
				break;
			
			case UserData.INDEX_OUTDISCARDS:
				r = compareNumericFields((UserData) o1, (UserData) o2, UserData.INDEX_OUTDISCARDS);
				break;
			
			default:
				// Other modes compare the response text, so numeric text sorts by character: "10"
				// comes before "9".
				r = ((UserData) o1).getResponse(mode).compareTo(((UserData) o2).getResponse(mode));
				break;
			}
			// Equal keys fall back to num order, so rows with the same value keep a fixed order.
			if (r == 0)
				r = compareByOrder(o1, o2);
			if (decreasing)
				return r;
			return -r;
		}
		// If either object is not a UserData, the pair counts as equal.
		return 0;
	}

	/**
	 * Compares the two fields of the UserData
	 * @param o1
	 * @param o2
	 * @param index
	 * @return
	 */
	protected int compareNumericFields(final UserData o1, final UserData o2, final int index) {
		double d1;
		try {

			d1 = Double.parseDouble(o1.getResponse(index));

		} catch (Exception x) {
			d1 = Double.NaN;
		}
		double d2;
		try {
			d2 = Double.parseDouble(o2.getResponse(index));
		} catch (Exception x) {
			d2 = Double.NaN;
		}
		// A missing or non-numeric value becomes NaN and sorts after every number. Larger numbers
		// come first: 5 against 3 gives -1.
		if (Double.isNaN(d1))
			if (Double.isNaN(d2))
				return 0;
			else
				return 1;
		else if (Double.isNaN(d2))
			return -1;
		else if (d1 > d2)
			return -1;
		else if (d1 == d2)
			return 0;
		return 1;
	}

	/**
	 * Returns the sorting mode
	 * @return
	 */
	@Override
	public synchronized int getMode() {
		return mode;
	}

	/**
	 * Sets the sorting mode
	 * @param mode
	 */
	@Override
	public synchronized void setMode(final int mode) {
		this.mode = mode;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.branono.perfsonarui.plugins.IUserDataComparator#isDecreasing()
	 */
	@Override
	public boolean isDecreasing() {
		return decreasing;
	}

	/*
	 * (non-Javadoc) Sets the sorting order direction
	 * 
	 * @see org.branono.perfsonarui.plugins.IUserDataComparator#setDecreasing(boolean)
	 */
	@Override
	public void setDecreasing(final boolean decreasing) {
		this.decreasing = decreasing;
	}

}
