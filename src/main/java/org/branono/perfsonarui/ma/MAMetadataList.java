package org.branono.perfsonarui.ma;

import org.branono.perfsonarui.plugins.MetaDataList;

/**
 * A list of interfaces (UserData) of a measurement archive, ordered by a UserDataComparator.
 */
public class MAMetadataList extends MetaDataList {

	public MAMetadataList() {
		// The comparator is fixed here; callers cannot pass their own.
		super(new UserDataComparator());
	}
}
