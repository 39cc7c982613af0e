package org.branono.perfsonarui.ippm;

import org.branono.perfsonarui.plugins.MetaDataList;

/**
 * The measurements of a Hades IPPM archive, in the comparator's order.
 */
public class IPPMMetaDataList extends MetaDataList {

	/**
	 * Only an IPPMPairComparator is accepted, so the order is always src, dst, mid.
	 */
	public IPPMMetaDataList(IPPMPairComparator comparator) {
		super(comparator);
	}
}
